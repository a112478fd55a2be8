/*
 * Shows one Galeria: the launch intent carries a stored reference to it plus a start position, and
 * onCreate puts a pager fragment in the main frame, which loadGrid can swap for a back-stacked
 * grid. currentItem, the rotate flag and three other flags survive recreation through the saved
 * bundle, whose values override the extras. The back arrow calls onBackPressed, so back first pops
 * the grid, then leaves.
 */
package com.tallevel.noticiasplay.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fragments.GalleryGridFragment
import com.tallevel.noticiasplay.fragments.GalleryPagerFragment
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.utilities.ExtrasHandler

class GalleryActivity : ParentActivity() {

    private lateinit var ocListener: View.OnClickListener
    private var scrollGrid = false
    private var showThumbnails = false
    private var showInfo = true
    private var rotateImage = false
    var currentItem = 0
    /**
     * Set only by takeExtras; onCreate dereferences it with !! on first creation, so the activity
     * must be launched with the "keyGaleria" extra, as open does.
     */
    private var galeria: Galeria? = null


    fun updatePageText(pageText: String?) {
        findViewById<TextView>(R.id.txt_gallery_page).text = pageText
    }

    fun loadGrid() {
        // Skips the transaction when the grid is already showing, so repeated calls never stack
        // duplicate grids.
        if (supportFragmentManager.findFragmentById(R.id.gallery_main_frame) !is GalleryGridFragment) {
            val fragment: Fragment = GalleryGridFragment.getInstance(galeria, currentItem)
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(
                R.id.gallery_main_frame, fragment,
                GalleryGridFragment.TAG
            )
            // Back-stacked so back returns to the pager instead of closing the gallery.
            ft.addToBackStack(GalleryGridFragment.TAG)
            ft.commit()
        }
    }


    fun onPhotoDetailClick(v: View?) {
        // Simulates a tap on the info button, if the layout has one.
        if (findViewById<View?>(R.id.btn_info_gallery) != null) findViewById<View?>(R.id.btn_info_gallery).performClick()
    }

    private fun loadFragment(f: Fragment, tag: String?, addToBackstack: Boolean) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.gallery_main_frame, f, tag)
        // onCreate passes false, so the first pager sits at the bottom and back from it finishes
        // the activity.
        if (addToBackstack) ft.addToBackStack(tag)
        ft.commit()
    }

    private fun takeExtras() {
        val extras = this.intent.extras
        if (extras != null) {
            this.currentItem = extras.getInt("position")
            rotateImage = extras.getBoolean("rotateImage", false)
            // The extra holds what ExtrasHandler.save returned in open; indexing the handler with
            // it yields the Galeria.
            galeria =
                ExtrasHandler<Galeria>(this, Galeria::class.java)[extras.getString("keyGaleria")]
        }
    }

    private fun initAttributes(savedInstanceState: Bundle?) {
        takeExtras()
        // Saved state wins over the extras read above: launched at position 3 and recreated after
        // moving to 5, currentItem ends as 5.
        if (savedInstanceState != null) {
            this.currentItem = savedInstanceState.getInt("position")
            this.scrollGrid = savedInstanceState.getBoolean(SCROLLTOPOS)
            this.showThumbnails = savedInstanceState.getBoolean(KEY_SHOW_THUMBNAILS)
            this.showInfo = savedInstanceState.getBoolean(KEY_SHOW_INFO)
            this.rotateImage = savedInstanceState.getBoolean(KEY_ROTATE_IMAGE)
        }
    }

    private fun setupListeners() {
        ocListener = View.OnClickListener { this@GalleryActivity.onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        initAttributes(savedInstanceState)
        setupListeners()
        // After recreation the FragmentManager restores the fragments itself, so adding a pager
        // again would replace the restored one.
        if (savedInstanceState == null) loadFragment(
            GalleryPagerFragment.getInstance(
                galeria!!,
                this.currentItem,
                rotateImage
            ),
            GalleryPagerFragment.TAG,
            false
        )
        val b = findViewById<View>(R.id.detail_btn_back)
        b.setOnClickListener(ocListener)
    }


    /**
     * Writes every key initAttributes reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(SCROLLTOPOS, scrollGrid)
        outState.putBoolean(KEY_SHOW_THUMBNAILS, showThumbnails)
        outState.putBoolean(KEY_SHOW_INFO, showInfo)
        outState.putInt("position", this.currentItem)
        outState.putBoolean(KEY_ROTATE_IMAGE, rotateImage)
        super.onSaveInstanceState(outState)
    }

    override fun getCloseBehavior(): CloseBehavior {
        val cb: CloseBehavior = CloseBehavior.build(1)
        if (galeria != null) {
            // Content counts as open if CloseBehavior.isRegistered is true and isLibreReg is true,
            // if isLibre is true, or if getStatusNavegacion returns "1"; without a gallery no
            // content experience is attached.
            cb.contentExperience(
                (CloseBehavior.isRegistered(this) && galeria?.isLibreReg == true)
                        || galeria?.isLibre == true || CierreApp.getStatusNavegacion() == "1",
                galeria!!.tipo.toString(),
                galeria!!.id.toString(),
                null
            )
                .notifyActivity(TAG, galeria!!.id.toString())
        }

        return cb
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val TAG = "GalleryActivity"

        const val SCROLLTOPOS: String = "scrollToPos"
        const val KEY_SHOW_THUMBNAILS: String = "showThumbnails"
        const val KEY_SHOW_INFO: String = "showInfo"
        const val KEY_POSITION: String = "position"
        const val KEY_GALERIA: String = "keyGaleria"
        const val KEY_ROTATE_IMAGE = "rotateImage"


        @JvmStatic
		fun open(ctx: Context?, galeria: Galeria, position: Int) {
            if (ctx == null) return
            val intent = Intent(ctx, GalleryActivity::class.java)
            intent.putExtra(
                KEY_GALERIA, ExtrasHandler<Galeria>(
                    ctx,
                    Galeria::class.java
                ).save(galeria)
            )
            intent.putExtra(KEY_POSITION, position)
            intent.putExtra(KEY_ROTATE_IMAGE, false)
            ctx.startActivity(intent)
        }

        /**
         * Same launch with a caller-chosen rotate flag, but no null check on the context.
         */
        fun open(ctx: Context, galeria: Galeria, position: Int, rotateImage: Boolean) {
            val intent = Intent(ctx, GalleryActivity::class.java)
            intent.putExtra(KEY_GALERIA, ExtrasHandler(ctx, Galeria::class.java).save(galeria))
            intent.putExtra(KEY_POSITION, position)
            intent.putExtra(KEY_ROTATE_IMAGE, rotateImage)
            ctx.startActivity(intent)
        }
    }
}
