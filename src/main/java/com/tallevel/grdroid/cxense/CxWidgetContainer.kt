package com.tallevel.grdroid.cxense

/** Which Cxense widget to ask for, and for which page. */
class CxWidgetContainer {
    var widgetId: String? = null
    var cannonicalUrl: String? = null
}
