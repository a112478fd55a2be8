package com.tallevel.grdroid.cxense

import android.content.Context
import com.cxense.cxensesdk.model.WidgetItem

/** One recommended item of a Cxense widget. */
class CxWidgetItem(context: Context, val item: WidgetItem) : CxWidget()
