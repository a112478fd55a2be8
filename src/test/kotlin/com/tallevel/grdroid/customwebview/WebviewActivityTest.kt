/*
 * Checks that WebviewActivity.openWeb starts an activity that, once built from the started intent,
 * has a WebView as the first child of its content view, loads the given URL in it and takes the
 * given title.
 */
package com.tallevel.grdroid.customwebview

import android.app.Application
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {

    @Test
    fun openWebShowsTheUrlWithItsTitle() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        WebviewActivity.openWeb("http://127.0.0.1/aviso", app, "Aviso de privacidad", true)

        // openWeb only starts the activity, so the test reads the intent back from the
        // application's shadow and builds the activity from it.
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
        val web = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("http://127.0.0.1/aviso", shadowOf(web).lastLoadedUrl)
        assertEquals("Aviso de privacidad", activity.title)
    }
}
