package com.tallevel.grdroid.widgets_personalize

import android.content.Context

/** Where the personalisation service lives for this app; the lists hand it to their adapters. */
class PersonalizeApi(
    val context: Context,
    val urlEventos: String?,
    val urlRecomendaciones: String?,
    val plaza: String,
    val projectId: String,
    val version: String,
    val versionOs: String
)
