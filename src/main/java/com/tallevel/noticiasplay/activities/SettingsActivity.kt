/*
 * Builds the settings screen and saves each change to Prefs or clears stored data straight away.
 * onCreate does all the wiring: setupListeners runs first, then the saved values are loaded into
 * the widgets, then the click handlers are attached. rbdListener is shared state: it is passed to
 * each new update-mode dialog, and onStart attaches it again to a dialog the fragment manager has
 * restored. The ad-configuration row appears only when the "1" config flag is set and the
 * subscriber profile is not "3". Because the screen is edge-to-edge, an insets listener pads the
 * toolbar and the content so they stay clear of the system bars.
 */
package com.tallevel.noticiasplay.activities

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebStorage
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.dialogs.RadioButtonDialog
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.GI
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils

class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in setupListeners during onCreate, so it is ready before onStart or any click on
     * the update-method row reads it.
     */
    private lateinit var rbdListener: RadioButtonDialog.RadioButtonDialogListener

    private lateinit var onCheckedChangeListener: CompoundButton.OnCheckedChangeListener
    private lateinit var onClickListener: View.OnClickListener

    /**
     * Writes the chosen update mode to Prefs and copies the same value into text_update_method, so
     * the label shows what was stored without reloading the screen.
     */
    private fun setupListeners() {
        rbdListener = RadioButtonDialog.RadioButtonDialogListener { _, value ->
            Prefs.setSettingUpdateMode(this, value)
            val mTextView : TextView = findViewById(R.id.text_update_method)
            mTextView.text = value
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        setContentView(R.layout.activity_settings)

        val contentView = findViewById<View>(android.R.id.content)
        // Must run before the click listener or onStart can hand rbdListener to a dialog, since
        // reading an unassigned lateinit property throws.
        setupListeners()

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        val bundle = intent.extras
        // With no extras or no "title" key this is null, and the title TextView is simply left
        // empty.
        val title = bundle?.getString("title")
        findViewById<TextView>(R.id.title).text = title

        onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            val id = buttonView.id
            // Only the shake switch uses this listener, so any other id is ignored.
            if (id == R.id.settings_shake) {
                Prefs.setAudioShake(this, isChecked)
                // The new value is saved first, and then the shake detector on the live
                // MainActivity is switched to match.
                if (isChecked) {
                    // Acts only on a MainActivity created in this process; otherwise MainActivity
                    // applies the stored setting when it resumes.
                    MainActivity.getInstanceOrNull()?.registerShakeDetector()
                } else {
                    MainActivity.getInstanceOrNull()?.unregisterShakeDetector()
                }
            }
        }

        val shakeSwitch = findViewById<SwitchCompat>(R.id.settings_shake)
        // The saved state is set before the listener is attached, so loading it does not write
        // back to Prefs or touch the shake detector.
        shakeSwitch.isChecked = Prefs.getAudioShake(applicationContext)
        shakeSwitch.setOnCheckedChangeListener(onCheckedChangeListener)

        // One handler serves four rows. The three confirm rows set message, while the
        // update-method row leaves it "" and opens its own dialog instead.
        onClickListener = View.OnClickListener { v ->
            val builder = AlertDialog.Builder(this)
            var message = ""
            when (v.id) {
                R.id.realizar_depuracion -> {
                    message = resources.getString(R.string.settings_confirm_eliminar_archivos)
                    builder.setMessage(message)
                    // Temp files are deleted only after the user confirms; cancelling does
                    // nothing.
                    builder.setPositiveButton(getString(R.string.btn_aceptar)) { _: DialogInterface?, _: Int ->
                        AppStorage.deleteTempFiles(this@SettingsActivity, true)
                    }
                    builder.setNegativeButton(getString(R.string.btn_cancelar)) { _: DialogInterface?, _: Int -> }
                }
                R.id.vaciar_favoritos -> {
                    message = resources.getString(R.string.settings_confirm_vaciar_favoritos)
                    builder.setMessage(message)
                    // Any exception from the data manager is caught here, logged and reported with
                    // the error toast, so a failed delete does not close the screen.
                    builder.setPositiveButton(getString(R.string.btn_aceptar)) { _: DialogInterface?, _: Int ->
                        try {
                            val dm = Utils.getDataManager(this@SettingsActivity)
                            dm.eliminaFavoritos()
                            Utilities.showCustomToast(getString(R.string.settings_toast_delete_fav_ok),
                                Utils.LENGTH_LONG,
                                Utils.TOAST_CENTER, this)
                        } catch (e: Exception) {
                            Log.e(TAG, "Exception Message::" + e.message)
                            Utilities.showCustomToast(getString(R.string.settings_toast_delete_fav_error),
                                Utils.LENGTH_LONG,
                                Utils.TOAST_CENTER, this)
                        }
                    }
                    builder.setNegativeButton(getString(R.string.btn_cancelar)) { _: DialogInterface?, _: Int -> }
                }
                R.id.depuracion_cache -> {
                    message = resources.getString(R.string.settings_confirm_depurar_cache)
                    builder.setMessage(message)
                    builder.setPositiveButton(getString(R.string.btn_aceptar)) { _: DialogInterface?, _: Int ->
                        val manager = WebStorage.getInstance()
                        manager.deleteAllData()
                    }
                    builder.setNegativeButton(getString(R.string.btn_cancelar)) { _: DialogInterface?, _: Int -> }
                }
                R.id.container_update_method -> {
                    val title = resources.getString(R.string.settings_title_background_data)
                    val items = GI.SETTINGS_UPDATE
                    // The stored mode is passed as the preselected item, so the dialog opens on
                    // the current choice.
                    val checked = Prefs.getSettingUpdateMode(this) as String

                    val dialog = RadioButtonDialog.getInstance(title, items, checked)
                    dialog.setRadioButtonDialogListener(rbdListener)
                    // This tag must match the lookup in onStart, or a restored dialog would keep
                    // no listener.
                    dialog.show(supportFragmentManager, "RadioButtonDialog")
                }
            }

            // The AlertDialog is built and shown only when one of the three confirm branches has
            // set a message.
            if ("" != message) {
                val adb = builder.create()
                // The background colour is applied to the window's decor view after create() and
                // before show().
                val col = resources.getColor(R.color.bkg_frag_dark)
                val window = adb.window //this is your Dialog's Window.
                window?.decorView?.setBackgroundColor(col)
                adb.show()
            }
        }

        findViewById<View>(R.id.realizar_depuracion).setOnClickListener(onClickListener)
        findViewById<View>(R.id.vaciar_favoritos).setOnClickListener(onClickListener)
        findViewById<View>(R.id.depuracion_cache).setOnClickListener(onClickListener)

        findViewById<View>(R.id.container_update_method).setOnClickListener(onClickListener)

        val textView : TextView = findViewById(R.id.text_update_method)

        // The label starts with the stored mode and is then kept in step by rbdListener.
        val update = Prefs.getSettingUpdateMode(this)
        textView.text = update

        val dataManager = Utils.getDataManager(this)

        Log.i(TAG, "${Config.CONFIGURA_PUBLICIDAD}: ${dataManager.getConfig(Config.CONFIGURA_PUBLICIDAD)}")
        // Both checks must pass: the config value must equal "1" and the profile must not be "3".
        // Otherwise the two views keep the visibility the layout gives them, and the row has no
        // click handler.
        if(ON == dataManager.getConfig(Config.CONFIGURA_PUBLICIDAD)){
            if(ADS_LEVEL_3 != Cierre.getCredentials(applicationContext).perfilSuscriptor){
                findViewById<View>(R.id.cv_configura_publicidad).visibility = View.VISIBLE
                findViewById<View>(R.id.tv_publicidad).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_config_publicidad).setOnClickListener {
                    val intent = Intent(applicationContext,PublicidadActivity::class.java)
                    startActivity(intent)
                }
            }
        }

        // The toolbar takes the top, left and right insets but keeps its own bottom padding. The
        // content frame takes the left, right and bottom insets but keeps its top padding. The
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(contentView) { v: View, insets: WindowInsetsCompat ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val mToolbar = v.findViewById<Toolbar>(R.id.toolbar)
            mToolbar.setPadding(
                systemBarsInsets.left,
                systemBarsInsets.top,
                systemBarsInsets.right,
                mToolbar.paddingBottom)

            v.findViewById<FrameLayout>(R.id.content).setPadding(
                systemBarsInsets.left,
                v.findViewById<FrameLayout>(R.id.content).paddingTop,
                systemBarsInsets.right,
                systemBarsInsets.bottom
            )

            insets
        }
    }

    override fun onStart() {
        // After the activity is recreated, a dialog still held by the fragment manager is linked
        // to this instance's listener, so a later choice updates this screen's label. It is looked
        // up by the tag used in show().
        val frgm = supportFragmentManager.findFragmentByTag("RadioButtonDialog") as RadioButtonDialog?
        frgm?.setRadioButtonDialogListener(rbdListener)
        super.onStart()
    }

    /**
     * This handler only logs which of the three ids was clicked, and takes no other action.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.activa_ad_settings -> {
                Log.i(TAG, "Switch activa_ad_settings!")
            }
            R.id.sw_enable_adds_arranque -> {
                Log.i(TAG, "Switch sw_enable_adds_arranque!")
            }
            R.id.sw_enable_adds_desactivados -> {
                Log.i(TAG, "Switch sw_enable_adds_desactivados!")
            }
        }
    }

    companion object {
        private const val TAG = "SettingsActivity"

        private const val OFF = "0"
        /**
         * Compared as a string with the value returned by dataManager.getConfig.
         */
        private const val ON = "1"

        /**
         * The subscriber profile value for which the ad-configuration row stays hidden.
         */
        private const val ADS_LEVEL_3 = "3"
    }
}
