/*
 * Drives FabManualHideBehavior with nested scrolls on a button inside a CoordinatorLayout. While
 * the behavior is disabled the button stays visible. Once it is enabled, a scroll with positive dy
 * hides the button and one with negative dy shows it again.
 */
package com.tallevel.noticiasplay.views

import android.view.ContextThemeWrapper
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.noticiasplay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FabManualHideBehaviorTest {

    @Test
    fun aDisabledButtonStaysWhileScrollingAndAnEnabledOneHidesAndComesBack() {
        // FloatingActionButton checks for an AppCompat or Material theme, so the context is
        // wrapped in the app's AppTheme.
        val ctx = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)
        val coordinator = CoordinatorLayout(ctx)
        val fab = FloatingActionButton(ctx)
        coordinator.addView(fab)
        val behavior = FabManualHideBehavior()
        fun scroll(dy: Int) {
            behavior.onNestedScroll(coordinator, fab, coordinator, 0, dy, 0, 0, ViewCompat.TYPE_TOUCH, IntArray(2))
            // Idling lets any posted hide or show animation finish before visibility is read.
            ShadowLooper.idleMainLooper()
        }
        behavior.disableActionButton()
        scroll(50)
        assertEquals(View.VISIBLE, fab.visibility)
        behavior.enableActionButton()
        scroll(50)
        assertNotEquals(View.VISIBLE, fab.visibility)
        scroll(-50)
        assertEquals(View.VISIBLE, fab.visibility)
    }
}
