/*
 * Advances the tutorial step stored in MainActivity on each left swipe. After the last filtered
 * button it dismisses the tutorial; otherwise it shows the Tutorial whose id matches the step and
 * points the showcase at that button.
 */
package com.tallevel.noticiasplay.activities

import android.content.Context
import android.view.ViewGroup
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.objects.Tutorial
import com.tallevel.noticiasplay.views.OnSwipeTouchListener

public class TutorialSwipeListener(
    context: Context?,
    private val mainActivity: MainActivity,
    private val filteredButtons: MutableList<Int>, private val showcaseView: ShowcaseView,
    private val tutorial: MutableList<Tutorial>, private val dotsContainer: ViewGroup
) :
    OnSwipeTouchListener(context) {
    override fun onSwipeLeft() {
        super.onSwipeLeft()
        mainActivity.indexTutorial = mainActivity.indexTutorial + 1
        // With 5 filtered buttons, a swipe from step 4 makes the index 5, which ends the tutorial.
        if (mainActivity.indexTutorial >= filteredButtons.size) {
            mainActivity.dismissTutorial(showcaseView)
        } else if (mainActivity.indexTutorial >= 0) {
            val t: Tutorial? = tutorial.firstOrNull { i ->
                i.id == mainActivity.indexTutorial
            }

            showcaseView.setContentTitle(Utilities.fromHtml("<br>" + t?.titulo))
            showcaseView.setContentText(Utilities.fromHtml(t?.texto))
            showcaseView.setShowcase(
                ViewTarget(mainActivity.findViewById(filteredButtons[mainActivity.indexTutorial])),
                false
            )
            // Only steps 1 to 4 switch the main module, taking MENU_MODULES at the same index;
            // step 2, for example, loads MENU_MODULES[2].
            if (mainActivity.indexTutorial > 0 && mainActivity.indexTutorial < 5) mainActivity.updateModule(
                MainActivity.MENU_MODULES[mainActivity.indexTutorial]
            )
            mainActivity.updateTutorialDot(dotsContainer, mainActivity.indexTutorial)
            mainActivity.updateArrowTutorial(showcaseView, mainActivity.indexTutorial)
        }
    }
}
