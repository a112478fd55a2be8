/*
 * Builds an AdvertisementNexus with one 320 by 50 placement inside a RelativeLayout and attaches
 * AdContainerListener to it. It then checks that once the slot gets no fill, the listener hides
 * the container while the nexus stays as its child.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.test.core.app.ApplicationProvider
import com.tallevel.grdroid.ads.AdConfigParser
import com.tallevel.grdroid.ads.AdvertisementNexus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * xhdpi fixes the density at 2, which the height check below depends on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AdContainerListenerTest {

    @Test
    fun nexusSlotWithNoFillHidesItsContainer() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val adc = AdConfigParser.AdvertisementPlacement(JSONObject("""{"posicion":"impresa","adType":1}"""))
        adc.arrPlacements = listOf(AdConfigParser.AdvertisementPlacement(JSONObject("""{"id":"p1","width":320,"height":50}""")))
        val container = RelativeLayout(ctx)
        val nexus = AdvertisementNexus.getInstance(ctx, adc)
        nexus.setAdvertisementListener(AdContainerListener(container))
        container.addView(nexus)
        // The placement's 50 plus 24, times density 2, gives (50 + 24) * 2 = 148 pixels for
        // placement 0.
        assertEquals((50 + 24) * 2, nexus.getAdHeight(0))

        // Running the queued main-looper tasks lets the ad request finish and the listener react
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, container.visibility)
        assertEquals(nexus, container.getChildAt(0))
    }
}
