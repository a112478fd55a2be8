/*
 * Downloads an XML app list and turns each `app` element under an `apptour` root into an
 * `AppTour`. It skips the entry whose `package` attribute equals the package name given to the
 * constructor. `parse` builds a fresh root element, registers `android.sax` listeners on it, then
 * hands the root's content handler to `Net.downloadSyncXML`. The listeners fill `apptour` while
 * the document streams, and `parse` returns the collected list afterwards. The list is an instance
 * field, so every `parse` call on the same object appends to the same list.
 */
package com.tallevel.noticiasplay.parser

import android.sax.RootElement
import android.util.Xml
import com.tallevel.grdroid.conexion.Net
import com.tallevel.noticiasplay.objects.AppTour
import org.xml.sax.Attributes

class AppTourParser {
    private val appsTour: MutableList<AppTour>
    private lateinit var config: RootElement
    private lateinit var apptour: AppTour
    /**
     * Set when an `app` element's package matches `packageName`. It makes the child listeners
     * ignore that entry and is cleared at the end of the element, so the next `app` is handled
     * normally.
     */
    private var stopParse = false
    private val mUrl: String
    private val packageName: String

    constructor(url: String, packageName: String) {
        appsTour = ArrayList<AppTour>()
        mUrl = url
        this.packageName = packageName
    }

    fun parse(): List<AppTour> {
        config = RootElement("apptour")
        listeners()
        return recorrer()
    }

    private fun listeners() {
        // A new `AppTour` is created at every `app` start, including a skipped one. An `idapp`
        // that is not a valid integer makes `toInt` throw, which aborts the parse.
        config.getChild(APP_NODE).setStartElementListener { attributes: Attributes ->
            val pkg = attributes.getValue("package")
            // The entry for this app itself is skipped
            if (pkg == packageName) {
                stopParse = true
            }
            val idapp = attributes.getValue("idapp").toInt()
            val version = attributes.getValue("version")
            apptour = AppTour(pkg, idapp, version)
        }
        config.getChild(APP_NODE).getChild("nombre").setEndTextElementListener { body: String ->
            if (stopParse) {
                return@setEndTextElementListener
            }
            apptour.nombre = body
        }
        config.getChild(APP_NODE).getChild("icon").setEndTextElementListener { body: String ->
            if (stopParse) {
                return@setEndTextElementListener
            }
            // The `icon` text is stored as both the thumbnail URL and the icon.
            apptour.thumbnailUrl = body
            apptour.icono = body
        }
        config.getChild(APP_NODE).getChild("urlplaystore").setEndTextElementListener { body: String ->
            if (stopParse) {
                return@setEndTextElementListener
            }
            apptour.urlPlayStore = body
        }
        config.getChild(APP_NODE).getChild("urlamazonstore").setEndTextElementListener { body: String ->
            if (stopParse) {
                return@setEndTextElementListener
            }
            apptour.urlAmazonStore = body
        }
        config.getChild(APP_NODE).getChild("urlbbstore").setEndTextElementListener { body: String ->
            if (stopParse) {
                return@setEndTextElementListener
            }
            apptour.urlBBStore = body
        }
        config.getChild(APP_NODE).getChild("descripcion").setEndTextElementListener { body: String ->
            if (stopParse) {
                return@setEndTextElementListener
            }
            apptour.descripcion = body
        }
        config.getChild(APP_NODE).getChild("package").setEndTextElementListener { body: String ->
            if (stopParse) {
                return@setEndTextElementListener
            }
            apptour.sPackage = body
        }
        // At the end of each `app`, a skipped entry only resets the flag. Any other entry is added
        // to the result list once all its child texts have been assigned.
        config.getChild(APP_NODE).setEndElementListener {
            if (stopParse) {
                stopParse = false
                return@setEndElementListener
            }
            appsTour.add(apptour)
        }
    }

    /**
     * Returns the list after `Net.downloadSyncXML` returns. The result is the same list object the
     * listeners fill, not a copy.
     */
    private fun recorrer(): List<AppTour> {
        Net.downloadSyncXML(
            mUrl,
            Xml.Encoding.UTF_8,
            config.getContentHandler()
        )
        return appsTour
    }

    companion object {
        private const val APP_NODE = "app"
    }
}
