package com.tallevel.noticiasplay.adapters

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.objects.SeccionLite

/**
 * One section front (PortadaFragment) per section of a module; pages are keyed by section id.
 */
class PortadaPagerAdapter(
    private val fragment: Fragment,
    private var secciones: List<SeccionLite>?
) : FragmentStateAdapter(fragment) {

    fun swapData(lst: List<SeccionLite>?) {
        secciones = lst
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = secciones?.size ?: 0

    override fun getItemId(position: Int): Long = secciones!![position].id.toLong()

    override fun containsItem(itemId: Long): Boolean = secciones?.any { it.id.toLong() == itemId } == true

    override fun createFragment(position: Int): Fragment {
        val s = secciones!![position]
        return PortadaFragment.getInstance(s.id, s.feedUrl ?: "", true, true)
    }

    /**
     * The menu listener of the page at position, when that page has been created.
     */
    fun getMenuListener(position: Int): ActionBar.OnMenuVisibilityListener? {
        if (position < 0 || position >= itemCount) return null
        // FragmentStateAdapter tags each page "f" + its item id.
        val page = fragment.childFragmentManager.findFragmentByTag("f" + getItemId(position))
        return (page as? PortadaFragment)?.menuListener
    }
}
