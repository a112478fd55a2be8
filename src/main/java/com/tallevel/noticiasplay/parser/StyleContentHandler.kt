/*
 * Reads style definitions from a SAX stream into the caller's styles list, scaling font sizes to
 * the device screen. The constructor stores the plaza color on Style and derives multiplier from
 * the screen diagonal before any parsing starts. A group tag sets the group for the styles that
 * follow it. Each style tag looks up a Style by parent and name and appends it with the next id,
 * and each property tag applies its attributes to the matching property of the current style.
 */
package com.tallevel.noticiasplay.parser

import android.content.Context
import android.util.TypedValue
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.objects.Style
import org.xml.sax.Attributes
import kotlin.math.sqrt

class StyleContentHandler(
    context: Context,
    private val styles: MutableList<Style?>,
    plazaColor: Int,
) : ContentHandlerBaseImpl() {
    private var style: Style? = null
    private var group: Int = 0
    /**
     * Set once in init from the screen diagonal and applied to every size attribute.
     */
    private var multiplier: Double
    /**
     * Next style id; it advances only for styles that were found, so ids stay consecutive from 0.
     */
    private var count = 0

    init {
        Style.setPlazaColor(plazaColor)

        // Pixels in one inch on this display, used to turn the pixel diagonal into inches.
        val pixelsPerInch = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_IN,
            1f, context.resources.displayMetrics
        ).toDouble()

        // Screen diagonal in inches
        val diagonalInches = sqrt(
            Math.pow(Screen.getWidth(context).toDouble(), 2.0)
                    + Math.pow(Screen.getHeight(context).toDouble(), 2.0)
        ) / pixelsPerInch
        // Both branches equal 1 + (diagonalInches / 5 - 1) * 0.3, so the multiplier is 1 at 5 in.
        // For example, 7 in gives 1.12 and 4 in gives 0.94, and it never drops below 0.7.
        multiplier = if (diagonalInches > SCREEN_BASELINE_IN) {
            1 + (diagonalInches / SCREEN_BASELINE_IN - 1) * GROWTH_RATE
        } else {
            1 - (1 - diagonalInches / SCREEN_BASELINE_IN) * GROWTH_RATE
        }
    }

    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb?.delete(0, sb!!.length)
        if (localName.equals(TAG_STYLE, ignoreCase = true)) {
            this.style = Style.getStyle(atts.getValue(TAG_VALUE_PARENT), atts.getValue(TAG_NAME))
            // A null lookup adds nothing and uses no id, and the property tags that follow then
            // get a null property, so their attributes are skipped.
            if (this.style != null) {
                style!!.group = group
            }
            if (this.style != null) {
                style!!.id = count++
            }
            if (this.style != null) {
                styles.add(style)
            }
        } else if (localName.equals(TAG_PROPERTY, ignoreCase = true)) {
            val p = if ((this.style != null)) (
                    style!!.getProperty(atts.getValue(TAG_NAME))) else null

            val length = atts.length
            // Every attribute is passed on, including name; those with no branch in
            // setValueTagParams change nothing.
            for (i in 0 until length) {
                val localName = atts.getLocalName(i)
                val value = atts.getValue(i)
                this.setValueTagParams(p, localName, value)
            }
        } else if (localName.equals(TAG_GROUP, ignoreCase = true)) {
            // The group stays in force for all following styles, since endElement never resets it.
            this.group = Utilities.coarseInt(atts.getValue(TAG_ID), 0)
        }
    }

    private fun setValueTagParams(p: Style.Property?, nameParam: String?, valueParam: String) {
        val value = findTag(TAG_NAME_VALUES, nameParam)
        when (value) {
            INIT_COLOR -> if (p != null) p.setColor(valueParam)
            INIT_BGCOLOR -> if (p != null) p.setBgColor(valueParam)
            // Scales and truncates: size 20 at a 7 in diagonal gives 1.12 × 20 = 22.4, stored as
            // 22. The value must be an integer string, or toInt throws.
            INIT_SIZE -> if (p != null) p.size = (multiplier * valueParam.toInt()).toInt()
            INIT_BOLD -> if (p != null) p.setBold(valueParam)
            INIT_MARGIN -> if (p != null) p.setMaring(valueParam)

            INIT_RADIUS -> if (p != null) p.setRadius(valueParam)
            INIT_ALWAYS -> if (p != null) p.setAlways(valueParam)
            INIT_SCALE -> if (p != null) p.setScale(valueParam)
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // Nada que hacer al cerrar una etiqueta
    }

    companion object {
        const val INIT_COLOR: Int = 1
        const val INIT_BGCOLOR: Int = 2
        const val INIT_SIZE: Int = 3
        const val INIT_BOLD: Int = 4
        const val INIT_MARGIN: Int = 5
        const val INIT_RADIUS: Int = 6
        const val INIT_ALWAYS: Int = 7
        const val INIT_SCALE: Int = 8

        //XML Tags
        private const val TAG_STYLE = "style"
        private const val TAG_GROUP = "group"
        private const val TAG_PROPERTY = "property"

        private const val TAG_NAME = "name"
        private const val TAG_ID = "id"

        /**
         * Positions 1 to 8 match the INIT_ constants, and parent at position 0 has no branch. The
         * names declared below are compile-time constants, so the array gets their values even
         * though it comes first.
         */
        private val TAG_NAME_VALUES = arrayOf<String?>(
            TAG_VALUE_PARENT,
            TAG_VALUE_COLOR,
            TAG_VALUE_BGCOLOR,
            TAG_VALUE_SIZE,
            TAG_VALUE_BOLD,
            TAG_VALUE_MARGIN,
            TAG_VALUE_RADIUS,
            TAG_VALUE_ALWAYS,
            TAG_VALUE_SCALE
        )

        private const val TAG_VALUE_PARENT = "parent"
        private const val TAG_VALUE_COLOR = "color"
        private const val TAG_VALUE_BGCOLOR = "bgcolor"
        private const val TAG_VALUE_SIZE = "size"
        private const val TAG_VALUE_BOLD = "bold"
        private const val TAG_VALUE_MARGIN = "margin"

        private const val TAG_VALUE_RADIUS = "radius"
        private const val TAG_VALUE_ALWAYS = "always"
        private const val TAG_VALUE_SCALE = "scale"

        private const val GROWTH_RATE = 0.3

        private const val SCREEN_BASELINE_IN = 5.0
    }
}
