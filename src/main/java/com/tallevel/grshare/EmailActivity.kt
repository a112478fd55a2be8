/*
 * Lets the user send a shared page by email through a web service. onCreate shows the HTML body
 * from the intent extras in a WebView preview, fills in the subject and wires the send and cancel
 * buttons. send runs on an IO coroutine, reads the form fields back on the main thread, strips
 * tag-like text and posts the result with the service URL and app metadata from the intent. The
 * activity closes when the request succeeds and re-enables the button when it fails. Without
 * KEY_BODY the preview is hidden and neither button gets a listener.
 */
package com.tallevel.grshare

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class EmailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email)

        val extras = intent.extras

        if (extras != null && extras.containsKey(KEY_BODY)) {
            val web: WebView = findViewById(R.id.email_web_preview)
            val body = extras.getString(KEY_BODY)
            body?.let {
                // The body is base64-encoded before loading, and the third argument tells loadData
                // which encoding the data string uses.
                web.loadData(
                    Base64.encodeToString(it.toByteArray(), Base64.NO_PADDING),
                    "text/html",
                    Util.ENCODING_BASE64
                )
            }
            // The preview height is 1300 scaled by Util.getDensity and truncated by toInt; a
            // factor of 3.0 gives 3900.
            web.layoutParams.height = (1300 * Util.getDensity(this)).toInt()

            findViewById<View>(R.id.email_btn_send).setOnClickListener { v ->
                val context = v.context

                val toText = (findViewById<View>(R.id.edt_to) as EditText).text
                val fromText = (findViewById<View>(R.id.edt_from) as EditText).text

                // The 'To' field only needs an @ somewhere, and the 'From' field only needs to be
                // non-empty.
                if (toText == null || !toText.toString().contains("@")) {
                    Toast.makeText(context, "El campo 'Para' debe contener un correo válido.", Toast.LENGTH_LONG).show()
                } else if (fromText == null || fromText.isEmpty()) {
                    Toast.makeText(context, "El campo 'De' debe contener un nombre válido.", Toast.LENGTH_LONG).show()
                } else {
                    // The button is disabled and the spinner shown before the request starts, so a
                    // second tap cannot launch another send.
                    v.isEnabled = false
                    findViewById<View>(R.id.email_pbr_main).visibility = View.VISIBLE
                    // send does blocking network I/O, so it runs on Dispatchers.IO; the UI changes
                    // that follow switch back to Main.
                    CoroutineScope(Dispatchers.IO).launch {
                        val sent = send()
                        withContext(Dispatchers.Main) {
                            if (sent) {
                                finish()
                            } else {
                                findViewById<View>(R.id.email_pbr_main).visibility = View.GONE
                                findViewById<View>(R.id.email_btn_send).isEnabled = true
                            }
                        }
                    }
                }
            }

            findViewById<View>(R.id.email_btn_cancel).setOnClickListener {
                this@EmailActivity.finish()
            }
        } else {
            findViewById<View>(R.id.email_web_preview).visibility = View.GONE
        }

        if (extras != null && extras.containsKey(KEY_SUBJECT)) {
            (findViewById<View>(R.id.edt_subject) as EditText).setText(
                extras.getString(KEY_SUBJECT)
            )
        }
    }

    /**
     * Performs a blocking network request and returns whether it completed without an exception;
     * onCreate calls it only from its IO coroutine.
     */
    fun send(): Boolean {
        var subject: CharSequence?
        var message: CharSequence?

        val fields = runBlocking(Dispatchers.Main.immediate) {
            // The views are read on the main thread while runBlocking parks the calling IO thread
            // until the three values have been copied out as strings.
            arrayOf<CharSequence?>(
                (findViewById<View>(R.id.edt_subject) as EditText).text?.toString(),
                (findViewById<View>(R.id.edt_comments) as EditText).text?.toString(),
                (findViewById<View>(R.id.edt_to) as EditText).text.toString()
            )
        }
        subject = fields[0]
        message = fields[1]
        if (subject == null) subject = ""
        if (message == null) message = ""
        val extras = intent.extras
        // The sender comes from string resources, not from the 'From' field: the name and address
        // are joined by one space.
        val from = getString(R.string.from_name) + ' ' + getString(R.string.from_email)
        val to = fields[2].toString()
        subject = removeHTMLTags(subject.toString())
        message = removeHTMLTags(message.toString())

        var uc: HttpURLConnection? = null
        // The arguments read as key and value pairs; any extra that is absent gives a null value.
        val form = Util.buildContentValues(
            "userName", "",
            "fromEmail", from,
            "toEmail", to,
            "subjectText", subject,
            "messageText", message,
            "urlData", extras?.getString(KEY_URL),
            "idapp", extras?.getString(KEY_IDAPP),
            "versionapp", extras?.getString(KEY_VERSION),
            "grid", extras?.getString(KEY_GRID),
            "fingerprint", extras?.getString(KEY_FINGER),
            "usuario", extras?.getString(KEY_USER)
        )
        return try {
            uc = Util.getConnection(extras?.getString(KEY_URL_SERVICE), form, null, null)
            // Reading inputStream forces the request to complete, and an HTTP error status makes
            // it throw, which yields false; the response content is never read.
            uc?.inputStream
            true
        } catch (e: Exception) {
            Log.e("Share_email", "Ex sending email " + e.message + " / " + e.javaClass)
            false
        } finally {
            // The connection is released on both success and failure.
            Util.disconnect(uc)
        }
    }

    private fun removeHTMLTags(text: String): String {
        // A non-greedy match deletes each <...> span, so "a <b>bold</b> word" becomes "a bold
        // word"; '.' does not match newlines, so a tag split across lines remains.
        return Regex("\\<.*?\\>").replace(text, "")
    }

    /**
     * These are the intent extra keys a caller uses to pass the body, subject, page URL, service
     * URL and app metadata.
     */
    companion object {
        const val KEY_BODY = "email_body"
        const val KEY_SUBJECT = "email_subject"
        const val KEY_URL = "email_wsurl"
        const val KEY_URL_SERVICE = "email_service"
        const val KEY_IDAPP = "email_idapp"
        const val KEY_VERSION = "email_version"
        const val KEY_GRID = "email_grid"
        const val KEY_FINGER = "email_finger"
        const val KEY_USER = "email_user"
    }
}
