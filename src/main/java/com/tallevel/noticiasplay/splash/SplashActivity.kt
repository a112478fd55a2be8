/*
 * Shows the splash screen and hands app startup to the AppStartup singleton. onCreate sizes the
 * logo to the screen, shows today's weekday and date in the Utils.LOCALE_MX locale, starts the
 * logo pulse and calls start(this). The lifecycle callbacks keep AppStartup's foreground flag
 * current and forward permission results to it. onResume opens the main screen once AppStartup has
 * set shouldOpenMain, and onDestroy releases the logo drawable and both ad containers.
 */
package com.tallevel.noticiasplay.splash

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Utils
import java.text.SimpleDateFormat
import java.util.Date

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content draws behind transparent system bars, which is why the insets listener below
        // pads the container.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT))
        setContentView(R.layout.activity_splash)

        val mainContent = findViewById<View>(android.R.id.content)
        val context: Context = this

        // Logo width as a fraction of the screen width
        val width =
            if (Screen.isTablet(context) || !Screen.isPortrait(context)) 0.5154 else 0.7
        // On a 1080 px wide phone in portrait this gives 1080 * 0.7 = 756 px; on a tablet or in
        // landscape the factor is 0.5154.
        findViewById<View>(R.id.Splash_img_logo).getLayoutParams().width =
            (Screen.getWidth(context) * width).toInt()

        val dayFormat = SimpleDateFormat("EEEE", Utils.LOCALE_MX)

        val tvDayview = findViewById<TextView>(R.id.Splash_txt_dia)
        // The weekday is uppercased with the same locale as the formatter, so case mapping follows
        // that locale's rules.
        tvDayview.setText(dayFormat.format(Date()).uppercase(Utils.LOCALE_MX))

        // Formats the day number, the full month name and the year, and the whole string is then
        // lowercased.
        val spf = SimpleDateFormat("d MMMM yyyy", Utils.LOCALE_MX)
        val strDate: String = spf.format(Date()).lowercase(Utils.LOCALE_MX)

        val tvDateView = findViewById<TextView>(R.id.Splash_txt_fecha)
        tvDateView.setText(strDate)

        val logoView = findViewById<View>(R.id.Splash_img_logo)
        Utils.startAnimation(
            context, logoView, R.anim.pulse_splash
        )

        // The notification permission launcher is set up in onCreate, ahead of start(this).
        AppStartup.getInstance().initNotificationsPermissionLauncher(this)
        AppStartup.getInstance().start(this)

        // Pads the container by the system bar insets so the content stays clear of the status and
        // navigation bars. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mainContent) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lytContainer = v.findViewById<RelativeLayout?>(R.id.activity_splash)
            // The !! throws if the layout has no view with the activity_splash id.
            lytContainer!!.setPadding(
                systemBars.left, systemBars.top, systemBars.right, systemBars.bottom
            )
            insets
        }
    }

    override fun onDestroy() {
        // Clears the pulsing logo's drawable before the activity goes away.
        findViewById<ImageView>(R.id.Splash_img_logo).setImageDrawable(null)

        val flipContainer = findViewById<ViewGroup>(R.id.Splash_rly_flipContainer)
        // Both ad containers go to destroyNexus before super.onDestroy, while their views are
        // still reachable.
        AdvertisementNexus.destroyNexus(flipContainer)

        val adBtmContainer = findViewById<ViewGroup>(R.id.Splash_lyt_adBtmContainer)
        AdvertisementNexus.destroyNexus(adBtmContainer)

        super.onDestroy()
    }

    @Suppress("deprecation")
    public override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // AppStartup's permission object does the actual handling of the request codes.
        val permC = AppStartup.getInstance().permission
        permC.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onPause() {
        // The flag is cleared before super.onPause and set after super.onResume.
        AppStartup.getInstance().foreground = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AppStartup.getInstance().foreground = true

        // The flag is checked on every resume, so a pending request to open the main screen runs
        // once the activity is in the foreground again.
        if (AppStartup.getInstance().shouldOpenMain) {
            AppStartup.getInstance().openMain(this)
        }
    }

    companion object {

        @JvmStatic
        fun reloadAppData(a: Activity) {
            AppStartup.getInstance().start(a, true)
        }
    }
}
