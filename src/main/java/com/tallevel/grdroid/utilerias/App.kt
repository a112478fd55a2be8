package com.tallevel.grdroid.utilerias

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.tallevel.grdroid.log.Log
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.system.exitProcess

object App {

    private const val TAG = "App"

    const val OS_ANDROID = 1
    const val OS_AMAZON = 2
    const val OS_BLACKBERRY = 3

    /**
     * 0 means not yet computed. The platform constants start at 1, so any detected value stays
     * cached.
     */
    private var cachedPlatform = 0

    val platform: Int
        get() {
            if (cachedPlatform == 0) {
                // BlackBerry is checked first, so it wins even if the model also contains
                // "kindle". Locale.ROOT keeps the lowercase match independent of the device
                // language.
                cachedPlatform = if (Build.BRAND.lowercase(Locale.ROOT).contains("blackberry")) {
                    OS_BLACKBERRY
                } else if (Build.MODEL.lowercase(Locale.ROOT).contains("kindle")) {
                    OS_AMAZON
                } else {
                    OS_ANDROID
                }
            }
            return cachedPlatform
        }

    /**
     * Se Revisa que sea la primera instalacion, en caso de que SI lo sea se salva en las preferencias
     * que es la primera instalacion y creamos el tiempo de instalacion y el tiempo de ejecucion.
     * Si ya se abrio antes entonces sacar las preferencias que ya existen para obtener el tiempo de ultima ejecucion
     * @param ctx Context
     * @return Tiempo de la ultima ejecucion, o 0 si la aplicacion aun no estaba instalada.
     */
    fun CheckFirstInstall(ctx: Context, contenidoDescargado: Boolean): Long {
        var lastTimeRun: Long = 0
        try {
            val store = ctx.getSharedPreferences("GR_InstallNoticias", 0)
            val installationTime = store.getLong("grinstallation_time", 0)
            val lastRunTime = store.getLong("grlast_run_time", 0)
            // Installation time 0 means no install record. The record is written only once content
            // has downloaded, so an earlier launch without content still counts as a first run and
            // returns 0.
            if (installationTime > 0) {
                //Ya esta instalada
                lastTimeRun = lastRunTime
            } else if (contenidoDescargado) {
                //Primera ejecucion, salvar datos en preferencias
                val editor = store.edit()
                editor.putString("grinstallation_username", "androidgreforma")
                editor.putLong("grinstallation_time", System.currentTimeMillis())
                editor.putLong("grlast_run_time", System.currentTimeMillis())
                // commit writes synchronously, so the values are stored before this method
                // returns.
                editor.commit()
            }
        } catch (ex: Exception) {
            // Any failure is logged and returns 0, the same as a first run.
            Log.e(TAG, "CheckFirstInstall() NullPointerException: " + ex.message)
        }
        return lastTimeRun
    }

    fun setLastTimeRun(ctx: Context) {
        val store = ctx.getSharedPreferences("GR_InstallNoticias", 0)
        val editor = store.edit()
        editor.putLong("grlast_run_time", System.currentTimeMillis())
        editor.commit()
    }

    fun resetLastTimeRun(ctx: Context) {
        val store = ctx.getSharedPreferences("GR_InstallNoticias", 0)
        val editor = store.edit()
        // Stores 0 so the next CheckFirstInstall returns 0 as last run time; the installation time
        // stays set.
        editor.putLong("grlast_run_time", 0L)
        editor.commit()
    }

    fun getIndexDay(): String {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
    }

    fun getIndexMonth(): String {
        // Calendar.MONTH is zero-based, so January gives "1".
        return (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()
    }

    fun getIndexYear(): String {
        return Calendar.getInstance().get(Calendar.YEAR).toString()
    }

    fun getSpanishDay(): String {
        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK always holds one of the seven days, so the empty-string branch is not
        // reached.
        return when (day) {
            Calendar.MONDAY -> "lunes"
            Calendar.TUESDAY -> "martes"
            Calendar.WEDNESDAY -> "miércoles"
            Calendar.THURSDAY -> "jueves"
            Calendar.FRIDAY -> "viernes"
            Calendar.SATURDAY -> "sábado"
            Calendar.SUNDAY -> "domingo"
            else -> ""
        }
    }

    @Suppress("SpellCheckingInspection")
    fun getSpanishMonth(): String {
        val cal = Calendar.getInstance()
        val month = cal[Calendar.MONTH]
        val year = cal[Calendar.YEAR]
        val day = cal[Calendar.DATE]
        var dateFormated = ""
        dateFormated = when (month) {
            Calendar.JANUARY -> " ENERO "
            Calendar.FEBRUARY -> " FEBRERO "
            Calendar.MARCH -> " MARZO "
            Calendar.APRIL -> " ABRIL "
            Calendar.MAY -> " MAYO "
            Calendar.JUNE -> " JUNIO "
            Calendar.JULY -> " JULIO "
            Calendar.AUGUST -> " AGOSTO "
            Calendar.SEPTEMBER -> " SEPTIEMBRE "
            Calendar.OCTOBER -> " OCTUBRE "
            Calendar.NOVEMBER -> " NOVIEMBRE "
            Calendar.DECEMBER -> " DICIEMBRE "
            else -> ""
        }
        // The month strings carry their own spaces: day 5 in March gives "5 MARZO " followed by
        // the year.
        return day.toString() + dateFormated + year
    }

    /**
     * @param sec La duracion de la grabacion o reproduccion en segundos.
     * @return Formato de cadena de tiempo: 00:00:00
     */
    fun durationInSecondsToString(sec: Int): String {
        // 3725 s gives 1 h, 2 min, 5 s, formatted "1:02:05". Hours are neither padded nor capped
        // at 24.
        val hrs = sec / 3600
        val min = sec / 60 - hrs * 60
        val secs = sec - hrs * 3600 - min * 60
        return String.format("%d:%02d:%02d", hrs, min, secs)
    }

    /**
     * Convierte un tiempo en milisegundos a una fecha con el formato especificado
     * @param milliSeconds Tiempo en milisegundos
     * @param dateFormat Formato de fecha a usar
     * @return Cadena de fecha formateada correctamente
     */
    fun getMilliSeconds2Date(milliSeconds: Long, dateFormat: String?): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = if (Utilities.isNullorEmpty(dateFormat))
            // A null or empty format falls back to the full date style in LOCALE_MX.
            DateFormat.getDateInstance(DateFormat.FULL, Utilities.LOCALE_MX) else
            SimpleDateFormat(dateFormat, Utilities.LOCALE_MX)
        // Always formatted in Mexico City time, whatever the device time zone.
        formatter.timeZone = TimeZone.getTimeZone("America/Mexico_City")
        return formatter.format(Date(milliSeconds))
    }

    /**
     * Metodo que regresa la direccion IP actual
     *
     * @return ipAddress String that represents the
     * current IPv4 address of the device
     */
    @JvmStatic
    fun getIP(): String {
        var ipAddress = ""
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    // Each match overwrites the last, so the result is the last non-loopback IPv4
                    // address across all interfaces, or "" if there is none.
                    if (!addr.isLoopbackAddress) {
                        if (addr is Inet4Address) {
                            ipAddress = if (addr.hostAddress != null) addr.hostAddress.uppercase(Utilities.LOCALE_MX) else ""
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "getIP() Ex getting IPv4 value " + ex.message)
        }
        return ipAddress
    }

    fun getiPs(type: Int): String {
        val ipAddress = StringBuilder()
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                if (type == 0) {
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            if (addr is Inet4Address) {
                                val hostAddress: String? = addr.hostAddress
                                ipAddress.append(hostAddress?.uppercase(Utilities.LOCALE_MX))
                                ipAddress.append("|")
                            }
                        }
                    }
                } else {
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            if (addr is Inet6Address) {
                                val hostAddress: String? = addr.hostAddress
                                ipAddress.append(hostAddress?.uppercase(Utilities.LOCALE_MX))
                                ipAddress.append("|")
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "getiPs() " + ex.message)
        }
        return ipAddress.toString()
    }

    @JvmStatic
    fun KillApp() {
        // En BlackBerry se termina el proceso directamente en lugar de usar System.exit
        if (!Build.BRAND.contains("BlackBerry")) {
            System.runFinalization()
            exitProcess(0)
        } else {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    @JvmStatic
    fun getMacAddress(ctx: Context?): String {
        val macAddress = if (ctx != null) {
            val manager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            manager.connectionInfo.macAddress
        } else {
            null
        }
        // Returns "" when ctx is null or the Wi-Fi info has no address.
        return macAddress ?: ""
    }

    /**
     * Convierte de fecha en String a milliseconds en Long
     * @param fecha cadena con la fecha
     * @return Long con el tiempo en milliseconds
     */
    @JvmStatic
    fun fechaStringToMilis(fecha: String): Long {
        // Parsed in the device default time zone and locale. Text that does not match gives 0.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        var date: Date? = null
        try {
            date = dateFormat.parse(fecha)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date?.time ?: 0
    }
}
