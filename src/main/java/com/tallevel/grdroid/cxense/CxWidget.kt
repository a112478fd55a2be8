package com.tallevel.grdroid.cxense

/** A Cxense recommendation handed to GRCxense.WidgetListener. */
open class CxWidget
