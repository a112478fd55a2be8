package com.tallevel.noticiasplay.fragments

import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONObject

/**
 * Keeps the checksum JSON of a section front in the fragment's jChecksum, where its
 * checksumListener reads it.
 */
internal class DownloadFromWebParser(private val fragment: PortadaFragment) : JsonDownloader.JsonParser() {
    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        fragment.jChecksum = jResponse
        return jResponse != null
    }
}
