/*
 * Pages through a gallery's photos with ViewPager2, one photo and its caption per page. Each page
 * change writes the index into GalleryActivity.currentItem and shows the page text "n/total"
 * there. The pager starts at activity.currentItem, which is how a choice made in the grid carries
 * over. The position argument is used only when that value is null. A tap on a photo toggles its
 * caption and forwards the click to the activity, and the grid button asks the activity for the
 * thumbnail grid.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.load
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.GalleryActivity
import com.tallevel.noticiasplay.objects.Foto
import com.tallevel.noticiasplay.objects.Galeria

/**
 * The photos of a gallery, one per page with its caption; the page number shows in
 * GalleryActivity, a tap on a photo toggles its caption and the grid button opens the thumbnails.
 */
class GalleryPagerFragment : Fragment() {

    /**
     * Like rotateImage, kept in a field rather than in the arguments, so only getInstance sets it.
     */
    private var galeria: Galeria? = null
    private var rotateImage = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gallery_pager, container, false)
        // Null photos are dropped, so positions and the total count only non-null photos.
        val fotos = galeria?.fotos?.filterNotNull() ?: emptyList()
        val activity = activity as? GalleryActivity
        val pager: ViewPager2 = view.findViewById(R.id.GalleryPager_vp)
        pager.adapter = FotosAdapter(fotos)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Example: the first of 12 photos gives position 0, which sets currentItem to 0
                // and the text to "1/12".
                activity?.currentItem = position
                activity?.updatePageText("${position + 1}/${fotos.size}")
            }
        })
        // The grid may have chosen another photo before coming back here: the pager doesn't restore
        // its own position over it.
        pager.isSaveEnabled = false
        // Jumps without animation. The callback is already registered, so it can update
        // currentItem and the page text.
        pager.setCurrentItem(activity?.currentItem ?: requireArguments().getInt("position"), false)
        view.findViewById<View>(R.id.GalleryPager_btn_grid).setOnClickListener { activity?.loadGrid() }
        return view
    }

    private inner class FotosAdapter(private val fotos: List<Foto>) : RecyclerView.Adapter<FotosAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.GalleryPager_img)
            val pie: TextView = v.findViewById(R.id.GalleryPager_txt_pie)
        }

        /**
         * Uses the fragment's layoutInflater for each page.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(layoutInflater.inflate(R.layout.item_gallery_foto, parent, false))

        override fun getItemCount(): Int = fotos.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val foto = fotos[position]
            // Set on every bind because holders are recycled; each photo turns 90 degrees when
            // rotateImage is true.
            holder.img.rotation = if (rotateImage) 90f else 0f
            holder.img.load(foto.imageUrl)
            holder.pie.text = foto.pie
            holder.img.setOnClickListener { v ->
                holder.pie.visibility = if (holder.pie.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                (activity as? GalleryActivity)?.onPhotoDetailClick(v)
            }
        }
    }

    companion object {
        const val TAG = "GalleryPagerFragment"

        /**
         * rotateImage applies to every page of this instance.
         */
        fun getInstance(galeria: Galeria, position: Int, rotateImage: Boolean): GalleryPagerFragment {
            return GalleryPagerFragment().apply {
                this.galeria = galeria
                this.rotateImage = rotateImage
                arguments = Bundle().apply { putInt("position", position) }
            }
        }
    }
}
