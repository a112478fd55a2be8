/*
 * Shows the gallery passed to getInstance as a three-column grid of thumbnails, scrolled to the
 * starting position. A tap stores the chosen index in GalleryActivity.currentItem and pops the
 * back stack. The rebuilt GalleryPagerFragment then opens at activity.currentItem, that index. The
 * pager drops null photos the same way, so indices in both views count the same photos.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.GalleryActivity
import com.tallevel.noticiasplay.objects.Foto
import com.tallevel.noticiasplay.objects.Galeria

/**
 * The gallery's photos as a grid of thumbnails; a tap selects that photo and goes back to the
 * pager.
 */
class GalleryGridFragment : Fragment() {

    /**
     * Kept in a field, not in the arguments, so after a recreation it is null and the grid is
     * empty.
     */
    private var galeria: Galeria? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Null photos are dropped, so an index here counts only non-null photos.
        val fotos = galeria?.fotos?.filterNotNull() ?: emptyList()
        val recycler = inflater.inflate(R.layout.fragment_gallery_grid, container, false) as RecyclerView
        recycler.layoutManager = GridLayoutManager(inflater.context, COLUMNS)
        recycler.adapter = ThumbsAdapter(fotos)
        // The position argument is used only for this initial scroll.
        recycler.scrollToPosition(requireArguments().getInt(KEY_POSITION))
        return recycler
    }

    private inner class ThumbsAdapter(private val fotos: List<Foto>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val img = ImageView(parent.context)
            // One third of the parent's width: a 900 px wide grid gives cells 300 px high.
            val size = parent.width / COLUMNS
            img.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            return object : RecyclerView.ViewHolder(img) {}
        }

        override fun getItemCount(): Int = fotos.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val img = holder.itemView as ImageView
            img.load(fotos[position].imageUrl)
            img.setOnClickListener {
                (activity as? GalleryActivity)?.let { a ->
                    a.currentItem = holder.bindingAdapterPosition
                    // Popping the back stack returns to the pager, which reads currentItem when
                    // its view is rebuilt.
                    a.supportFragmentManager.popBackStack()
                }
            }
        }
    }

    companion object {
        const val TAG = "GalleryGridFragment"
        private const val KEY_POSITION = "position"
        private const val COLUMNS = 3

        fun getInstance(galeria: Galeria?, position: Int): GalleryGridFragment {
            return GalleryGridFragment().apply {
                this.galeria = galeria
                arguments = Bundle().apply { putInt(KEY_POSITION, position) }
            }
        }
    }
}
