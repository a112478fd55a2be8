/*
 * Settings screen with two ad switches, "desactivados" and "arranque", whose allowed changes
 * depend on the subscriber profile read from Cierre credentials. onCreate sets up the toolbar,
 * sets the switches from stored per-profile values, then attaches one shared listener. The
 * listener passes each toggle to settingControlAdds, which either saves "1"/"0" through Utilities
 * or turns the switch back off and shows a toast. A link shows an HTML message from config and
 * opens a configured URL in a webview.
 */
package com.tallevel.noticiasplay.activities

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

class PublicidadActivity : AppCompatActivity() {

    companion object {
        /**
         * The full class name is used as the log tag.
         */
        private val TAG = PublicidadActivity::class.java.name
        /**
         * Profile codes compared against perfilSuscriptor as strings.
         */
        private const val ADS_LEVEL_1 = "1"
        private const val ADS_LEVEL_2 = "2"
        private const val ADS_LEVEL_3 = "3"
        /**
         * Stored switch values; a switch is checked only when its setting equals "1".
         */
        private const val ON = "1"
        private const val OFF = "0"
    }

    /**
     * Shared by both switches; it is set only after initializeAdSwitchs has run.
     */
    private var onCheckedChangeListener: CompoundButton.OnCheckedChangeListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publicidad)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }
        (findViewById<View>(R.id.title) as TextView).text = getString(R.string.title_publicidad)
        // Runs before any listener is attached, so the initial isChecked assignments write nothing
        // back to storage.
        initializeAdSwitchs()
        // One listener serves both switches and dispatches on the view id; any other id is
        // ignored.
        onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            when (buttonView.id) {
                R.id.sw_enable_adds_arranque -> {
                    Log.i(TAG, "* Switch sw_enable_adds_arranque!")
                    settingControlAdds(R.id.sw_enable_adds_arranque)
                }
                R.id.sw_enable_adds_desactivados -> {
                    Log.i(TAG, "* Switch sw_enable_adds_desactivados!")
                    settingControlAdds(R.id.sw_enable_adds_desactivados)
                }
            }
        }
        (findViewById<View>(R.id.sw_enable_adds_desactivados) as SwitchCompat)
            .setOnCheckedChangeListener(onCheckedChangeListener)
        (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat)
            .setOnCheckedChangeListener(onCheckedChangeListener)

        val linkTextView = findViewById<TextView>(R.id.linkAdsTypes)
        val dataManager: DataBaseManager = Utils.getDataManager(applicationContext)

        // The layout's own link text is kept unless the config holds a non-empty message.
        if(!Utilities.isNullorEmpty(dataManager.getConfig(Config.SETTINGS_AD_MSG))) {
            linkTextView.text = Utilities.fromHtml(dataManager.getConfig(Config.SETTINGS_AD_MSG))
        }

        linkTextView.setOnClickListener{
            val dataManager: DataBaseManager = Utils.getDataManager(applicationContext)
            // The URL is read on each click rather than once in onCreate, so a config change made
            // while the screen is open is used.
            val url = dataManager.getConfig(Config.URL_PRIVACIDAD_ACTIVA_ADS)
            WebviewActivity.openWeb(url, this, "Tipos de suscripciones", true)
        }

        // Profile "2" may not use the all-ads switch, so its whole row is hidden.
        if(Cierre.getCredentials(applicationContext).perfilSuscriptor == ADS_LEVEL_2) {
            findViewById<View>(R.id.lyt_enable_adds_desactivados).visibility = View.GONE
        }
    }

    /**
     * Sets each switch from its stored per-profile value. For profile "1" it also locks the
     * startup switch while the all-ads switch is on.
     */
    private fun initializeAdSwitchs() {
        // Profiles "3" and "2" are first forced off. The stored-value assignments after the logs
        // then set the final checked state.
        if (Cierre.getCredentials(applicationContext).perfilSuscriptor == ADS_LEVEL_3) {
            (findViewById<View>(R.id.sw_enable_adds_desactivados) as SwitchCompat).isChecked = false
            (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isChecked = false
        } else {
            if (Cierre.getCredentials(applicationContext).perfilSuscriptor == ADS_LEVEL_2)
                (findViewById<View>(R.id.sw_enable_adds_desactivados) as SwitchCompat).isChecked = false
        }
        Log.i(TAG, "initializeAdSwitchs  ANUNCIOS_DESACTIVADOS: " +
                Utilities.getAdsConfTodosByProfile(applicationContext) +" ANUNCIOS_ARRANQUE: "+
                Utilities.getAdsConfArranqueByProfile(applicationContext) )

        Log.i(TAG, "initializeAdSwitchs  Cierre.getCredentials(getApplicationContext()).getPerfilSuscriptor().: "+
                Cierre.getCredentials(applicationContext).getPerfilSuscriptor())

        (findViewById<View>(R.id.sw_enable_adds_desactivados) as SwitchCompat).isChecked = ON == Utilities.getAdsConfTodosByProfile(applicationContext)
        (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isChecked = ON == Utilities.getAdsConfArranqueByProfile(applicationContext)
        // Example: profile "1" with a stored all-ads value of "1" leaves the startup switch
        // checked or not per its own value, but disabled.
        if (Cierre.getCredentials(applicationContext).perfilSuscriptor == ADS_LEVEL_1)
            (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isEnabled = !(findViewById<View>(R.id.sw_enable_adds_desactivados) as SwitchCompat).isChecked
    }

    // Profile 1 may toggle both switches, profile 2 only the startup ads, profile 3 neither.
    private fun settingControlAdds(idView: Int) {
        // A profile other than "1", "2" or "3" matches no branch: nothing is saved and the switch
        // keeps the user's change.
        when (Cierre.getCredentials(applicationContext).getPerfilSuscriptor()) {
            ADS_LEVEL_1 -> {
                Log.i(TAG, "Switch  ADS_LEVEL_1! $idView")
                when (idView) {
                    R.id.sw_enable_adds_arranque -> {
                        Log.d(TAG, "Switch desactiva sw_enable_adds_arranque Checked : " + (findViewById<View>(idView) as SwitchCompat).isChecked)
                        // Saves "1" when checked, otherwise "0".
                        Utilities.setAdsConfArranqueByProfile(applicationContext, if ((findViewById<View>(idView) as SwitchCompat).isChecked) "1" else "0")
                    }
                    R.id.sw_enable_adds_desactivados -> {
                        Log.d(TAG, "Switch desactiva sw_enable_adds_desactivados Checked: " + (findViewById<View>(idView) as SwitchCompat).isChecked)
                        // The all-ads switch writes the same value to both settings, so the stored
                        // startup setting always follows it.
                        Utilities.setAdsConfTodosByProfile(applicationContext, if ((findViewById<View>(idView) as SwitchCompat).isChecked) "1" else "0")
                        Utilities.setAdsConfArranqueByProfile(applicationContext, if ((findViewById<View>(idView) as SwitchCompat).isChecked) "1" else "0")
                        // Mirrors the stored values on screen: on forces the startup switch on and
                        // locks it, off forces it off and unlocks it. If that state changes, the
                        // listener fires again for the startup switch, which saves the value
                        // already written.
                        if ((findViewById<View>(idView) as SwitchCompat).isChecked) {
                            (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isChecked = true
                            (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isEnabled = false
                        } else {
                            (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isChecked = false
                            (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isEnabled = true
                        }
                    }
                }
            }
            // Profile "2" may change only the startup setting; a change to the all-ads switch is
            // refused.
            ADS_LEVEL_2 -> {
                Log.i(TAG, "Switch  ADS_LEVEL_2! $idView")
                when (idView) {
                    R.id.sw_enable_adds_arranque -> {
                        Log.i(TAG, "Switch desactiva sw_enable_adds_arranque Checked : " + (findViewById<View>(idView) as SwitchCompat).isChecked)
                        Utilities.setAdsConfArranqueByProfile(applicationContext, if ((findViewById<View>(idView) as SwitchCompat).isChecked) "1" else "0")
                    }
                    R.id.sw_enable_adds_desactivados -> {
                        // Nothing is saved; the switch is turned back off after the message.
                        Utilities.showCustomToast(getString(R.string.msg_solo_suscriptor_ad), Toast.LENGTH_LONG, Utils.TOAST_CENTER, applicationContext)
                        (findViewById<View>(idView) as SwitchCompat).isChecked = false
                    }
                }
            }
            // Profile "3" saves nothing; both switches are forced off after any toggle.
            ADS_LEVEL_3 -> {
                Log.i(TAG, "Switch ADS_LEVEL_3 NO puede desactivar ninguno")
                // The toast appears only when a switch was turned on. Forcing the switches off
                // below fires the listener again with unchecked switches, and this check keeps
                // those calls silent.
                if ((findViewById<View>(idView) as SwitchCompat).isChecked)
                    Utilities.showCustomToast(getString(R.string.msg_solo_suscriptor_ad), Toast.LENGTH_LONG, Utils.TOAST_CENTER, applicationContext)
                Log.i(TAG, "Switch  ADS_LEVEL_3! $idView")
                (findViewById<View>(R.id.sw_enable_adds_desactivados) as SwitchCompat).isChecked = false
                (findViewById<View>(R.id.sw_enable_adds_arranque) as SwitchCompat).isChecked = false
            }
        }
    }


    }
