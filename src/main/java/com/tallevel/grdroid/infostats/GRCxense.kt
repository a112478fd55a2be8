/*
 * Wraps the Cxense SDK singleton for three jobs: reporting a page view together with a click
 * track, fetching the user's segment ids, and loading widget recommendations for a listener. Page
 * views and segment requests both install a credentials provider on the shared SDK configuration
 * before calling it. The last caller's username and key therefore stay in place for every later
 * SDK call. Both also identify the user with the external id type "ref", so the id sent with a
 * page view is the one used to look up segments. Segments are kept in private shared preferences:
 * saveCXenseSegments writes them and retrieveCXenseSegments reads them back as one string. Errors
 * are logged and swallowed rather than thrown.
 */
package com.tallevel.grdroid.infostats

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cxense.cxensesdk.CredentialsProvider
import com.cxense.cxensesdk.CxenseSdk
import com.cxense.cxensesdk.LoadCallback
import com.cxense.cxensesdk.model.PageViewEvent
import com.cxense.cxensesdk.model.UserIdentity
import com.cxense.cxensesdk.model.WidgetContext
import com.cxense.cxensesdk.model.WidgetItem
import com.tallevel.grdroid.cxense.CxWidget
import com.tallevel.grdroid.cxense.CxWidgetContainer
import com.tallevel.grdroid.cxense.CxWidgetItem
import com.tallevel.grdroid.utilerias.Utilities

object GRCxense {
    private const val TAG = "GRCXense"

    /**
     * Receives widget results with the caller's tag unchanged: a list, possibly empty, on success,
     * or null on failure.
     */
    interface WidgetListener {
        fun onWidgetResponse(lstWidgets: List<CxWidget?>?, tag: Any?)
    }

    //sendCXenseHit: AddPageViews a la nube Cxsense
    @JvmStatic
    fun sendCXenseHit(cxUsername: String, cxApiKey: String, cxSiteGroupId: String, url: String?, refFpUser: String?, refFpApp: String?) {
        try {
            Log.d(TAG, "[Cxense] sendCXenseHit() CX_USERNAME:" + cxUsername)
            Log.d(TAG, "[Cxense] sendCXenseHit() urlc:" + url + "|reffpuser:" + refFpUser + "|reffpapp:" + refFpApp + "|CX_SITE:" + cxSiteGroupId)

            // Without a page url or an app reference nothing is sent and the SDK configuration is
            // left untouched; refFpUser alone may be empty.
            if (Utilities.isNullorEmpty(url) || Utilities.isNullorEmpty(refFpApp)) {
                return
            }

            val configuration = CxenseSdk.getInstance().configuration
            // This provider replaces the one on the shared configuration and stays set after the
            // call returns, even when the check below rejects it.
            configuration.credentialsProvider = object : CredentialsProvider {
                override fun getUsername(): String {
                    return cxUsername
                }

                override fun getApiKey(): String {
                    return cxApiKey
                }
            }

            // Reads the credentials back through the provider, so an empty username or key stops
            // the hit here instead of being passed to the SDK.
            if (Utilities.isNullorEmpty(configuration.credentialsProvider.apiKey) ||
                    Utilities.isNullorEmpty(configuration.credentialsProvider.username)) {
                Log.e(TAG, "• [Cxense] sendCXenseHit() No se han proporcionado credenciales, autenticación incorrecta.")
                return
            }

            val mEvent = PageViewEvent.Builder(cxSiteGroupId)

            //Aviso de la página vista por última vez.
            Log.i(TAG, "[Cxense] sendCXenseHit() \"sendPageViewEvent\" url: " + url + " ,ref-fpuser: " + refFpUser + " ,ref-fpapp: " + refFpApp + " , CX_SITE: " + cxSiteGroupId)
            // Register an event that the user visited a page
            mEvent.setLocation(url!!)
                    .setEventId("sendPageViewEvent")
                    .addCustomParameter("ref-fpapp", refFpApp!!) //Parámetro Personalizado identificador de FP_APP
            // The user id is optional; when present it is attached under the "ref" type that
            // getSegments also queries with.
            if (!Utilities.isNullorEmpty(refFpUser)) //Id de usuario identificado con usuario de CXense
            {
                mEvent.addExternalUserId("ref", refFpUser!!)
            }

            // The event is handed to the SDK, and the same page url is then reported as a click;
            // trackClick accepts it because url was checked non-empty above.
            CxenseSdk.getInstance().pushEvents(mEvent.build())

            trackClick(url)
        } catch (ex: Exception) {
            Log.e(TAG, "[Cxense] sendCXenseHit() " + ex.message)
        }

    }

    //getSegments: Solicita a Cxense los segmentos del usuario indicado
    fun getSegments(ctx: Context, id: String, siteGroupId: String, cxUsername: String, cxApiKey: String) {
        // The request is posted to the main looper, so it runs after this method returns, and any
        // exception is caught inside the runnable instead of reaching the caller.
        val main = Handler(Looper.getMainLooper())
        main.post(Runnable {
            try {
                val configuration = CxenseSdk.getInstance().configuration
                // Overwrites whatever provider an earlier sendCXenseHit or getSegments call left
                // on the shared configuration.
                configuration.credentialsProvider = SegmentsCredentialsProvider(cxUsername, cxApiKey)

                if (Utilities.isNullorEmpty(configuration.credentialsProvider.apiKey) ||
                        Utilities.isNullorEmpty(configuration.credentialsProvider.username)) {
                    Log.e(TAG, "• [Cxense] getSegments() No se han proporcionado credenciales, autenticación incorrecta.")
                    return@Runnable
                }

                val cxenseSdk = CxenseSdk.getInstance()
                Log.i(TAG, "• [Cxense] getSegments() cxenseSdk: " + cxenseSdk.userId)

                val userIdentities: MutableList<UserIdentity> = ArrayList()
                userIdentities.add(UserIdentity(id, "ref"))

                // Asks for one identity in one site group; the result goes to a
                // SegmentsLoadCallback built with ctx, not back to the caller.
                cxenseSdk.getUserSegmentIds(userIdentities, listOf(siteGroupId), SegmentsLoadCallback(ctx))
            } catch (ex: NullPointerException) {
                Log.e(TAG, "[Cxense] NullPointerException getSegments() " + ex.message)
            } catch (ex: Exception) {
                Log.e(TAG, "[Cxense] Exception getSegments() " + ex.message)
            }

        })
    }

    //saveCXenseSegments: Guarda segmentos obtenidos desde API's de CXense
    fun saveCXenseSegments(ctx: Context, segmentsCXense: List<String>?) {
        try {
            // A null list leaves any earlier stored segments in place, whereas an empty list
            // stores an empty set and so clears them.
            if (segmentsCXense == null) {
                Log.e(TAG, "[Cxense] saveCXenseSegments() No existen segmentos definidos.")
                return
            }

            Log.i(TAG, "[Cxense] saveCXenseSegments() Guarda " + segmentsCXense.size + " segmentos.")
            val prefs = ctx.getSharedPreferences("GRCXense", Context.MODE_PRIVATE)
            // Copying into a set drops duplicates and order, e.g. [a, b, a] is stored as {a, b};
            // apply writes to disk asynchronously.
            val segments = HashSet(segmentsCXense)
            prefs.edit().putStringSet("segments", segments).apply()
        } catch (ex: Exception) {
            Log.e(TAG, "[Cxense] saveCXenseSegments() Error: " + ex.message)
        }

    }

    //retrieveCXenseSegments: Retorna segmentos almacenados
    fun retrieveCXenseSegments(ctx: Context): String {
        var segmentsStr = ""
        val prefs = ctx.getSharedPreferences("GRCXense", Context.MODE_PRIVATE)
        // Uses the same preferences name and key as saveCXenseSegments; when nothing was saved the
        // result is an empty string.
        val segments = prefs.getStringSet("segments", null)

        if (segments != null) {
            // String.join needs API 26, so older versions build the text by hand: for {a, b} the
            // newer path gives "a, b" and the loop gives "a,b", in set iteration order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                segmentsStr = java.lang.String.join(", ", segments)
            } else {
                val sb = StringBuilder()
                for (s in segments) {
                    if (sb.isNotEmpty()) {
                        sb.append(",").append(s)
                    } else {
                        sb.append(s)
                    }
                }
                segmentsStr = sb.toString()
            }
        }

        Log.i(TAG, "[Cxense] retrieveCXenseSegments() obtiene segmentos almacenados: $segmentsStr.")
        return segmentsStr
    }

    // region widget

    /**
     * Obtiene recomendaciones a la nube Cxsense
     * @param context
     * @param widgetId Identificador generado por la nube cxense
     * @param canonicalUrl Url canónica del artículo que se desea consultar
     * @param wListener Listener para el resultado de las recomendaciónes
     */
    @JvmStatic
    fun getWidget(context: Context, widgetId: String?, canonicalUrl: String?, wListener: WidgetListener?, tag: Any?) {
        // An empty widget id returns before any SDK call, and the listener is not called at all in
        // that case.
        if (Utilities.isNullorEmpty(widgetId)) {
            Log.e(TAG, "[Cxense] getWidget() widgetId null or empty.")
            return
        }
        val widgetContext = WidgetContext.Builder(canonicalUrl).build()

        CxenseSdk.getInstance().loadWidgetRecommendations(widgetId!!, widgetContext, object : LoadCallback<List<WidgetItem?>?> {
            override fun onSuccess(widgetItems: List<WidgetItem?>?) {
                Log.i(TAG, "[Cxense] loadWidgetRecommendations onSuccess() items: " + widgetItems?.size + " ")
                val lstWidgets: MutableList<CxWidgetItem?> = ArrayList()
                // A null item list gives the listener an empty list, which differs from the null
                // that onError sends.
                widgetItems?.let {
                    for (item in it)
                        lstWidgets.add(CxWidgetItem(context, item!!))
                }

                if (wListener != null) {
                    Log.i(TAG, "[Cxense] loadWidgetRecommendations onSuccess() wListener != null ")
                    wListener.onWidgetResponse(lstWidgets, tag)
                } else {
                    Log.i(TAG, "[Cxense] loadWidgetRecommendations onSuccess() wListener == null ")
                }
            }

            // Failures reach the listener as a null list with the same tag, so it can tell an
            // error apart from an empty result.
            override fun onError(throwable: Throwable) {
                wListener?.onWidgetResponse(null, tag)
                Log.e(TAG, "[Cxense] loadWidgetRecommendations onError() " + throwable.message)
            }
        })
    }

    /**
     * Takes the id and url from the container and sends a null tag.
     */
    @JvmStatic
    fun getWidget(context: Context, cxContainer: CxWidgetContainer, wListener: WidgetListener?) {
        getWidget(context, cxContainer.widgetId, cxContainer.cannonicalUrl, wListener, null)
    }

    /**
     * Same as the tagged form with a null tag, for callers whose url is never null.
     */
    fun getWidget(context: Context, widgetId: String?, cannonicalUrl: String, wListener: WidgetListener?) {
        getWidget(context, widgetId, cannonicalUrl, wListener, null)
    }

    /**
     * Called only after a page view has been pushed; an empty url is logged as a warning and no
     * click is sent.
     */
    private fun trackClick(clickUrl: String?) {
        if (Utilities.isNullorEmpty(clickUrl)) {
            Log.w(TAG, "[Cxense] trackClick() not defined!")
            return
        }

        CxenseSdk.getInstance().trackClick(clickUrl!!, TrackClickCallback(clickUrl))
    }
}
