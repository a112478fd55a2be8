/*
 * Shows a row of share buttons built from the share configuration and passes the tapped button's
 * index to Share.shareBy. onCreate reads SHARE_TYPE and SHARE_CONTENT from the intent extras and
 * asks Share.getButtons for that type's entries. It turns each entry's name into an index through
 * Util.findTag over ConfigParser.TAGS_SHARE and inflates one icon for each index in range. That
 * index is stored as the view's tag and read back by the single shared click listener. A touch
 * outside the content panel closes the activity, and activity results are forwarded to Share.
 */
package com.tallevel.grshare

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ComunidadesActivity : AppCompatActivity() {

    private var cListener: View.OnClickListener? = null
    private lateinit var container: LinearLayout

    companion object {
        const val KEY_MYFOLDER = "Com_showfolder"
    }

    /**
     * Icons are indexed by button type: positions 0 to 5 follow the order of
     * ConfigParser.TAGS_SHARE, and 6 is the folder button that onCreate adds when KEY_MYFOLDER is
     * set.
     */
    private val ICON_IDS = intArrayOf(
        R.drawable.ic_share_fb,
        R.drawable.ic_share_x,
        R.drawable.ic_share_mail,
        R.drawable.ic_share_wp,
        R.drawable.ic_share_msj,
        R.drawable.ic_share_all,
        R.drawable.ic_share_mi_carpeta
    )

    /**
     * Returns null for a negative type or one past the last icon, so callers skip it; the type is
     * kept in tag so the click listener can recover it.
     */
    private fun getButton(inflater: LayoutInflater, parent: LinearLayout, buttonType: Int): ImageView? {
        return if (buttonType >= 0 && buttonType < ICON_IDS.size) {
            (inflater.inflate(R.layout.item_share_button, parent, false) as ImageView?)?.apply {
                setImageResource(ICON_IDS[buttonType])
                setOnClickListener(cListener)
                tag = buttonType
            }
        } else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_share)
        container = findViewById<View>(R.id.content) as LinearLayout

        val extras = intent.extras
        // The listener must exist before any button is inflated, because getButton attaches
        // cListener when it creates the view; the listener parses the tag back into the button
        // type.
        cListener = View.OnClickListener { v ->
            extras?.let {
                Share.shareBy(this, it.getBundle("SHARE_CONTENT"), v.tag.toString().toInt())
            }
        }

        extras?.let {
            val type = it.getInt("SHARE_TYPE")
            val buttons = Share.getButtons(type)
            val lyt = findViewById<LinearLayout>(R.id.Share_lyt_controls)

            buttons.forEach { buttonCV ->
                val socialName = buttonCV.getAsString(ConfigParser.KEY_NAME)
                // The entry's name, stored under ConfigParser.KEY_NAME, selects the icon position.
                val tagType = Util.findTag(ConfigParser.TAGS_SHARE, socialName)
                getButton(layoutInflater, lyt, tagType)?.let {
                    lyt.addView(it)
                }
            }

            // If no share entry produced a button, the activity closes, with finish dispatched
            // through a main-dispatcher coroutine. The check runs before the folder button is
            // added, so that button alone does not keep the activity open.
            if (lyt.childCount == 0) {
                CoroutineScope(Dispatchers.Main).launch {
                    finish()
                }
            }

            // The folder button (type 6) is inserted at index 0, ahead of the social buttons.
            if (it.getBoolean(KEY_MYFOLDER)) {
                lyt.addView(
                    getButton(layoutInflater, lyt, 6), 0
                )
            }
        }
    }

    /**
     * On each ACTION_DOWN, the content panel's screen bounds are compared with the raw touch
     * point. For example, a panel at (100,200) sized 300x400 gives the rectangle 100..400 by
     * 200..600, so a touch at (50,300) falls outside and closes the activity. The event is still
     * passed on to the normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val location = IntArray(2)
            container.getLocationOnScreen(location)

            val rect = Rect(
                location[0],
                location[1],
                location[0] + container.width,
                location[1] + container.height
            )

            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                finish()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded to Share before the default handling.
        Share.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
