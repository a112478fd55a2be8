package com.tallevel.grdroid.parsers

import org.json.JSONObject

/** Parser of a downloaded JSON document (Net.downloadSyncJSON); true when it was understood. */
abstract class JSONParser {
    abstract fun parse(json: JSONObject): Boolean
}
