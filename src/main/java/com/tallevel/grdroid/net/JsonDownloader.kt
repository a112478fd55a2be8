package com.tallevel.grdroid.net

import com.tallevel.grdroid.log.Log
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every response is returned as a JSONObject; a top-level array is wrapped inside one.
 */
class JsonDownloader : Downloader<JsonDownloader>() {

    private var mJsonParser: JsonParser? = null

    init {
        // Set for every request made by this downloader, whether or not a body is given.
        addHeader(H_CONTENT_TYPE, CONTENT_TYPE_APP_JSON)
    }

    fun body(jBody: JSONObject): JsonDownloader {
        contentType(CONTENT_TYPE_APP_JSON)
        body(jBody.toString())
        return this
    }

    fun parser(jsonParser: JsonParser?) : JsonDownloader {
        mJsonParser = jsonParser
        return this
    }

    @Throws(JSONException::class)
    override fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any>): Boolean {
        // A missing stream counts as a failed download.
        if (inputStream == null) {
            return false
        }

        val response = inputStreamToString(inputStream)

        var jsonObject: JSONObject?

        try {
            // The assumption here is that the response can be one of:
            // 1. A JSONObject, or
            // 2. A JSONArray

            val posArray = response.indexOf("[")
            val posObject = response.indexOf("{")

            // Whichever bracket appears first decides the type, and any text before it is skipped.
            // For "x{"a":[1]}", posObject is 1 and posArray is 6, so an object is parsed from
            // index 1.
            if (posObject in 0 until posArray || posArray < 0) {
                // JSONObject
                jsonObject = JSONObject(response.substring(posObject))
            } else if (posArray < posObject || posObject < 0){
                // JSONArray
                // We cannot simply return a JSONArray from handleResult. We may have expectations of what type of
                // object should be returned, so incorrect values may throw an exception while trying to read them
                // Considering that, our idea here is to keep the same interface (eg, always get a JSONObject back)
                // So, we create an empty JSONObject and put whatever JSONArray we got inside it
                // This way we allow future checks for JSONObject.optJSONArray(...) to return the JSONArray we received
                jsonObject = JSONObject()
                // Callers read the array back with optJSONArray("array").
                jsonObject.put("array", JSONArray(response.substring(posArray)))
            } else {
                // should not happen, but in case we don't know how to handle the result, consider it an error
                jsonObject = null
            }

            // success either way if we have a JSON object
            val resultHandled = jsonObject != null

            // Stored even if the parser below later rejects the result.
            if (resultHandled) {
                // keep the result in this object, in case we don't need to parse it further (or it fails checks)
                downloadData?.apply { put(KEY_JSON_RESPONSE, jsonObject!!) }
            }

            // parse the jsonObject only if we have a parser
            return if (mJsonParser != null) {
                // If we use a parser to parse the jsonObject and it fails its checks, we consider that this download
                // has failed. Otherwise, this download is successful only if we managed to get a jsonObject from the response
                mJsonParser?.parse(jsonObject, downloadData) ?: false
            } else {
                // if there was no parser, the actual download is successful if we could handle the result as a json object
                resultHandled
            }
        } catch (e: StringIndexOutOfBoundsException) {
            // Reached when the response has neither bracket: both positions are -1, so
            // substring(-1) throws.
            Log.e(TAG, "StringIndexOutOfBoundsException: ${e.message}")
            return false
        } catch (e: JSONException) {
            // Malformed JSON is logged and reported as failure, not rethrown.
            Log.e(TAG, "JSONException: ${e.message}")
            return false
        }
    }

    /**
     * The return value decides the download's success. jResponse is non-null in practice, because
     * a null object only arises from an exception caught above.
     */
    abstract class JsonParser {
        abstract fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean
    }

    companion object {
        private const val TAG = "JsonDownloader"
        /**
         * Key in downloadData under which the parsed JSONObject is stored.
         */
        const val KEY_JSON_RESPONSE = "jsonResponse"
    }
}
