package com.tallevel.noticiasplay.parser

import android.content.Context
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import org.json.JSONObject

/**
 * Parses a JSON response that holds a URL with a private key.
 */
class WsUrlPrivateKeyParser(ctx: Context) : JsonDownloader.JsonParser() {
    /**
     * Both values are read once, when the parser is constructed.
     */
    private val relatedBaseUrl: String = Utils.getDataManager(ctx).getConfig(Config.URL_WS_ARTICULOS)
    private val idGrupo: String = ctx.getString(R.string.idgrupo)


    /**
     * Get URL with private key.
     * @param jResponse A [JSONObject] with the API response.
     * @return The URL with private key, or null if [jResponse] is null.
     */
    private fun parseUrlWithPrivateKey(jResponse: JSONObject?): String? = jResponse?.optString(URL_PRIVATE_KEY)

    /**
     * Retrieves the URL with private key.
     * @param jResponse Original JSON
     * @param downloadData A map to be filled with the downloaded data, the result of the JSONObject parsing.
     * @return A boolean indicating success or error.
     */
    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        val urlWithPrivateKey = parseUrlWithPrivateKey(jResponse)
        // With a null map the URL is discarded, but the result is still reported as success.
        if (urlWithPrivateKey != null && downloadData != null) {
            downloadData[URL_PRIVATE_KEY] = urlWithPrivateKey
        }
        // optString returns an empty string for a missing key, so any non-null response counts as
        // success and stores "".
        return urlWithPrivateKey != null
    }

    companion object {
        const val TAG = "WsNoticiasParser"
        private const val URL_PRIVATE_KEY = "urlWithPrivateKey"
    }
}
