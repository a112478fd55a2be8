package com.tallevel.grdroid.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.tallevel.grdroid.R

/**
 * Rows of the discover list (image and title); a tap hands the row's video to the listener.
 */
class DiscoverAdapter(
    private val inflater: LayoutInflater,
    videos: List<Video>?,
    private val listener: VideoListener?,
) : RecyclerView.Adapter<DiscoverAdapter.Holder>() {

    interface VideoListener {
        fun OnVideoClick(video: Video?)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.img_discover)
        val title: TextView = view.findViewById(R.id.txt_discover)
    }

    private val videos = ArrayList(videos ?: emptyList())

    /** Copies the list, so the caller may refill its own list later. */
    fun swapData(list: List<Video>) {
        videos.clear()
        videos.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflater.inflate(R.layout.item_discover, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = videos[position]
        holder.title.text = video.titulo
        holder.image.load(video.urlImagen)
        holder.itemView.setOnClickListener { listener?.OnVideoClick(video) }
    }
}
