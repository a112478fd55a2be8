/*
 * Checks how ImpresaPdfPagerAdapter groups print-edition pages into pager items, by orientation
 * and the section's joined-pages flag. visibles creates a holder, binds one position and counts
 * how many of the layout's first two children are visible: 1 for a single page, 2 for a spread.
 * isDoble is static, so it is asserted right after construction and again after updateSection.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ImpresaPdfPagerAdapterTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun seccion(paginas: Int, unidas: Boolean) = ImpresaSeccion().apply {
        // Pages are numbered from 1, each with its own thumbnail name.
        this.paginas = MutableList(paginas) { i -> ImpresaPagina().apply { numPag = i + 1; thumbUrlGde = "p$i.jpg" } }
        isPaginasUnidas = unidas
    }

    /**
     * Assumes the holder's layout has at least two children; getChildAt would return null
     * otherwise.
     */
    private fun visibles(adapter: ImpresaPdfPagerAdapter, position: Int): Int {
        val holder = adapter.onCreateViewHolder(FrameLayout(ctx), 0)
        adapter.onBindViewHolder(holder, position)
        return (0..1).count { holder.layout.getChildAt(it).visibility == View.VISIBLE }
    }

    @Test
    @Config(qualifiers = "land")
    fun joinedPagesInLandscapeGoInSpreadsAfterTheCover() {
        val adapter = ImpresaPdfPagerAdapter(Fragment(), ctx, seccion(8, true))
        assertTrue(ImpresaPdfPagerAdapter.isDoble())
        // 8 pages give the cover alone, pages 2 to 7 in three spreads and page 8 alone: 1 + 3 + 1
        // = 5 items.
        assertEquals(5, adapter.total)
        assertEquals(1, visibles(adapter, 0))
        // Position 1 is the first spread, pages 2 and 3.
        assertEquals(2, visibles(adapter, 1))
        // Position 4 is the last item, page 8 on its own.
        assertEquals(1, visibles(adapter, 4))
        // A section that doesn't join its pages shows one per item even in landscape.
        adapter.updateSection(ctx, seccion(8, false))
        assertFalse(ImpresaPdfPagerAdapter.isDoble())
        assertEquals(8, adapter.total)
    }

    @Test
    @Config(qualifiers = "port")
    fun portraitShowsOnePagePerItem() {
        val adapter = ImpresaPdfPagerAdapter(Fragment(), ctx, seccion(7, true))
        assertFalse(ImpresaPdfPagerAdapter.isDoble())
        // In portrait every page is its own item, so 7 pages give 7 items, and the last index, 6,
        // shows one page.
        assertEquals(7, adapter.total)
        assertEquals(1, visibles(adapter, 6))
    }
}
