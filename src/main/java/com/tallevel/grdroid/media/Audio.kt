/*
 * Lets an Audio travel in Intents and Bundles. writeToParcel and createFromParcel must keep the
 * same five-string order (id, title, text, urlAudio, imageUrl), or fields come back swapped.
 */
package com.tallevel.grdroid.media

import android.os.Parcel
import android.os.Parcelable

/**
 * An audio PlaybackService plays: urlAudio is a remote URL or a local file path.
 */
class Audio(
    val id: String?,
    val title: String?,
    val text: String?,
    var urlAudio: String?,
    val imageUrl: String?,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(text)
        dest.writeString(urlAudio)
        dest.writeString(imageUrl)
    }

    /**
     * The companion is named CREATOR so it is seen as the static field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<Audio> {
        override fun createFromParcel(p: Parcel) =
            Audio(p.readString(), p.readString(), p.readString(), p.readString(), p.readString())

        override fun newArray(size: Int) = arrayOfNulls<Audio>(size)
    }
}
