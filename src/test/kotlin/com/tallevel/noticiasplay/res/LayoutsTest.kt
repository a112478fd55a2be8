package com.tallevel.noticiasplay.res

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.AppBarLayout
import com.tallevel.noticiasplay.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme_NoActionBar))

    private fun inflate(id: Int): View = inflater.inflate(id, null)

    @Test
    fun layoutsInflateUnderTheParentsTheCodeAssumes() {
        // The layouts whose views are not cast elsewhere must at least inflate under the theme.
        listOf(R.layout.activity_splash, R.layout.activity_impresa, R.layout.activity_settings,
            R.layout.activity_publicidad, R.layout.activity_contacto, R.layout.activity_push,
            R.layout.activity_gossip, R.layout.app_tour, R.layout.lyt_telefonos, R.layout.activity_comentarios,
            R.layout.activity_gallery, R.layout.fragment_portada, R.layout.fragment_portada_pager,
            R.layout.fragment_lo_mas_visto, R.layout.fragment_lomasreciente, R.layout.fragment_search,
            R.layout.fragment_menu, R.layout.fragment_list, R.layout.fragment_email, R.layout.fragment_ei_detalle,
            R.layout.fragment_ei_pdf, R.layout.fragment_ei_thumbnails, R.layout.edicion_impresa_activity,
            R.layout.fragment_bottom_sheet_dialog_new_comment, R.layout.dialog_ei_toc, R.layout.item_comentario,
            R.layout.item_right_menu, R.layout.view_tutorial_dot, R.layout.view_collapsed_notification,
            R.layout.view_expanded_notification).forEach { inflate(it) }

        // MainActivity: toolbar params cast to AppBarLayout's, module icons' parents cast to LinearLayout,
        // fragments look the header buttons up as ImageViews
        val main = inflate(R.layout.activity_main)
        assertTrue(main.findViewById<View>(R.id.toolbar).layoutParams is AppBarLayout.LayoutParams)
        listOf(R.id.ivHome, R.id.ivEdicionImpresa, R.id.ivSecciones, R.id.ivVideos, R.id.ivParaTi)
            .forEach { assertTrue(main.findViewById<View>(it).parent is LinearLayout) }
        listOf(R.id.back, R.id.btnSearchFromSection, R.id.btnPlaylist, R.id.btnUtilerias, R.id.btnAvisos)
            .forEach { assertTrue(main.findViewById<View>(it) is ImageView) }
        // DetailActivity and MiCarpetaFragment set CoordinatorLayout behaviours; SimpleThumbAdapter sets
        // RelativeLayout params on the thumb
        assertTrue(inflate(R.layout.activity_detail).findViewById<View>(R.id.detail_toolbar).layoutParams
            is AppBarLayout.LayoutParams)
        assertTrue(inflate(R.layout.fragment_micarpeta).findViewById<View>(R.id.fab_delete).layoutParams
            is CoordinatorLayout.LayoutParams)
        assertTrue(inflate(R.layout.item_simple_thumb).findViewById<View>(R.id.img_thumb).parent is RelativeLayout)
    }
}
