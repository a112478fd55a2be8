package com.tallevel.noticiasplay.start

import android.app.Activity
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** One start per test JVM: the app's singletons outlive a Robolectric test. */
    @Test
    fun splashOpensTheHomeCoverAndATappedArticleOpensInDetail() {
        val cover = toCover()
        assertTrue(cover is MainActivity)
        assertTrue(TITULO in texts(cover.findViewById(R.id.recycler_test)))
        val detail = until(StartApp.perform(cover, "tap:$TITULO")) { it is DetailActivity && TITULO in texts(it.window.decorView) }
        assertTrue(detail is DetailActivity)
    }

    private fun toCover(): Activity {
        var activity = StartApp.startToMain()
        activity = StartApp.perform(activity, "tap:button1")
        activity = StartApp.perform(activity, "tap:button2")
        return until(activity) { TITULO in texts(it.findViewById(R.id.recycler_test)) }
    }

    private fun until(start: Activity, done: (Activity) -> Boolean): Activity {
        var activity = start
        val end = System.currentTimeMillis() + 60_000
        while (!done(activity) && System.currentTimeMillis() < end) activity = StartApp.follow(activity, 500)
        return activity
    }

    companion object {
        const val TITULO = "Aprueban presupuesto para ampliar el transporte público"
    }
}
