/*
 * Shows a horizontal row of media thumbnails with one selected item, marked by tinting its veil
 * overlay. A tap updates the selection and then passes the position to the ThumbListener.
 * Selection changes trigger partial rebinds through the ONLY_SELECT payload, which repaint only
 * the veil instead of reloading images. Each cell is either a fixed mImgWidth by mImgHeight, or
 * mImgHeight tall with its width taken from the loaded image's intrinsic width.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.MediaElement
import com.tallevel.noticiasplay.utilities.loadImageTransformed

class SimpleThumbAdapter(
    private val fotos: List<MediaElement>?,
    private val mImgWidth: Int,
    private val mImgHeight: Int,
    private val mListener: ThumbListener?,
    ctx: Context?,
    private val hasFixedWidth: Boolean
) : RecyclerView.Adapter<SimpleThumbAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first thumbnail is highlighted before any tap.
     */
    private var selectedPosition = 0
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * ctx must be non-null, because both colors are resolved from it here.
     */
    private val colorAccentTranslucent: Int =
        ContextCompat.getColor(ctx!!, R.color.translucent_white_prime_selected)
    private val translucent: Int = ContextCompat.getColor(ctx!!, R.color.transparent)

    private val ocListener = View.OnClickListener { v ->
        val position = v.tag as Int
        // The selection is updated before the listener runs, so the highlight changes even when
        // mListener is null.
        setItemSelected(v.tag as Int)
        mListener?.onTumbClick(position)
    }


    companion object{
        private const val ONLY_SELECT = "onlySelect"
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val imgThumb: ImageView
        val container: ViewGroup
        val ivIconPlay: ImageView
        val veil: View

        init {
            container = v.findViewById(R.id.container_thumb)
            imgThumb = v.findViewById(R.id.img_thumb)
            ivIconPlay = v.findViewById(R.id.ivIconPlay)
            veil = v.findViewById(R.id.veil)
        }
    }

    interface ThumbListener {
        fun onTumbClick(position: Int)
    }

    override fun getItemCount(): Int {
        return fotos?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflater.inflate(R.layout.item_simple_thumb, parent, false)
        val vh = ViewHolder(v)
        // Height is always mImgHeight; width depends on hasFixedWidth.
        vh.container.layoutParams.height = mImgHeight
        vh.container.layoutParams.width = if (hasFixedWidth) {
            mImgWidth
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        vh.container.setOnClickListener(ocListener)
        return vh
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val isSelected = position == selectedPosition
        // fotos must be non-null here; with a null list getItemCount returns 0, so no bind
        // happens.
        val element = fotos!![position]

        vh.container.tag = position
        vh.veil.setBackgroundColor(
            if (isSelected) {
                colorAccentTranslucent
            } else {
                translucent
            }
        )

        val thumb = element.imageUrl
        // Only elements with mediaType 2 show the play overlay; all others hide it, which also
        // clears it on recycled holders.
        if (element.mediaType == 2) {
            vh.ivIconPlay.setVisibility(View.VISIBLE)
        } else {
            vh.ivIconPlay.setVisibility(View.GONE)
        }

        if (!Utilities.isNullorEmpty(thumb)) {
            vh.imgThumb.scaleType = ImageView.ScaleType.FIT_CENTER
            if (hasFixedWidth) {
                Utilities.loadImage(vh.imgThumb, thumb, element.it, mImgWidth, 0, false)
            } else {
                vh.imgThumb.layoutParams =
                    RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mImgHeight)
                // Cells start square, e.g. 200 by 200 for mImgHeight 200. The load callback then
                // replaces the width with the drawable's intrinsicWidth, say 300, giving a 300 by
                // 200 cell.
                vh.container.layoutParams.width = mImgHeight
                vh.imgThumb.loadImageTransformed(
                    thumb,
                    element.it,
                    0,
                    mImgHeight
                ) { d ->
                    Log.d("SimpleThumbAdapter", "${d.intrinsicWidth}")
                    vh.container.layoutParams.width = d.intrinsicWidth
                }
            }
        } else {
            // With no thumbnail URL, the placeholder drawable is loaded through Coil instead.
            val imgThumb = vh.imgThumb
            Coil.imageLoader(imgThumb.context).enqueue(
                ImageRequest.Builder(imgThumb.context).data(R.drawable.dummy).target(imgThumb).build()
            )
        }

    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int, payloads: List<Any>) {
        // Any payload other than ONLY_SELECT as the first entry, or no payload, falls back to the
        // full bind through super.
        if (Utilities.isNullorEmptyList(payloads) || ONLY_SELECT != payloads[0]) {
            super.onBindViewHolder(vh, position, payloads)
        }else{
            vh.veil.setBackgroundColor(
                if (position == selectedPosition) {
                    colorAccentTranslucent
                } else {
                    translucent
                }
            )
        }
    }

    /**
     * Both rebinds carry the ONLY_SELECT payload and run on a later layout pass, after
     * selectedPosition has been updated. For example, going from 0 to 3 repaints item 3 with the
     * highlight and item 0 as transparent. Selecting the current item notifies the same position
     * twice.
     */
    fun setItemSelected(position: Int) {
        notifyItemChanged(position, ONLY_SELECT)
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition, ONLY_SELECT)
        }
        selectedPosition = position
    }

}
