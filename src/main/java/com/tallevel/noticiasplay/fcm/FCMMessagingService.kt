/*
 * Receives Firebase Cloud Messaging pushes, filters them by the stored audience setting and the
 * user type, and turns each accepted payload into a system notification. Data flows from
 * onMessageReceived through the topic or normal routing, then to showNotification or
 * launchPlaybackService. Each of these builds a NotificationCompat builder, attaches a
 * PendingIntent and posts it under an id taken from the payload. showNotification first copies the
 * payload into the class fields; getExtras and setNoImage then read those fields, so they are
 * valid only after that copy. onNewToken runs separately and stores and registers each new
 * registration token.
 */
package com.tallevel.noticiasplay.fcm

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.activities.RadioActivity
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils

import kotlinx.coroutines.runBlocking
import kotlin.math.pow

@Suppress("NAME_SHADOWING")
class FCMMessagingService : FirebaseMessagingService() {

    /**
     * Payload values shared between methods: showNotification writes them all, getExtras packs
     * them into the tap intent, setNoImage reads msg and setSoundVibration reads snd. They keep
     * the values of the last message handled until the next one replaces them.
     */
    private var tpo: String? = null
    private var id: String? = null
    private var sec: String? = null
    private var not: String? = null
    private var msg: String? = null
    private var snd: String? = null
    private var img: String? = null
    private var rsm: String? = null
    private var itp: String? = null
    private var pdo: String? = null
    /**
     * Notification id and PendingIntent request-code base for the current message; a later message
     * with the same value replaces the shown notification.
     */
    private var msgId = 0
    private var enableMiCarpeta = false
    /**
     * Body text chosen in showNotification; getExtras forwards it under KEY_NOTIF_TEXT.
     */
    private var contentText: String? = null
    private var web: String? = null

    override fun onMessageReceived( message: RemoteMessage ) {
        Log.i( TAG, "onMessageReceived: ${ message.from } | data:${ message.data } ")
        // The audience filter runs before any routing, so a rejected message is dropped without a
        // notification or a playback launch.
        if( validatePNReception() ) {
            val from = message.from
            val data = message.data
            // Topic messages carry a sender starting with TOPICS; for example, "/topics/news" is
            // passed on as the topic "news".
            if (from!= null && from.startsWith(TOPICS )) {
                // message received from some topic.
                processTopicMessage( from.replace( TOPICS, "" ), data )
            } else {
                // normal downstream message.
                processNormalMessage( data )
            }
        }
    }

    /**
     * Called if InstanceID token is updated.
     */
    override fun onNewToken( token: String ) {
        Log.d( TAG, "onNewToken()" )
        // Empty tokens are ignored. Otherwise the token is saved to config first, so it is stored
        // even when device registration returns false.
        if( !Utilities.isNullorEmpty( token )) {
            Utils.getDataManager( this ).saveConfig( Config.PN_GCM_REG_TOKEN, token, true )
            // Alerts are sent only after configuraDispositivo reports success; on failure only a
            // warning is logged.
            if( PushNotification.configuraDispositivo( this, token ) ) {
                PushNotification.sendAlertsOnNotification( this )
            }
            else {
                Log.w(TAG, "No se pudo registrar dispositivo con token.")
            }
        }
    }

    private fun processTopicMessage(topic: String?= null, data: Map<String, String>) {
        // For topic messages the only gate is the breaking-news "should show" preference; the
        // topic name plays no part in the decision.
        if( Prefs.getBreakingNewsSettings( applicationContext ).getShouldShowNotification() ) {
            // procesar notificación
            showNotification( data )
        }
    }

    private fun processNormalMessage( data: Map<String, String> ) {
        // An empty data map produces nothing, not even the unknown-type warning.
        if( data.isNotEmpty() ) {
            val tpo = data[KEY_TPO]
            val itp = data[KEY_ITP]
            // Only three types pass: "bkn" must match exactly, while "mmd" and "apn" ignore case.
            // Type "son" is not accepted here, so poll notifications reach showNotification only
            // through topic messages.
            if (TPO_BKN == tpo || TPO_MMD.equals(tpo, ignoreCase = true) || TPO_APN.equals(tpo, ignoreCase = true) ) {
                // Example: tpo "MMD" with itp "4" goes to launchPlaybackService; tpo "mmd" with
                // itp "5", or any "bkn" or "apn", goes to showNotification.
                when {
                    // MINUTO MÚSICA
                    TPO_MMD.equals(tpo, ignoreCase = true) && ITP_AUDIO == itp ->
                        launchPlaybackService(data)
                    // NOTIFICACIÓNES CONVENCIONLES
                    else -> showNotification( data )
                }
            } else {
                Log.w( TAG, "Tipo de notificación desconocido." )
            }
        }
    }

    /**
     * Posts a music notification that opens RadioActivity. Only snd is written to a field, since
     * setSoundVibration reads it from there; the other payload values stay local.
     */
    private fun launchPlaybackService( data: Map<String, String>) {
        Log.i( TAG, "launchRadioReforma()")
        val id  = data[KEY_ID]
        val trk = data[KEY_TRK]
        val msg = data[KEY_MSG]
        val rsm = data[KEY_RSM]
        val img = data[KEY_IMG]
        snd = data[KEY_SND]
        // The play drawable is tinted with the accent color and painted onto a bitmap of its
        // intrinsic size, which becomes the large icon.
        val drawable = ContextCompat.getDrawable( applicationContext, R.drawable.ic_play )!!
        val bm = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.setTint(ContextCompat.getColor( this, R.color.colorAccent))
        drawable.draw(canvas)
        val intent = Intent(this, RadioActivity::class.java ).apply{
            this.putExtra( "expContentId", "radio" )
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK drops any
            // existing task so RadioActivity starts fresh.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // On API 31 and above a PendingIntent must declare its mutability, so IMMUTABLE is added
        // there. UPDATE_CURRENT makes a matching PendingIntent take the new extras.
        val pendingFlags =
            if( Build.VERSION.SDK_INT >= 31 ) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else PendingIntent.FLAG_UPDATE_CURRENT
        // The request code combines the id's integer with the MASK_ACTION_OPEN bit. For example,
        // id 12345 gives 12345 or 268435456 = 268447801.
        val pendingIntent = PendingIntent.getActivity(this,

            Utilities.coarseInt(id, 0) or MASK_ACTION_OPEN, intent, pendingFlags)

        val builder = NotificationCompat.Builder( this, CHANNEL_BN)
            .setContentTitle( msg)
            .setContentText( rsm)
            .setSmallIcon( R.mipmap.ic_notification )
            .setLargeIcon( bm )
            .setVisibility( NotificationCompat.VISIBILITY_PUBLIC )
            .setAutoCancel(true )
            .setContentIntent(pendingIntent)
        builder.setColor( ContextCompat.getColor( this, R.color.colorAccent ))
        // tiempoTranscurrido is called first and updates the stored timestamp even on Android 8.0
        // and above. There the channel controls sound and vibration, so the builder settings are
        // applied only below it.
        if( tiempoTranscurrido() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) setSoundVibration(builder)
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The notification id is the id's integer without the mask, so a later playback push
            // with the same id replaces this one.
            NotificationManagerCompat.from( this ).notify( Utilities.coarseInt(id, 0), builder.build())
        }
    }

    @Suppress("NAME_SHADOWING")
    private fun getExtras( maskAction: Int): Bundle {
        val extras = Bundle()
        extras.putBoolean( KEY_INTENT_PN, true )
        // The save flag is added only for an exact MASK_ACTION_SAVE; MASK_ACTION_SETTINGS also
        // sets that bit, but the comparison is on the whole value.
        if( maskAction == MASK_ACTION_SAVE ){
            extras.putBoolean( KEY_SAVE_ART, true )
        }
        extras.putBoolean( KEY_IS_WIDGET, true )
        val action = when {
            maskAction == MASK_ACTION_SETTINGS -> MainActivity.ACTION_PN_SETTINGS
            TPO_MMD.equals(tpo, ignoreCase = true) -> MainActivity.ACTION_MMD
            else -> MainActivity.ACTION_PN_ARTICLE
        }
        extras.putInt( KEY_ACTION, action )
        // sec becomes the section id only when isNumeric accepts it; otherwise, including null, 0
        // is stored, while the raw string still goes under KEY_SEC.
        val seccionId = if (Utilities.isNumeric(sec)) sec!!.toInt() else 0
        extras.putInt( KEY_SECCION_ID, seccionId )
        extras.putString( KEY_ID, id )
        extras.putString( KEY_SEC, sec )
        extras.putString( KEY_NOT, not )
        extras.putString( KEY_MSG, msg )
        extras.putString( KEY_SND, snd )
        extras.putString( KEY_IMG, img )
        extras.putString( KEY_RSM, rsm )
        extras.putString( KEY_ITP, itp )
        extras.putString( KEY_PDO, pdo )
        extras.putString( KEY_NOTIF_TEXT, contentText )
        // Article, music and poll types each store their own target. For "bkn" and "apn" the
        // article id comes from not and the type is fixed at 1. For "mmd" the id comes from pdo
        // and the type from itp, with the web link added only when itp is "5". For "son" the poll
        // id and type come from pdo and itp. Any other type adds nothing here.
        when {
            TPO_BKN == tpo || TPO_APN.equals(tpo, ignoreCase = true) -> {
                extras.putString( KEY_ID_ART, not )
                extras.putString( KEY_ID_SEC, sec )
                extras.putInt( KEY_TYPE_ART, 1 )
            }
            TPO_MMD.equals(tpo, ignoreCase = true) -> {
                extras.putString(KEY_ID_ART, pdo)
                extras.putString(KEY_ID_SEC, sec )
                extras.putInt(KEY_TYPE_ART, Utilities.coarseInt(itp, 0))
                if (ITP_WEB == itp) {
                    extras.putString(KEY_NOTIF_EXTERNAL_URL, web)
                }
            }
            TPO_SONDEO == tpo  -> {
                extras.putString(KEY_ID_SONDEO, pdo)
                extras.putInt(KEY_SONDEO, Utilities.coarseInt(itp, 0))
            }
        }
        return extras
    }

    private fun showNotification( data: Map<String, String> ) {
       // runBlocking lets the suspending Coil execute call run inside this non-suspending method
       // by blocking the calling thread until the image load ends.
       runBlocking {
           // True below API 31; only then are the custom header, icons and background of the
           // layouts kept.
           val isHonor = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
           tpo = data[KEY_TPO]
           id = data[KEY_ID]
           sec = data[KEY_SEC]
           not = data[KEY_NOT]
           msg = data[KEY_MSG]
           snd = data[KEY_SND]
           img = data[KEY_IMG]
           rsm = data[KEY_RSM]
           itp = data[KEY_ITP]
           pdo = data[KEY_PDO]
           web = data[KEY_WEB]
           // For polls the id comes from pdo; for "mmd" also from pdo; for all other types from
           // not. In each case id is the second argument, then 0 in its own call.
           msgId = if (TPO_SONDEO == tpo) {
               Utilities.coarseInt(pdo, Utilities.coarseInt(id, 0))
           } else {
               val idNotification = if (TPO_MMD.equals(tpo, ignoreCase = true)) pdo else not
               Utilities.coarseInt(idNotification, Utilities.coarseInt(id, 0)).also {
                   // enableMiCarpeta becomes true only when the chosen element id yields an
                   // integer greater than 0.
                   enableMiCarpeta = hasValidIdElement(idNotification)
               }
           }
           // With a summary, msg is the title and rsm the body; without one, the app name is the
           // title and msg the body. Example: msg "Sismo", rsm "" gives title app name, text
           // "Sismo".
           val title = if (Utilities.isNullorEmpty(rsm)) resources.getString(R.string.app_name_gr) else msg
           contentText = if (Utilities.isNullorEmpty(rsm)) msg else rsm

           val channelId = if (TPO_APN.equals(tpo, ignoreCase = true)) CHANNEL_CUSTOM else CHANNEL_BN

           val notificationLayoutExpanded = RemoteViews(
               packageName,
               R.layout.view_expanded_notification
           )

           notificationLayoutExpanded.setImageViewResource(R.id.small_icon, R.mipmap.ic_notification)
           notificationLayoutExpanded.setImageViewResource(R.id.dot, R.drawable.default_dot)
           notificationLayoutExpanded.setImageViewResource(R.id.expand_less, R.drawable.ic_expand_less)

           notificationLayoutExpanded.setTextViewText(R.id.title_plaza, resources.getString(R.string.app_name_gr))
           notificationLayoutExpanded.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this@FCMMessagingService, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME))
           notificationLayoutExpanded.setTextViewText(R.id.content_title, title)

           // With no msg, the title and normal text views are hidden and the short text view shows
           // contentText instead.
           if( Utilities.isNullorEmpty( msg )){
               notificationLayoutExpanded.setViewVisibility( R.id.content_text, View.GONE )
               notificationLayoutExpanded.setTextViewText(R.id.content_text_short_exp, contentText )
               notificationLayoutExpanded.setViewVisibility( R.id.content_title, View.GONE )
               notificationLayoutExpanded.setViewVisibility( R.id.content_text_short_exp, View.VISIBLE)
           }else{
               notificationLayoutExpanded.setViewVisibility(R.id.content_title, View.VISIBLE)
               notificationLayoutExpanded.setTextViewText(R.id.content_text, contentText )
               notificationLayoutExpanded.setViewVisibility( R.id.content_text_short_exp, View.GONE )
               notificationLayoutExpanded.setViewVisibility( R.id.content_text, View.VISIBLE )
           }

           val notificationLayout = RemoteViews(
               packageName,
               R.layout.view_collapsed_notification
           )
           notificationLayout.setImageViewResource(R.id.small_icon, R.mipmap.ic_notification)
           notificationLayout.setImageViewResource(R.id.dot, R.drawable.default_dot)
           notificationLayout.setImageViewResource(R.id.expand_more, R.drawable.ic_expand_more)

           notificationLayout.setTextViewText(R.id.title_plaza, resources.getString(R.string.app_name_gr))
           notificationLayout.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this@FCMMessagingService, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME))
           notificationLayout.setTextViewText(R.id.content_title, title)

           // Same choice as for the expanded layout, using the collapsed layout's short text view.
           if( Utilities.isNullorEmpty( this@FCMMessagingService.msg )){
               notificationLayout.setViewVisibility( R.id.content_text, View.GONE )
               notificationLayout.setTextViewText(R.id.content_text_short_col, contentText )
               notificationLayout.setViewVisibility( R.id.content_title, View.GONE )
               notificationLayout.setViewVisibility( R.id.content_text_short_col, View.VISIBLE)
            }else{
               notificationLayout.setViewVisibility(R.id.content_title, View.VISIBLE)
               notificationLayout.setTextViewText(R.id.content_text, contentText )
               notificationLayout.setViewVisibility( R.id.content_text_short_col, View.GONE )
               notificationLayout.setViewVisibility( R.id.content_text, View.VISIBLE )
            }
           // The small icon is tinted through the ImageView's setColorFilter, called by name
           // through RemoteViews.
           notificationLayoutExpanded.setInt(R.id.small_icon, "setColorFilter", ContextCompat.getColor( this@FCMMessagingService, R.color.colorPrimary ))
           notificationLayout.setInt(R.id.small_icon, "setColorFilter", ContextCompat.getColor( this@FCMMessagingService, R.color.colorPrimary ))

           val intent = Intent(this@FCMMessagingService, MainActivity::class.java )
           intent.putExtras(getExtras( MASK_ACTION_OPEN ))
           intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

           val pendingFlags =
               if( Build.VERSION.SDK_INT >= 31 ) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
               else PendingIntent.FLAG_UPDATE_CURRENT

           // The request code is msgId with the MASK_ACTION_OPEN bit set, so each message id gets
           // its own PendingIntent extras under UPDATE_CURRENT.
           val pendingIntent = PendingIntent.getActivity( this@FCMMessagingService,
               msgId or MASK_ACTION_OPEN, intent, pendingFlags)
           try{
               val imageLoader = Coil.imageLoader(this@FCMMessagingService)
               // Hardware bitmaps are turned off so the result is a software bitmap that can be
               // copied and converted. A null or failed img leads to the no-image branch.
               val request = ImageRequest.Builder(this@FCMMessagingService).data(img).allowHardware(false).build()
               val result = imageLoader.execute(request)
               val bitmap = if(result is SuccessResult) result.drawable.toBitmap() else null
               if( bitmap != null ){

                   notificationLayout.setViewVisibility(R.id.small_image, View.VISIBLE)

                   notificationLayoutExpanded.setViewVisibility(R.id.small_image, View.VISIBLE)
                   notificationLayoutExpanded.setViewVisibility(R.id.notification_img, View.VISIBLE)
                   notificationLayoutExpanded.setImageViewBitmap(R.id.notification_img, bitmap)
                   // convert small icon
                   val smallIcon   = bitmap.copy(bitmap.config, true )
                   val smallBitmap = Utils.getCircleBitmap(smallIcon)
                   notificationLayout.setImageViewBitmap(R.id.small_image, smallBitmap )
                   notificationLayoutExpanded.setImageViewBitmap(R.id.small_image, smallBitmap )
                   // When only the short text shows and an image exists, the right padding is 60
                   // dp, against 0 in setNoImage.
                   if( Utilities.isNullorEmpty(this@FCMMessagingService.msg) ) {
                       notificationLayout.setViewPadding(R.id.content_text_short_col, Utils.dpToPx(9.0, applicationContext), 0, Utils.dpToPx(60.0, applicationContext), 0)
                       notificationLayoutExpanded.setViewPadding(R.id.content_text_short_exp, Utils.dpToPx(9.0, applicationContext), 0, Utils.dpToPx(60.0, applicationContext), 0)
                   }
               } else {
                   setNoImage(notificationLayout, notificationLayoutExpanded)
               }
           }catch (e: Exception ) {
               setNoImage( notificationLayout, notificationLayoutExpanded )
               Log.e( TAG, "exception:" + e.message )
           }

           // From API 31 on, the custom header, image and background are hidden
           if( !isHonor ) {
               notificationLayoutExpanded.setViewVisibility(R.id.small_icon, View.GONE)
               notificationLayoutExpanded.setViewVisibility(R.id.title_plaza, View.GONE)
               notificationLayoutExpanded.setViewVisibility(R.id.timestamp, View.GONE)
               notificationLayoutExpanded.setViewVisibility(R.id.expand_less, View.GONE)
               notificationLayoutExpanded.setViewVisibility(R.id.dot, View.GONE)
               notificationLayoutExpanded.setViewVisibility(R.id.small_image, View.GONE)
               // setMaxLines is called by name on the TextView through RemoteViews and limits the
               // title to two lines.
               notificationLayoutExpanded.setInt(R.id.content_title, "setMaxLines", 2)
               notificationLayoutExpanded.setViewPadding(R.id.container, 0, 0, 0,0)
               notificationLayoutExpanded.setViewPadding(R.id.content_title, 0, 0, 0,0 )
               notificationLayoutExpanded.setViewPadding(R.id.content_text, 0, 0, 0,0 )
               notificationLayoutExpanded.setViewPadding(R.id.content_text_short_exp, 0, 0, 0,0 )
               notificationLayoutExpanded.setInt(R.id.container, "setBackgroundResource", R.color.transparent)
               notificationLayout.setViewVisibility(R.id.small_icon, View.GONE)
               notificationLayout.setViewVisibility(R.id.expand_more, View.GONE)
               notificationLayout.setViewPadding(R.id.container, 0, 0, 0,0)
               notificationLayout.setViewPadding(R.id.content_title, 0, 0, 0,0 )
               notificationLayout.setViewPadding(R.id.content_text, 0, 0, 0,0 )
               notificationLayout.setViewPadding(R.id.content_text_short_col, 0, 0, 0,0 )
               notificationLayout.setInt(R.id.container, "setBackgroundResource", R.color.transparent)
           }
           // The same collapsed layout serves as the normal, heads-up and legacy content view,
           // while the expanded layout is the big view.
           val mBuilder = NotificationCompat.Builder( this@FCMMessagingService, channelId)
               .setContentText( contentText )
               .setSmallIcon( R.mipmap.ic_notification )
               .setVisibility(NotificationCompat.VISIBILITY_PUBLIC )
               .setAutoCancel(true )
               .setContentIntent( pendingIntent )
               .setCustomContentView(notificationLayout)
               .setCustomBigContentView(notificationLayoutExpanded)
               .setCustomHeadsUpContentView(notificationLayout)
               .setContent(notificationLayout)

           // The title is set only when non-empty; with no rsm it is the app name, so it is
           // skipped only when msg is also empty.
           if( !Utilities.isNullorEmpty(title) ) mBuilder.setContentTitle( title )
           mBuilder.setColor( ContextCompat.getColor( this@FCMMessagingService, R.color.colorAccent ))
           // Same one-second gate and pre-Android 8.0 rule as in launchPlaybackService.
           if( tiempoTranscurrido() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) setSoundVibration(mBuilder)
           if (ActivityCompat.checkSelfPermission(
                   this@FCMMessagingService,
                   Manifest.permission.POST_NOTIFICATIONS
               ) == PackageManager.PERMISSION_GRANTED
           ) {
               with( NotificationManagerCompat.from( this@FCMMessagingService )) {
                   // msgId is the notification id, so a newer message with the same id replaces
                   // the earlier notification instead of adding one.
                   notify( msgId, mBuilder.build())
               }
           }
       }
    }

    /**
     * Hides both thumbnail views and the large image; it reads the msg field, so it must run after
     * showNotification has assigned it.
     */
    private fun setNoImage(
        notificationLayout: RemoteViews,
        notificationLayoutExpanded: RemoteViews
    ) {
        if( Utilities.isNullorEmpty(this.msg) ) {
            // Only the short-text views get a 9 dp left padding here, with no right space since no
            // image is shown.
            notificationLayout.setViewPadding(R.id.content_text_short_col, Utils.dpToPx(9.0, applicationContext), 0, 0, 0)
            notificationLayoutExpanded.setViewPadding(R.id.content_text_short_exp, Utils.dpToPx(9.0, applicationContext), 0, 0, 0)
        }
        notificationLayout.setViewVisibility(R.id.small_image, View.GONE)
        notificationLayoutExpanded.setViewVisibility(R.id.small_image, View.GONE)
        notificationLayoutExpanded.setViewVisibility(R.id.notification_img, View.GONE)
    }


    /**
     * Limits sound and vibration to at most one per second. Example: last play at 10,000 ms, now
     * 11,500 ms, gives 1.5 s, which is more than 1, so it returns true and stores 11,500. At
     * 10,800 ms it returns false and keeps 10,000.
     */
    private fun tiempoTranscurrido(): Boolean {
        val oneSecondPassed = (System.currentTimeMillis() - Prefs.getPNPlaySound(applicationContext)) / 1000.0 > ONE_SECOND
        if( oneSecondPassed ) Prefs.setPNPlaySound(applicationContext, System.currentTimeMillis())
        return oneSecondPassed
    }

    @Suppress("DEPRECATION")
    private fun setSoundVibration( mBuilder: NotificationCompat.Builder) {
        // The custom sound is set only when snd contains "dnews"; otherwise no sound is set here.
        if( snd != null ) {
            if( snd!!.contains( "dnews" ))
                mBuilder.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.dnews ))
        }
        val vibrate = Utils.getDataManager(this).getConfig(Config.PN_VIBRATION)
        // A vibration config of 1 adds a pattern in which the first value is the delay before
        // vibrating and the second the vibration length: wait 500 ms, then vibrate 1000 ms.
        if (Utilities.coarseInt(vibrate, 0) == VIBRATE_PRED ) {
            mBuilder.setVibrate(longArrayOf(500, 1000))
        }
    }

    private fun hasValidIdElement( value: String?) : Boolean {
        // True only when the value yields an integer greater than 0.
        return Utilities.coarseInt(value, 0)> 0
    }


    /**
     * Decides whether this device should show pushes. The stored configuration string is read as
     * binary and compared with the three audience codes. Any other result, including conversion
     * errors, which binaryToDecimal turns into 0, lets the push through.
     */
    private fun validatePNReception(): Boolean {
        val userTypeDecimal = 0
        val userTypeRegistered = 1
        val userTypeSuscription = 2

        val configuration = Utils.getDataManager( this ).getConfig( Config.PN_CONFIGURATION )
        // Example: configuration "10" gives 2, so only userType 1 passes; "1" gives 1, so userType
        // 1 or 3 passes.
        val pnConfigurationDecimal: Int = binaryToDecimal(configuration)
        val userType = CierreApp.getCredentials( this ).userType
        return when( pnConfigurationDecimal ){
            userTypeDecimal -> { // Debe enviarse a TODOS los usuarios
                Log.d(TAG, "validatePNReception() All users | userType:$userType")
                true
            }
            userTypeRegistered  -> { // Debe enviarse a TODOS los usuarios registrados y suscriptores
                Log.d(TAG, "validatePNReception() Registered and subscribers | userType:$userType")
                userType == 1 || userType == 3
            }
            userTypeSuscription  -> { // Debe enviarse a usuarios suscritos.
                Log.d(TAG, "validatePNReception() Only subscribers | userType:$userType")
                userType == 1
            }
            else -> {
                Log.d(TAG, "validatePNReception() Error | userType:$userType")
                true
            }
        }
    }

    /**
     * Adds each digit times 2 raised to its position, counted from the right. Example: "101" is
     * reversed to "101" and gives 1 + 0 + 4 = 5. An empty string gives 0.
     */
    fun binaryToDecimal(binary: String): Int {
        return try {
            val binaryString = binary.reversed()
            var decimalEquivalent = 0
            // digitToInt throws on any character that is not a digit; the catch then returns 0,
            // which the caller treats as the send-to-all case.
            binaryString.toCharArray().map { it.digitToInt() }
                .forEachIndexed { index: Int, i: Int ->
                    decimalEquivalent += (i * 2.0.pow(index.toDouble())).toInt()
                }
            Log.d(TAG, "binaryToDecimal() binary:$binary => decimal:$decimalEquivalent")
            decimalEquivalent
        } catch (ex: Exception) {
            val decimalEquivalent = 0 // Error configuration: Sending notice to all user types.
            decimalEquivalent
        }
    }

    /**
     * Keys for the data payload and for the intent extras read by MainActivity, the message types,
     * and the bit masks that keep PendingIntent request codes for different actions apart.
     */
    companion object {
        const val TAG            = "FCMMessagingService"
        const val CHANNEL_BN     = "breaking_news"
        const val CHANNEL_CUSTOM = "custom_notifications"

        const val TOPICS = "/topics/"

        private const val KEY_ID = "id"
        private const val KEY_SEC = "sec"
        private const val KEY_NOT = "not"
        private const val KEY_MSG = "msg"
        private const val KEY_SND = "snd"
        private const val KEY_IMG = "img"
        private const val KEY_RSM = "rsm"
        private const val KEY_WEB = "web"
        private const val KEY_TPO = "tpo"
        private const val KEY_TRK = "trk"

        private const val TPO_BKN     = "bkn"   // Tipo de notificación = bkn (BreakingNews, artículo normal)
        private const val TPO_SONDEO  = "son"   // Tipo de notificación = son (BreakingNews, sondeo)
        private const val TPO_MMD     = "mmd"   // Tipo de notificación = mmd (Minuto de música)
        private const val TPO_APN     = "apn"   // Tipo de notificación especial = apn

        const val ITP_AUDIO           = "4"     // Música
        const val ITP_WEB             = "5"     // "externo"
        private const val KEY_ITP     = "itp"
        const val KEY_ID_ART          = "idArtlaunchPlaybackService"
        const val KEY_TYPE_ART        = "typeArt"
        const val KEY_ACTION          = "action"
        const val KEY_INTENT_PN       = "intentPn"
        const val KEY_SAVE_ART        = "saveArt"
        const val KEY_IS_WIDGET       = "isWidget"
        const val KEY_AUDIO           = "audio"
        const val KEY_SECCION_ID      = "seccionId"
        private const val KEY_PDO     = "pdo" // VALIDA ID DE LA ACCIÓN
        const val KEY_SONDEO          = "sondeo"
        const val KEY_ID_SONDEO       = "idSondeo"
        const val KEY_ID_SEC          = "idSec"
        const val KEY_NOTIF_TEXT      = "notifText"
        const val KEY_NOTIF_EXTERNAL_URL      = "notifExternalUrl"

        /**
         * These are high bits ORed into request codes; the settings mask is the open and save bits
         * together.
         */
        const val MASK_ACTION_OPEN     = 1 shl 28   // 268435456
        const val MASK_ACTION_SAVE     = 1 shl 29   // 536870912
        const val MASK_ACTION_SETTINGS = 3 shl 28   // 805306368

        private const val SOUND_NO    = 0
        private const val SOUND_PRED  = 1
        private const val VIBRATE_NO   = 0
        private const val VIBRATE_PRED = 1
        /**
         * Threshold in seconds for tiempoTranscurrido, compared against elapsed milliseconds
         * divided by 1000.
         */
        const val ONE_SECOND = 1
    }
}
