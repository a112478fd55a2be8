/*
 * Shows the side menu list inside the activity's toolbar layout and adjusts that shared toolbar
 * while the fragment's view exists. onCreateView points the activity at this recycler, shows a
 * title named after the current module, pads the root below the system bars and action bar, and
 * switches which toolbar buttons are visible. onDestroyView undoes the title and toolbar-scroll
 * changes, so the two calls must stay paired. A tap counter on the title writes two preference
 * flags after a run of quick taps.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.nav.LeftMenu

class MenuFragment : Fragment() {

    companion object {
        const val TAG = "MenuFragment"
        fun newInstance(): MenuFragment = MenuFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_menu, container, false)
        // The layout must contain recyclerMenu, otherwise the non-null assertion throws here.
        val recycler = rootView.findViewById<RecyclerView>(R.id.recyclerMenu)!!
        LeftMenu.changeRecycler(requireContext(), recycler)
        // Disables hide-on-scroll for as long as the menu is shown; onDestroyView turns it back
        // on.
        MainActivity.getInstance().hideToolbarOnScroll(false)

        // The title lives in the activity, not in this fragment's layout, so its state outlives
        // this view and is reset in onDestroyView.
        val secondary = requireActivity().findViewById<TextView>(R.id.secondary_title)
        secondary.visibility = View.VISIBLE
        secondary?.gravity = Gravity.START or Gravity.CENTER_VERTICAL

        // The top padding is the system bar inset plus the action bar height, so with a 24 px
        // status bar and a 56 px action bar the content starts at 80 px. The insets are returned
        // unconsumed so other listeners still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val topPadding = bars.top + resources.getDimensionPixelSize(R.dimen.actionbar_size)
            v.updatePadding(top = topPadding)
            insets
        }

        // Module numbers 1 to 4 choose the title text. Any other value only logs an error and
        // leaves the title's text unchanged.
        when (MainActivity.getInstance().currentModule) {
            1 -> secondary.text = "TIEMPO REAL"
            2 -> secondary.text = "EDICIÓN IMPRESA"
            3 -> secondary.text = "VIDEO"
            4 -> secondary.text = "PARA TÍ"
            else -> Log.e("MainActivity", "Invalid current module")
        }

        // Every fifth tap within 7 seconds on the title enables screenshots
        secondary.setOnClickListener(object : View.OnClickListener {
            // The window start is 0 at first, so the first tap always falls outside the 7 second
            // window and begins a new run.
            var start: Long = 0
            var counter = 1
            override fun onClick(v: View) {
                val now = System.currentTimeMillis()
                // The window runs from the first tap of a run and does not slide. Trace: tap 1
                // resets counter to 1 and then increments it to 2. Taps 2, 3 and 4 see 2, 3 and 4.
                // Tap 5 sees 5, and 5 % 5 == 0 writes the flags. A tenth tap inside the same
                // window writes them again.
                if ((now - start) < 7000) {
                    if (counter % 5 == 0) {
                        Log.e(TAG, "\"st\" == 1 , Activa screenshots.")
                        val context = requireContext()
                        GRPreferences.setIntProperty(context, "st", 1)
                        GRPreferences.setIntProperty(context, "st_counter", 1)
                    }
                } else {
                    counter = 1
                    start = System.currentTimeMillis()
                }
                counter++
            }
        })

        activity?.findViewById<TextView>(R.id.secondary_title)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.btnSearchFromSection)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tvSearchFromSection)?.visibility = View.VISIBLE
        // In this view the playlist buttons are hidden, while search, utilities and back are
        // shown.
        activity?.findViewById<ImageView>(R.id.btnPlaylist)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.tvPlayList)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.btnUtilerias)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tvUtilerias)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.back)?.visibility = View.VISIBLE

        return rootView
    }

    override fun onDestroyView() {
        // This reverses onCreateView: the title is hidden again and set back to end gravity.
        MainActivity.getInstance().hideToolbarOnScroll(true)
        requireActivity().findViewById<TextView>(R.id.secondary_title)?.apply {
            visibility = View.GONE
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        super.onDestroyView()
    }
}
