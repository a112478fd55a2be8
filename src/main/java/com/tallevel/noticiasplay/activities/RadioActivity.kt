/*
 * Plays either a single audio described by the launching intent's extras or a radio feed whose
 * JSON address comes from stored config, and keeps the title and status labels in step with
 * playback. onCreate copies the intent extras into hashMapAudio and hooks the controls fragment to
 * mPlaybackListener. onContentStatusUpdated then builds a RadioTask whose callback loads the
 * chosen Audio into the fragment. RadioTask works on an IO coroutine: it builds the web Audio,
 * prunes a cache folder down to the file named after the stream URL's md5, downloads when that
 * file is absent, and reports back on the main thread. onDestroy cancels the task's job.
 */
package com.tallevel.noticiasplay.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import coil.load

import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.media.PlaybackControlsFragment
import com.tallevel.grdroid.media.PlaybackData
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.DownloadAudio
import com.tallevel.noticiasplay.utilities.Utils

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RadioActivity : ParentActivity() {

    companion object {
        const val TAG = "RadioActivity"
        const val KEY_TITLE_TEXT = "titleText"
        const val KEY_MAIN_TEXT = "mainText"
        /**
         * Suffix added to the md5 of a stream URL to name its cached file, so one URL always maps
         * to one file name.
         */
        const val MP3: String = ".mp3"
        const val KEY_STREAM_URL = "streamUrl"
    }

    private var imagenUrl: String? = null
    private var streamUrl: String? = null
    private var mRadioTask: RadioTask? = null

    /**
     * Holds only the extras that were present, so an intent without them leaves it empty, and an
     * empty map selects the radio-feed path in onContentStatusUpdated.
     */
    var hashMapAudio: HashMap<String, String> = hashMapOf()
    private var titleText: String? = null
    private var mainText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radio)

        if (intent != null) {
            titleText = intent.getStringExtra(KEY_TITLE_TEXT)
            mainText = intent.getStringExtra(KEY_MAIN_TEXT)
            imagenUrl = intent.getStringExtra("imagenUrl")
            streamUrl = intent.getStringExtra(KEY_STREAM_URL)
            // Each value is stored under the same key RadioTask.start reads back, so the keys here
            // and there must stay identical.
            titleText?.let {titleText -> hashMapAudio[KEY_TITLE_TEXT] = titleText }
            mainText?.let {mainText -> hashMapAudio[KEY_MAIN_TEXT] = mainText }
            imagenUrl?.let {imagenUrl -> hashMapAudio["imagenUrl"] = imagenUrl }
            streamUrl?.let {streamUrl -> hashMapAudio[KEY_STREAM_URL] = streamUrl }
            Log.d(TAG,"onCreate() titleText:${titleText} | mainText:${mainText} | imagenUrl:${imagenUrl} | streamUrl:${streamUrl} ")
        }

        val controlsFragment =
            supportFragmentManager.findFragmentById(R.id.frame_playback_controls) as PlaybackControlsFragment?
        if (controlsFragment != null) {
            // From here on every state report from the fragment rewrites the status label and
            // titles.
            controlsFragment.setPlaybackListener(mPlaybackListener)
        }

        val imgBkgRadio = findViewById<ImageView>(R.id.img_bkg_radio)
        // The background is a fixed drawable, not imagenUrl.
        imgBkgRadio.load(R.drawable.bkg_radio_reforma)
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(1).moduleExperience(mExpContentId, mExpOpenByDef)
    }

    override fun onDestroy() {
        // Cancelling stops the IO work at its next suspension point, such as the switch to the
        // main thread, so the callback that touches views is not delivered after destruction.
        mRadioTask?.mJob?.cancel()
        super.onDestroy()
    }

    override fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {
        if (!hashMapAudio.isNullOrEmpty()){
            // Needs a stream URL whenever the map is non-empty, since the !! throws otherwise;
            // unlike the radio branch this one runs whatever statusOpen is and even when a task
            // already exists.
            mRadioTask = RadioTask(this, streamUrl!!) { audio ->
                val controlsFragment =
                    supportFragmentManager.findFragmentById(R.id.frame_playback_controls) as PlaybackControlsFragment?
                if (audio != null && controlsFragment != null) {
                    controlsFragment.load(audio, true)
                    val titleTextView =
                        findViewById<TextView>(R.id.txt_radio_title)
                    // The title comes from the intent extras, not from the Audio the task
                    // returned.
                    titleTextView.text = titleText
                } else {
                    // Reached when the task found neither a feed nor a cached file, or when the
                    // controls fragment is absent.
                    val messageError = "Verifique su conexión a internet"
                    Utilities.showCustomToast(
                        messageError,
                        Toast.LENGTH_LONG,
                        1, this
                    )
                }
            }
            mRadioTask!!.start(hashMapAudio)
        }else{
            val dataBaseManager = Utils.getDataManager(this)
            val url = dataBaseManager.getConfig(Config.URL_RADIO_REFORMA)

            // Starts the radio only when content is open, a feed URL is configured and no task
            // exists yet, so repeated status updates do not fetch twice.
            if (statusOpen && !Utilities.isNullorEmpty(url) && mRadioTask == null) {
                mRadioTask = RadioTask(this, url!!) { audio ->
                    val controlsFragment =
                        supportFragmentManager.findFragmentById(R.id.frame_playback_controls) as PlaybackControlsFragment?
                    if (audio != null && controlsFragment != null) {
                        controlsFragment.load(audio, true)
                        val titleTextView =
                            findViewById<TextView>(R.id.txt_radio_title)
                        val title = audio.title
                        titleTextView.text = title
                        // The stats event is sent only after a radio audio was loaded.
                        Utils.sendInfostats(
                            this, "47",
                            "DesarrolloMovil_403", null
                        )
                    } else {
                        val messageError = "Verifique su conexión a internet"
                        Utilities.showCustomToast(
                            messageError,
                            Toast.LENGTH_LONG,
                            1, this
                        )
                    }
                }
                mRadioTask!!.start()
            }
        }
    }

    private val mPlaybackListener = object : PlaybackControlsFragment.PlaybackListener {
        override fun onStatusNotified(data: PlaybackData?) {
            val radioEscuchando =
                findViewById<TextView>(R.id.txt_radio_escuchando)
            // data is dereferenced with !!, so a null report throws; any state other than playing
            // shows the idle label.
            radioEscuchando.text =
                if (data!!.state == PlaybackStateCompat.STATE_PLAYING) "ESTÁS ESCUCHANDO" else "ESCUCHAR"

            val audio = data.currentAudio
            if (audio != null) {
                // A pipe in the title becomes a line break, so "Noticias|Hoy" is shown on two
                // lines.
                if (audio.title != null && audio.title!!.contains("|")) {
                    val radio_title =
                        findViewById<TextView>(R.id.txt_radio_title)
                    radio_title.text = audio.title!!.replace("|", "\n")
                } else {
                    val radio_title =
                        findViewById<TextView>(R.id.txt_radio_title)
                    radio_title.text = audio.title
                }

                val radio_main_title =
                    findViewById<TextView>(R.id.txt_radio_main_title)
                radio_main_title.text = audio.text
            }
        }
    }

    /**
     * Single-use worker: build it with the feed URL and callback, then call start once; its job is
     * kept in mJob for cancellation.
     */
    class RadioTask(context: Context, urlRadioReforma: String, radioTaskListener: RadioTaskListener?) {
        /**
         * Every cached mp3 lives in this one folder, and files not matching the current stream are
         * removed from it.
         */
        val mRadioFilePath = AppStorage.getExternalStoragePath(context) + "radio/"
        val dbm = Utils.getDataManager(context)
        /**
         * Checked once at construction; without the permission no download happens and only an
         * existing cached file can be returned.
         */
        val hasStoragePermission =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

        fun interface RadioTaskListener {
            fun onTaskFinished(a: Audio?)
        }

        val mUrlRadioReforma: String
        val mRadioTaskListener: RadioTaskListener?
        var mJob: Job? = null

        /**
         * With a non-empty map the audio is built from it; otherwise the feed JSON at
         * mUrlRadioReforma is fetched. Either way, wsAudioUrl drives cache pruning and download.
         */
        fun start(hashMapAudio: HashMap<String, String>? = null) {
            var dbAudioName: String? = null
            var newAudioAvailable = false
            var audioDisk: Audio? = null
            var audioWeb: Audio? = null
            var wsAudioUrl: String? = null
            mJob = CoroutineScope(Dispatchers.IO).launch {
                if (!hashMapAudio.isNullOrEmpty()){
                    Log.d(TAG,"RadioTask.start() Es Articulo Audio")
                    val titleText = hashMapAudio[RadioActivity.KEY_TITLE_TEXT]
                    val mainText = hashMapAudio[RadioActivity.KEY_MAIN_TEXT]
                    val streamUrl = hashMapAudio[RadioActivity.KEY_STREAM_URL]
                    Log.d(TAG,"RadioTask.start() Es Audio: title:${titleText} | mainText:${mainText} | audioUrl:${streamUrl} ")
                    audioWeb = Audio("0", titleText, mainText, streamUrl, null)
                    wsAudioUrl = streamUrl
                }else{
                    Log.d(TAG,"RadioTask.start() Es Radio REFORMA")
                    // A blocking network call, acceptable because the coroutine runs on
                    // Dispatchers.IO; a null response leaves audioWeb and wsAudioUrl null.
                    val jResponse =
                        JsonDownloader().sync(mUrlRadioReforma).get("jsonResponse") as JSONObject?
                    Log.d(TAG, "start() jResponse: $jResponse")
                    if (jResponse != null) {
                        // optString yields an empty string rather than null for a missing key, so
                        // a partial feed still builds an Audio.
                        val title = jResponse.optString(RadioActivity.KEY_TITLE_TEXT)
                        val audioUrl = jResponse.optString(RadioActivity.KEY_STREAM_URL)
                        val mainText = jResponse.optString(RadioActivity.KEY_MAIN_TEXT)
                        Log.d(TAG,"RadioTask.start() Es Radio REFORMA: title:${title} | mainText:${mainText} | audioUrl:${audioUrl} ")
                        audioWeb = Audio("0", title, mainText, audioUrl, null)
                        wsAudioUrl = audioUrl
                    }
                }

                val radioDir = File(mRadioFilePath)
                if (!(radioDir.exists())) {
                    if (radioDir.mkdir()) {
                        Log.d(TAG, "start() RadioDir created")
                    }
                }
                // delete cached files that don't belong to the current audio
                val files = radioDir.listFiles()
                if (files != null && files.isNotEmpty()) {
                    for (file in files) {
                        // A file whose name differs from the current URL's cache name is deleted;
                        // the matching file becomes audioDisk with title and text from config.
                        // When wsAudioUrl is null nothing is deleted and each file in turn
                        // overwrites audioDisk.
                        if (wsAudioUrl != null && file.name != Utilities.md5(wsAudioUrl!!) + MP3) {
                            if (file.delete()) {
                                Log.i(TAG, "[RadioTask] old file, deleted: ${file.name}")
                            }
                        } else {
                            val title = dbm.getConfig(Config.RADIO_REFORMA_TITLE, "")
                            val text = dbm.getConfig(Config.RADIO_REFORMA_TEXT, "")
                            audioDisk = Audio("0", title, text, file.absolutePath, null)
                            dbAudioName = file.name
                            Log.i(TAG, "[RadioTask] file found: ${file.name}")
                        }
                    }
                }
                // if current mp3 is not the same as the one in cache
                if (!Utilities.isNullorEmpty(wsAudioUrl)) {
                    // Example: the cache holds the file for an older URL and the feed now gives a
                    // new one, so the old file was deleted above, dbAudioName stays null and the
                    // new audio is flagged.
                    if (dbAudioName == null || Utilities.md5(wsAudioUrl!!) + MP3 != dbAudioName) {
                        newAudioAvailable = true
                        // newAudioAvailable is already set, so without permission audioWeb is
                        // still returned, playing from its remote URL.
                        if (hasStoragePermission) {
                            val fileName = Utilities.md5(wsAudioUrl!!) + MP3
                            // On completion, if the file exists, audioWeb is switched to the local
                            // path and its title and text are saved so a later run can rebuild
                            // audioDisk from config.
                            DownloadAudio(wsAudioUrl, mRadioFilePath + fileName, object : DownloadListener {
                                override fun onXMLReady(success: Boolean) {
                                    val file = File(mRadioFilePath, fileName)
                                    if (file.exists()) {
                                        audioWeb!!.urlAudio = file.absolutePath
                                        dbm.saveConfig(Config.RADIO_REFORMA_TITLE, audioWeb!!.title, true)
                                        dbm.saveConfig(Config.RADIO_REFORMA_TEXT, audioWeb!!.text, true)
                                    }
                                }

                                override fun onImagesReady() {}
                            }).start()
                        }
                    }
                }

                // Web audio wins whenever it differs from the cache; otherwise the cached file is
                // used, and null results when neither exists.
                val audio = if (newAudioAvailable) audioWeb else audioDisk
                Log.i(TAG, "[RadioTask] ${if (newAudioAvailable) "web: " else "disk: "}${audio?.urlAudio ?: "null"}")
                if (mRadioTaskListener != null) {
                    // The callback touches views, so it is run on the main thread.
                    withContext(Dispatchers.Main) {
                        mRadioTaskListener.onTaskFinished(audio)
                    }
                }
            }
        }

        /**
         * Runs after the property initializers above, which use only the constructor's context.
         */
        init {
            mUrlRadioReforma = urlRadioReforma
            mRadioTaskListener = radioTaskListener
        }
    }
}
