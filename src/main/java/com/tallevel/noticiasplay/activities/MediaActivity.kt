package com.tallevel.noticiasplay.activities

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.BaseMediaActivity
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.grdroid.media.NewspaperVideoPlayer
import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import org.json.JSONObject

/**
 * The app's video player: configs, ad tags, sharing and Cxense hits of the news app.
 */
class MediaActivity : NewspaperVideoPlayer() {

    override val mediaConfigs: MediaConfigs
        get() = Utils.getMediaConfigs(this)

    override val enableCustomUi: Boolean
        get() = "1" == Utils.getDataManager(this).getConfig(Config.YOUTUBE_PLAYER_IFRAME_ENABLE_CUSTOM_UI)

    override val origin: String
        get() = Utils.getWebSite(this)

    override val vpaidMode: String
        get() = Utils.getDataManager(this).getConfig(Config.VPAID_MODE) ?: super.vpaidMode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (configs?.shareEnabled != true) {
            for (id in intArrayOf(R.id.btn_share_facebook, R.id.btn_share_x, R.id.btn_share_email, R.id.btn_share_whatsapp, R.id.btn_share_all)) {
                findViewById<View>(id).visibility = View.GONE
            }
        }
        loadVideo()
    }

    /** The embedded player starts its video (and ads) without a tap. */
    override fun onWebViewReady(webView: WebView) {
        webView.settings.mediaPlaybackRequiresUserGesture = false
    }

    override fun sendGRCxenseHit(video: Video) {
        if (Utilities.isNullorEmpty(video.urlCanonica)) return
        val dm = Utils.getDataManager(this)
        GRCxense.sendCXenseHit(
            dm.getConfig(Config.CX_USERNAME),
            "api&user&CXENSE_API_KEY",
            dm.getConfig(Config.CX_SITEGROUP_ID),
            video.urlCanonica,
            Utilities.getReffpUser(this),
            getString(R.string.idgrupo)
        )
    }

    /**
     * tipo is the share way (BaseMediaActivity's FACEBOOK ... SHARE, the order of grshare's
     * buttons); the video is shared as content type "video".
     */
    override fun share(tipo: Int, video: Video?, mc: MediaConfigs?) {
        if (video == null) return
        val content = Bundle()
        content.putInt("SHARE_TYPE", SHARE_TYPE_VIDEO)
        content.putString("SHARE_TITLE", video.titulo)
        content.putString("SHARE_RESUME", video.resumen)
        content.putString("SHARE_CONTENT", mc?.shareText)
        content.putString("SHARE_URL", video.urlCompartir ?: "")
        content.putString("SHARE_TIPOWSS", video.tipowss)
        content.putString("SHARE_GRID", mc?.grid)
        content.putString("SHARE_USER", mc?.nombreCuenta)
        content.putString("SHARE_APP", mc?.appName)
        content.putString("SHARE_APPURL", mc?.urlWebsite)
        content.putString("SHARE_APPDOWN", mc?.urlAppDownload)
        content.putString("SHARE_URLMARCA", mc?.urlConcentradora)
        // A note's video gets its page from the share service.
        Share.getInstance(Utils.getShareConfigs(this), Utils.getShareKeys(this)).loadAndShareBy(this, content, tipo)
    }

    /**
     * The ad tag of the video from the ad tag service ({"adtag": url}); "" without one.
     */
    override suspend fun getAdTagUrl(idVideo: Int, section: String): String {
        val ws = Utils.getDataManager(this).getConfig(Config.AD_TAG_URL_WS)
        if (Utilities.isNullorEmpty(ws)) return ""
        val url = Uri.parse(ws).buildUpon()
            .appendQueryParameter("idVideo", idVideo.toString())
            .appendQueryParameter("seccion", section)
            .build().toString()
        val json = JsonDownloader().sync(url)["jsonResponse"] as? JSONObject
        Log.d(TAG, "getAdTagUrl: $json")
        return json?.optString(Config.AD_TAG) ?: ""
    }

    companion object {
        private const val TAG = "MediaActivity"
        private const val SHARE_TYPE_VIDEO = 3

        /**
         * Opens mv in this player (or outside, per BaseMediaActivity.startMediaActivity); section
         * names the ads' section. recommendationId is not used by the player.
         */
        @JvmStatic
        fun openVideo(ctx: Context?, mv: MediaVideo, section: String? = null, recommendationId: String? = null) {
            if (section == null) {
                BaseMediaActivity.startMediaActivity(ctx, MediaActivity::class.java, Video(mv))
            } else {
                BaseMediaActivity.startMediaActivity(ctx, MediaActivity::class.java, Video(mv), section)
            }
        }
    }
}
