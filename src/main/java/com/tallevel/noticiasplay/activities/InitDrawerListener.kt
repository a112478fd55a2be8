/*
 * Implements every DrawerLayout.DrawerListener callback with an empty body, so sliding, opening,
 * closing and state changes do nothing.
 */
package com.tallevel.noticiasplay.activities

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

public class InitDrawerListener : DrawerLayout.DrawerListener {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }
}
