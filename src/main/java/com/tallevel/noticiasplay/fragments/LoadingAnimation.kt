/*
 * Starts or stops the pulse animation on a view's loading indicator; a null view does nothing.
 */
package com.tallevel.noticiasplay.fragments

import android.view.View
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Utils

internal fun setLoadingAnimation(view: View?, show: Boolean) {
    view?.also {
        (it.findViewById<View>(R.id.ivLoading)).also { loadingView ->
            when(show) {
                true -> Utils.startAnimation(it.context, loadingView, R.anim.pulse)
                else -> Utils.stopAnimation(loadingView).also { _ -> loadingView.visibility = View.GONE }
            }
        }
    }
}
