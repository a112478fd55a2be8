package com.tallevel.grshare

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.xml.sax.InputSource
import java.io.File
import javax.xml.parsers.SAXParserFactory

/**
 * Shares a content (a Bundle of SHARE_* values) through the buttons the share config XML gives
 * for its content type: share() opens ComunidadesActivity, whose buttons call shareBy.
 */
class Share private constructor(private var configs: ShareConfigs, private var keys: Keys) {

    fun interface OnCompleteShare {
        fun onComplete()
    }

    /**
     * Loads the share config and the content's URL off the main thread, then opens the share popup.
     * file and text, when given, replace SHARE_FILE and SHARE_CONTENT. callback runs when the popup
     * closes (see onActivityResult).
     */
    fun share(act: Activity, content: Bundle, type: Int, file: String?, text: String?, callback: OnCompleteShare?) {
        onComplete = callback
        content.putInt(KEY_TYPE, type)
        file?.let { content.putString("SHARE_FILE", it) }
        text?.let { content.putString("SHARE_CONTENT", it) }
        CoroutineScope(Dispatchers.IO).launch {
            loadConfig()
            loadUrl(content)
            withContext(Dispatchers.Main) {
                act.startActivityForResult(
                    Intent(act, ComunidadesActivity::class.java)
                        .putExtra(KEY_TYPE, type)
                        .putExtra("SHARE_CONTENT", content),
                    REQUEST_SHARE
                )
            }
        }
    }

    /** As share() does, loads the config and the content's URL first; then shares it the way of index (shareBy). */
    fun loadAndShareBy(act: Activity, content: Bundle, index: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            loadConfig()
            loadUrl(content)
            withContext(Dispatchers.Main) { shareBy(act, content, index) }
        }
    }

    private fun loadConfig() {
        if (types.isNotEmpty() && loadedVersion == configs.configVersion) return
        var uc: java.net.HttpURLConnection? = null
        try {
            uc = Util.getConnection(configs.urlConfig, null, null, configs.share_timeout) ?: return
            val loaded = HashMap<String, List<ContentValues>>()
            val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
            reader.contentHandler = ConfigParser(loaded)
            uc.inputStream.use { reader.parse(InputSource(it)) }
            types = loaded
            loadedVersion = configs.configVersion
        } catch (e: Exception) {
            Log.e(TAG, "loadConfig: " + e.message)
        } finally {
            Util.disconnect(uc)
        }
    }

    /**
     * A content without SHARE_URL gets its URL (and short URL) from the share service, which
     * answers {"url": ..., "short": ...} for its share path.
     */
    private fun loadUrl(content: Bundle) {
        val path = content.getString("SHARE_TIPOWSS")
        if (!content.getString("SHARE_URL").isNullOrEmpty() || path.isNullOrEmpty()) return
        var uc: java.net.HttpURLConnection? = null
        try {
            val params = Util.buildContentValues(
                "tipowss", path,
                "idapp", configs.idApp,
                "version", configs.shareVersion,
                "product", configs.product,
                "grid", content.getString("SHARE_GRID")
            )
            uc = Util.getConnection(configs.urlWs, params, null, configs.share_timeout) ?: return
            val json = JSONObject(uc.inputStream.bufferedReader().use { it.readText() })
            content.putString("SHARE_URL", json.optString("url"))
            content.putString("SHARE_SHORT", json.optString("short", json.optString("url")))
        } catch (e: Exception) {
            Log.e(TAG, "loadUrl: " + e.message)
        } finally {
            Util.disconnect(uc)
        }
    }

    companion object {
        private const val TAG = "Share"
        const val REQUEST_SHARE = 0x5A4E
        private const val KEY_TYPE = "SHARE_TYPE"
        private const val EMAIL = 2
        private const val DEFAULT_TEXT = "[COMENTARIO]\n[SHARE_TITLE]\n[SHARE_URL]"
        private const val DEFAULT_EMAIL =
            "<h3>[SHARE_TITLE]</h3><p>[SHARE_RESUME]</p><p><a href=\"[SHARE_URL]\">[SHARE_URL]</a></p>"

        /** Apps of the ConfigParser.TAGS_SHARE entries; null shares through the chooser. */
        private val PACKAGES = arrayOf(
            "com.facebook.katana", "com.twitter.android", null, "com.whatsapp", "com.google.android.talk", null
        )

        private var instance: Share? = null
        private var types: Map<String, List<ContentValues>> = emptyMap()
        private var loadedVersion: String? = null
        private var onComplete: OnCompleteShare? = null

        @JvmStatic
        fun getInstance(configs: ShareConfigs, keys: Keys): Share {
            val share = instance ?: Share(configs, keys)
            share.configs = configs
            share.keys = keys
            instance = share
            return share
        }

        /**
         * The share popup's result: runs the pending OnCompleteShare. False for any other request.
         */
        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            if (requestCode != REQUEST_SHARE) return false
            onComplete?.onComplete()
            onComplete = null
            return true
        }

        /**
         * The share config entries (one per button) of a content type, an index of
         * ConfigParser.TAGS_CONTENT.
         */
        @JvmStatic
        fun getButtons(type: Int): List<ContentValues> =
            types[ConfigParser.TAGS_CONTENT.getOrNull(type)] ?: emptyList()

        /**
         * Shares content the way of ConfigParser.TAGS_SHARE[index]; the entry's "texto" leads the
         * shared text (its [COMENTARIO]); it and "asunto" may hold [KEY] placeholders of the content's values.
         */
        @JvmStatic
        fun shareBy(act: Activity, content: Bundle?, index: Int) {
            if (content == null) return
            val entry = getButtons(content.getInt(KEY_TYPE)).firstOrNull {
                it.getAsString(ConfigParser.KEY_NAME).equals(ConfigParser.TAGS_SHARE.getOrNull(index), true)
            }
            val subject = fill(entry?.getAsString("asunto") ?: "[SHARE_TITLE]", content)
            val intent = if (index == EMAIL) {
                val configs = instance?.configs
                Intent(act, EmailActivity::class.java)
                    .putExtra(EmailActivity.KEY_BODY, fill(entry?.getAsString("texto") ?: DEFAULT_EMAIL, content))
                    .putExtra(EmailActivity.KEY_SUBJECT, subject)
                    .putExtra(EmailActivity.KEY_URL, content.getString("SHARE_URL"))
                    .putExtra(EmailActivity.KEY_URL_SERVICE, configs?.urlEmail)
                    .putExtra(EmailActivity.KEY_IDAPP, configs?.idApp)
                    .putExtra(EmailActivity.KEY_VERSION, configs?.appVersion)
                    .putExtra(EmailActivity.KEY_GRID, content.getString("SHARE_GRID"))
                    .putExtra(EmailActivity.KEY_FINGER, Build.FINGERPRINT)
                    .putExtra(EmailActivity.KEY_USER, content.getString("SHARE_USER"))
            } else {
                sendIntent(act, content, fill(DEFAULT_TEXT.replace("[COMENTARIO]", entry?.getAsString("texto") ?: ""), content), subject, index)
            }
            try {
                act.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "shareBy: " + e.message)
            }
            if (act is ComunidadesActivity) {
                act.setResult(Activity.RESULT_OK)
                act.finish()
            }
        }

        private fun sendIntent(act: Activity, content: Bundle, text: String, subject: String, index: Int): Intent {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
            val file = content.getString("SHARE_FILE")?.let { File(it) }
            val temp = instance?.configs?.tempPath
            if (file != null && file.isFile && temp != null) {
                // The file goes through this library's FileProvider from the temp folder.
                val copy = file.copyTo(File(temp, "share_" + file.name), true)
                send.setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(act, act.packageName + ".grshare", copy))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            PACKAGES.getOrNull(index)?.let { send.setPackage(it) }
            if (send.`package` != null && send.resolveActivity(act.packageManager) != null) return send
            send.setPackage(null)
            return Intent.createChooser(send, subject)
        }

        /**
         * Replaces each [KEY] with the content's value; placeholders left without a value and the
         * blank lines they leave are dropped.
         */
        private fun fill(template: String, content: Bundle): String {
            var s = template
            for (key in content.keySet()) {
                (content.get(key) as? String)?.let { s = s.replace("[$key]", it) }
            }
            return s.replace(Regex("\\[[A-Z0-9_]+]"), "").lines().filter { it.isNotBlank() }
                .joinToString("\n").trim()
        }
    }
}
