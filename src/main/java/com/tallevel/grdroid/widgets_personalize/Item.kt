package com.tallevel.grdroid.widgets_personalize

/** An item of a personalised widget (WidgetPersonalizableDto.items). */
class Item
