/*
 * Hosts a GossipFragment under a toolbar titled from the "title" extra, drawn edge to edge with a
 * transparent dark status bar. It adds the fragment only on first creation and sends a stats event
 * on every creation. An insets listener pads the toolbar and content so neither sits under the
 * system bars.
 */
package com.tallevel.noticiasplay.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fragments.GossipFragment
import com.tallevel.noticiasplay.utilities.Utils

class GossipActivity : ParentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView so the layout is inflated into an edge-to-edge window.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContentView(R.layout.activity_gossip)
        val rootView: View = findViewById(android.R.id.content)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<ImageButton>(R.id.back).setOnClickListener { view: View -> onBackPressed() }
        val title = intent.extras?.getString("title")
        (findViewById<View>(R.id.title) as TextView).text = title
        // A restored activity gets its fragment back from the FragmentManager, so adding it again
        // would replace it.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(R.id.content, GossipFragment())
            ft.commit()
        }

        Utils.sendInfostats(
            applicationContext, "322", "DesarrolloMovil_380", null
        )

        // The toolbar takes the top and side insets and the content takes the bottom and side
        // insets, each keeping its remaining padding; a 24 px status bar and 48 px navigation bar
        // give the toolbar top padding 24 and the content bottom padding 48. The insets are
        // returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v: View, windowInsets: WindowInsetsCompat ->

            val insets: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val toolbar = v.findViewById<Toolbar>(R.id.toolbar)
            toolbar.setPadding(
                insets.left,
                insets.top,
                insets.right,
                toolbar.paddingBottom
            )

            val content = v.findViewById<FrameLayout>(R.id.content)
            content.setPadding(
                insets.left,
                content.paddingTop,
                insets.right,
                insets.bottom
            )

            windowInsets
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        // Type 2 behavior whose module experience uses mExpContentId and mExpOpenByDef.
        val cb = CloseBehavior.build(2)
            .moduleExperience(mExpContentId, mExpOpenByDef)
        return cb
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
