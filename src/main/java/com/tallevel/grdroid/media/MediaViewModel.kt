/*
 * Holds the state of the media screen: the video being played and a related discover list fetched
 * as XML for each new video. playVideo stores the video and starts the download. The parse fills
 * discoverList through DiscoverContentHandler, and the listener then posts the loading, error and
 * availability flags. As a ViewModel, it keeps the plain vars alive across configuration changes.
 */
package com.tallevel.grdroid.media

import android.text.TextUtils
import android.util.Xml

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.objects.MediaConfigs

class MediaViewModel(
    private val configs: MediaConfigs?,
) : ViewModel() {
    val currentVideo = MutableLiveData<Video>()
    val hasDiscover = MutableLiveData(true)
    val discoverList = mutableListOf<Video>()
    val loadingDiscover = MutableLiveData<Boolean>()
    val errorDiscover = MutableLiveData(false)

    var showDiscover = true
    var playFinished = false
    var hasNewsletter = false
    var newsletterSingleLine = false
    var textNewsletter: String? = null

    /**
     * An equal video is ignored, so delivering the same item twice does not refetch the list.
     */
    fun playVideo(video: Video) {
        if (currentVideo.value == video) return
        currentVideo.value = video
        getDiscover(video)
    }

    /**
     * Placeholders in urlDiscover are replaced with values from configs; with null configs each
     * becomes an empty string. With no discover URL, the list is marked unavailable and no request
     * is made.
     */
    private fun getDiscover(video: Video) {
        if (!TextUtils.isEmpty(video.urlDiscover)) {
            val discoverUrl = video.urlDiscover?.replace(
                BaseMediaActivity.ID_APP,
                configs?.idApp ?: ""
            )?.replace(
                BaseMediaActivity.GRID,
                configs?.grid ?: ""
            )?.replace(
                BaseMediaActivity.VERSION_APP,
                configs?.appVersion ?: ""
            )

            // Cleared first because the content handler fills this same list, which the listener
            // checks once parsing ends.
            discoverList.clear()
            loadingDiscover.value = true
            Net.downloadXML(
                discoverUrl,
                Xml.Encoding.UTF_8,
                DiscoverContentHandler(discoverList),
                "greforma/iphonenoticias",
                downloadListenerDiscover,
            )
        } else {
            hasDiscover.value = false
        }
    }

    /**
     * Going through null makes observers see a change even though the video is the same, and the
     * discover list is fetched again.
     */
    fun retryLoadingVideo() {
        currentVideo.value?.let {
            currentVideo.value = null
            currentVideo.value = it
            getDiscover(it)
        }
    }

    private val downloadListenerDiscover = object : DownloadListener {
        // postValue lets this callback run on any thread. A failed download and an empty list both
        // hide discover, but only a failure sets errorDiscover.
        override fun onXMLReady(succeed: Boolean) {
            errorDiscover.postValue(!succeed)
            val listNotEmpty = succeed && discoverList.isNotEmpty()
            hasDiscover.postValue(listNotEmpty)
            showDiscover = listNotEmpty
            loadingDiscover.postValue(false)
        }

        override fun onImagesReady() {}
    }

    class Factory(
        private val configs: MediaConfigs?,
    ) : ViewModelProvider.Factory {
        /**
         * Only MediaViewModel can be built; any other class throws IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == MediaViewModel::class.java) {
                return MediaViewModel(configs) as T
            }
            throw IllegalArgumentException()
        }
    }
}
