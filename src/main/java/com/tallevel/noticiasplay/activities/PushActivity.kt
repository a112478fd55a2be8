/*
 * Hosts the push-alert screen: it shows a toolbar title taken from the launching intent and puts
 * PushFragment into the content container the first time it is created. A listener, built in
 * onCreate and handed to PushFragment in onStart, swaps in CustomAlertFragment to create or edit
 * an alert. The swap is animated and added to the back stack, so back returns to the list. If the
 * device is offline, the screen shows a toast and finishes.
 */
package com.tallevel.noticiasplay.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fragments.CustomAlertFragment
import com.tallevel.noticiasplay.fragments.PushFragment
import com.tallevel.noticiasplay.objects.AlertaPersonalizada
import com.tallevel.noticiasplay.utilities.Utils

class PushActivity : AppCompatActivity() {
    /**
     * Assigned in setupListeners() during onCreate, so it is already set by the time onStart reads
     * it.
     */
    private lateinit var caListener: PushFragment.CustomAlertListener

    fun setToolbarTitle(titleResId: Int) {
        findViewById<TextView>(R.id.title).setText(titleResId)
    }

    fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.title).text = title
    }

    /**
     * Only the animation call depends on animate; the replace below always runs, and the tag lets
     * onStart find the fragment later.
     */
    private fun loadFragment(f: Fragment, tag: String, backstack: Boolean, animate: Boolean) {
        val ft: FragmentTransaction =supportFragmentManager.beginTransaction()
        if(animate)
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                R.anim.exit_to_right)
            ft.replace(R.id.content,f, tag)
        // The initial PushFragment is loaded without back stack, so back from it leaves the
        // activity instead of showing an empty container.
        if(backstack)
            ft.addToBackStack(tag)

        ft.commit()
    }

    fun setupListeners() {
        // Both requests open the same CustomAlertFragment tag: one with an id for a new alert, the
        // other with an existing AlertaPersonalizada to modify.
        caListener = object : PushFragment.CustomAlertListener {
            override fun OnRequestNewAlert(id: Int) {
                val fnca: Fragment = CustomAlertFragment.getInstance(id)
                loadFragment(fnca, "CustomAlertFragment", true, true)
            }

            override fun OnRequestModifyAlert(ap: AlertaPersonalizada) {
                val fmca: Fragment = CustomAlertFragment.getInstance(ap)
                loadFragment(fmca, "CustomAlertFragment", true, true)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark( Color.TRANSPARENT))
        setContentView(R.layout.activity_push)

        val rootView = findViewById<View>(android.R.id.content)
        checkConnection()
        setupListeners()
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }
        val title = intent.getStringExtra(KEY_TITLE) ?: TITLE
        findViewById<TextView>(R.id.title).text = title

        // After recreation the fragment manager restores PushFragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val fp: Fragment = PushFragment.getInstance(title)
            loadFragment(fp, "PushFragment", false, false)
        }

        // The toolbar takes the top and side insets and keeps its own bottom padding. The content
        // takes the side and bottom insets and keeps its own top padding. The insets are returned
        // unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            v.findViewById<Toolbar>(R.id.toolbar).setPadding(systemBars.left, systemBars.top, systemBars.right, v.findViewById<Toolbar>(R.id.toolbar).paddingBottom)

            v.findViewById<FrameLayout>(R.id.content).setPadding(systemBars.left, v.findViewById<FrameLayout>(R.id.content).paddingTop, systemBars.right, systemBars.bottom)

            return@setOnApplyWindowInsetsListener windowInsets
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including after recreation, because a restored PushFragment does
        // not get its listener from onCreate.
        val myFragment = supportFragmentManager.findFragmentByTag("PushFragment")
        if (myFragment != null && myFragment is PushFragment) {
            myFragment.setCustomAlertListener(caListener)
        }
    }

    private fun checkConnection() {
        if (!Connectivity.isOnline(applicationContext)) {
            Utilities.showCustomToast(resources.getString(R.string.title_no_conexion), Toast.LENGTH_SHORT, Utils.TOAST_CENTER, this)
            finish()
        }
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val TITLE = "Alertas"

        /**
         * A null title is stored as is; onCreate then falls back to TITLE.
         */
        fun open(ctx: Context, title: String?) {
            val intent = Intent(ctx, PushActivity::class.java)
            intent.putExtra(KEY_TITLE, title)
            ctx.startActivity(intent)
        }
    }
}
