/*
 * Holds one widget personalization response; fromJsonString maps a JSON string onto it with Gson,
 * matching JSON keys to property names.
 */
package com.tallevel.grdroid.widgets_personalize

import com.google.gson.Gson

data class WidgetPersonalizableDto(
val codigoRespuesta: String,
val cp: String,
val items: List<Item>,
val msj: String,
val widget: String,
val hitImpressionMethod: String,
val hitImpression: String
) {
    companion object {
        fun fromJsonString(json: String): WidgetPersonalizableDto {
            return Gson().fromJson(json, WidgetPersonalizableDto::class.java)
        }
    }
}
