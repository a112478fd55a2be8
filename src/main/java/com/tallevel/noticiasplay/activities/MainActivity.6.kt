package com.tallevel.noticiasplay.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.android.billingclient.api.Purchase
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.utilities.Config.SHOW_USERLEVEL
import com.tallevel.noticiasplay.utilities.Config.URL_BLOQUEO_INAPP
import com.tallevel.noticiasplay.utilities.Config.URL_REGISTRO_COMPRA
import com.tallevel.noticiasplay.utilities.Config.VAL_INAPPCHECK_TIMESTAMP
import com.tallevel.noticiasplay.utilities.Config.VAL_TICKET
import com.tallevel.noticiasplay.utilities.Config.VAL_TIME_INAPP_CHECK
import com.tallevel.noticiasplay.utilities.Utils
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ParentActivity(), View.OnClickListener, RightMenuAdapter.RightMenuListener {

    private lateinit var containerButtonsMenu: LinearLayout
    private var playBillingService: PlayBillingService? = null

    /**
     * Ids 1–13 map to drawables loaded through ResourcesCompat and 14–23 to vectors loaded through
     * VectorDrawableCompat. Any other id gives null.
     */
    private fun getItemDrawable(idIcon: Int): Drawable? =
        when(idIcon){
            1 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_avisos, null)
            2 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_carpeta, null)
            3 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_clima, null)
            4 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_mas_visto, null)
            5 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_escuchar_notas, null)
            6 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_ojo_ciudadano, null)
            7 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_divisas, null)
            8 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_sondeos, null)
            9 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_alertas, null)
            10 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_emergencias, null)
            11 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_fototienda, null)
            12 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_horoscopos, null)
            13 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_contactanos, null)
            14 -> VectorDrawableCompat.create(resources, R.drawable.menu_settings, null)
            15 -> VectorDrawableCompat.create(resources, R.drawable.menu_temperature, null)
            16 -> VectorDrawableCompat.create(resources, R.drawable.menu_play, null)
            17 -> VectorDrawableCompat.create(resources, R.drawable.menu_video, null)
            18 -> VectorDrawableCompat.create(resources, R.drawable.menu_newspaper, null)
            19 -> VectorDrawableCompat.create(resources, R.drawable.menu_earth, null)
            20 -> VectorDrawableCompat.create(resources, R.drawable.menu_information, null)
            21 -> VectorDrawableCompat.create(resources, R.drawable.menu_help, null)
            22 -> VectorDrawableCompat.create(resources, R.drawable.menu_apps, null)
            23 -> VectorDrawableCompat.create(resources, R.drawable.menu_radio, null)
            else -> null
        }

    companion object{

        private const val TAG = "MainActivity"
        private var period = 0L
        var timer : Timer? = null
    }

    private fun startTimer(executeNow : Boolean){
        // The timer lives in the companion object and is shared by every MainActivity instance, so
        // only the first call schedules it.
        if (timer == null) {
            timer = Timer()
            // The first run comes after 5 s when executeNow is set, otherwise after one full
            // period.
            timer?.scheduleAtFixedRate(StartTimerTask(), if (executeNow) 5000L else period, period)
        }
    }

    private fun showMenuModules(showMainMenu : Boolean){
        containerButtonsMenu.visibility = if(showMainMenu) View.VISIBLE else View.GONE
    }

    private fun checkForPurchases(context: Context, dbm: DataBaseManager){

        val urlBloqueoCompra = dbm.getConfig(URL_BLOQUEO_INAPP)
        val tempTicketId = dbm.getConfig(VAL_TICKET)
        Log.i(TAG, "checkForPurchases() tempTicketId(DB): $tempTicketId - Cierre.idTicket: ${Cierre.getIdTicket()} - url: $urlBloqueoCompra")
        // The ticket stored in the database wins. The Cierre ticket is used only when the stored
        // value is null or empty.
        val ticketId = if(Utilities.isNullorEmpty(tempTicketId)) Cierre.getIdTicket() else tempTicketId

        val urlRegistroCompra = dbm.getConfig(URL_REGISTRO_COMPRA)
        // Each call replaces the previous service instance held in playBillingService.
        playBillingService = PlayBillingService(context, urlRegistroCompra, this.getString(R.string.idgrupo), "4.0", this.getString(R.string.idPlaza), GRID.getStoredGRID(context), context.packageName)
        val inAppCheckTSConfig = dbm.getConfig(VAL_INAPPCHECK_TIMESTAMP)
        // A missing or non-numeric timestamp becomes 0, which makes the check due at once.
        val inAppCheckTS: Long = if(Utilities.isNumeric(inAppCheckTSConfig)) inAppCheckTSConfig!!.toLong() else 0L
        val accountCheckIntervalConfig = dbm.getConfig(VAL_TIME_INAPP_CHECK)
        // The default interval is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
        val accountCheckInterval: Long = if(Utilities.isNumeric(accountCheckIntervalConfig)) accountCheckIntervalConfig!!.toLong() else 1000L * 60 * 60 * 24

        // A check runs only with a ticket, a block URL, and at least one full interval elapsed
        // since the last recorded check.
        if(!Utilities.isNullorEmpty(ticketId) && !Utilities.isNullorEmpty(urlBloqueoCompra) && ((System.currentTimeMillis() - inAppCheckTS) > accountCheckInterval)) {

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Give the billing service time to connect
                    delay(2000)

                    playBillingService?.let {
                        if(it.isConnected()) {
                            // The timestamp is saved before the purchases are read, so a failed
                            // lookup still waits a full interval before the next try.
                            Utils.getDataManager(context).saveConfig(VAL_INAPPCHECK_TIMESTAMP, System.currentTimeMillis().toString(), true)
                            val purchases : MutableList<Purchase>? = playBillingService?.getPlayBillingPurchases()
                            Log.d(TAG, "checkForPurchases() purchases: $purchases")
                            // No valid purchase on the store: ask the server whether the account must be blocked
                            if (purchases?.isEmpty() == true || (purchases!= null && Utilities.isNullorEmpty(purchases[0]?.purchaseToken))) {
                                // Clearing the stored ticket makes the next check fall back to
                                // Cierre.getIdTicket().
                                if(CierreApp.bloquearCompra(context, urlBloqueoCompra, ticketId)){
                                    Utils.getDataManager(context).saveConfig(VAL_TICKET, "", true)
                                    Cierre.deleteSubscripcion(context)
                                }
                            }
                        }else
                            return@launch
                        playBillingService?.disconnect()
                    }

                }
                catch (e: InterruptedException) {
                    Log.e(TAG, "IE sleeping thread for account validation ${e.message}")
                }
            }

            // This logs as soon as the coroutine starts, before any result is known.
            Log.i(TAG, "validaCompra() Ticket: $ticketId")
        }else{
            Log.i(TAG, "validaCompra() - No existe compra a validar.")
        }

    }

    private fun updateMenu(context: Context) {
        val userType = Cierre.getCredentials(context).userType
        // A non-empty subscriber number gives 1, so userType 1 with a number produces the key
        // "userType1-1".
        val cookieCount = if (Cierre.getCredentials(context).noSubscriptor != "") 1 else 0
        val idConfig = "userType$userType-$cookieCount"
        val namedUserType = Utils.getDataManager(context).getConfig(idConfig)
        // Optional JSON styling for the named user type; empty means use the built-in defaults
        val colorUserLogin = Utils.getDataManager(context).getConfig(namedUserType)
        Log.i(TAG, "updateMenu() $idConfig NamedUserType: $namedUserType")

        val colorLblAcceso: Int
        val colorImgCuentaUsuario: Int
        val lblCuentaUsuario : String
        val lblTipoUsuario : String
        val lblTipoAcceso : String
        var keyMenu = R.drawable.ic_key_account

        // Types 0 and any unknown value get the login defaults. 3 is registered and 1 is
        // subscribed.
        if (colorUserLogin == ""){
                when (userType){
                    0 -> {
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_offline)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_offline)
                        lblCuentaUsuario = getString(R.string.iniciar_sesion)
                        lblTipoUsuario = getString(R.string.user_level_no_account)
                        lblTipoAcceso = getString(R.string.user_level_no_account_desc)
                    } 3 -> {
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_registered)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_registered)
                        lblCuentaUsuario = getString(R.string.mi_cuenta)
                        lblTipoUsuario = getString(R.string.user_level_registered)
                        lblTipoAcceso = getString(R.string.user_level_registered_desc)
                        keyMenu = R.drawable.ic_account_circle
                    }
                    1 -> {
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_online)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_online)
                        lblCuentaUsuario = getString(R.string.mi_cuenta)
                        lblTipoUsuario = getString(R.string.user_level_subscribed)
                        lblTipoAcceso = getString(R.string.user_level_subscribed_desc)
                        keyMenu = R.drawable.ic_account_circle
                    }else ->{
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_offline)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_offline)
                        lblCuentaUsuario = getString(R.string.iniciar_sesion)
                        lblTipoUsuario = getString(R.string.user_level_no_account)
                        lblTipoAcceso = getString(R.string.user_level_no_account_desc)
                    }
                }

        }else{
            // Every key except "key" is required. getString throws JSONException when a key is
            // missing, and parseColor throws on a malformed color.
            val jUserLoginConfig = JSONObject(colorUserLogin)
            colorLblAcceso = Color.parseColor(jUserLoginConfig.getString("colorLblAcceso"))
            colorImgCuentaUsuario = Color.parseColor(jUserLoginConfig.getString("colorImgCuentaUsuario"))
            lblCuentaUsuario = jUserLoginConfig.getString("lblCuentaUsuario")
            lblTipoUsuario = jUserLoginConfig.getString("lblTipoUsuario")
            lblTipoAcceso = jUserLoginConfig.getString("lblTipoAcceso")
            // Only the exact value "1" keeps the key icon. A missing "key" shows the account
            // circle.
            if (jUserLoginConfig.optString("key") !="1")
                keyMenu = R.drawable.ic_account_circle
        }

        findViewById<TextView>(R.id.tvAccount).text = lblCuentaUsuario
        findViewById<ImageView>(R.id.ivAccount).setColorFilter(colorImgCuentaUsuario)
        findViewById<ImageView>(R.id.ivAccount).setImageResource(keyMenu)
        // Any value other than "false", including an empty one, shows the user level.
        if (Utils.getDataManager(context).getConfig(SHOW_USERLEVEL) != "false") {
            findViewById<TextView>(R.id.user_level).text = lblTipoUsuario
            findViewById<TextView>(R.id.user_level_description).text = lblTipoAcceso
            findViewById<TextView>(R.id.user_level_description).setTextColor(colorLblAcceso)
        }else{
            findViewById<TextView>(R.id.user_level).text = ""
            findViewById<TextView>(R.id.user_level_description).text = ""
        }
    }

    private fun acknowledgePurchaseIfNeeded(ctx: Context){

        val service = playBillingService
        if (service != null && service.isConnected()) {
            val purchaseList = playBillingService?.getPlayBillingPurchases()
            Log.i(TAG, "acknowledgePurchaseIfNeeded() PlayBillingService isConnected - PurchaseList: $purchaseList ")

            if(Utilities.isNullorEmptyList(purchaseList)) {
                Log.w(TAG, "acknowledgePurchaseIfNeeded() Purchase list is null.")
                return
            }
            val parametersMap = HashMap<String, String>()
            // Only the first purchase in the list is considered.
            val purchase : Purchase = purchaseList?.get(0) as Purchase
            Log.i(TAG, "acknowledgePurchaseIfNeeded() PlayBillingService purchase: $purchase ")
            // Play Billing refunds purchases that are not acknowledged within its deadline, so
            // only unacknowledged ones are processed here.
            if(!purchase.isAcknowledged) {
                Log.i(TAG, "acknowledgePurchaseIfNeeded() Starting acknowledgement of purchase.")
                // If the service is null, this counts as not processed.
                val hasPurchaseBeenProcessed = playBillingService?.processPurchase(0, parametersMap, purchase, AcknowledgePurchaseListener()) == true
                Cierre.purchase(hasPurchaseBeenProcessed)
            } else{
                Log.i(TAG, "acknowledgePurchaseIfNeeded() Purchase already acknowledged to avoid refund!.")
            }
        }else{
            Log.e(TAG, "acknowledgePurchaseIfNeeded() PlayBillingService not connected!.")
        }
    }

    private fun urlBanned(urlDeepLink: String, urlsConDesc: Array<String>): Boolean {
        for (expresionstr in urlsConDesc) {
            // This is a plain substring match, and the first matching entry decides. An empty
            // array never bans.
            if (urlDeepLink.contains(expresionstr)) {
                Log.w(TAG, "UrlBanned url: $urlDeepLink")
                return true
            }
        }
        return false
    }
}
