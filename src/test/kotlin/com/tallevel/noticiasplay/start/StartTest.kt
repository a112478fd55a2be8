package com.tallevel.noticiasplay.start

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensTheHomeCoverWithTheServedArticles() {
        var activity: Activity = StartApp.startToMain()
        activity = StartApp.perform(activity, "tap:button1")
        activity = StartApp.perform(activity, "tap:button2")
        val end = System.currentTimeMillis() + 60_000
        while (!coverShows(activity) && System.currentTimeMillis() < end) activity = StartApp.follow(activity, 500)
        assertTrue(activity is MainActivity)
        assertTrue(coverShows(activity))
    }

    private fun coverShows(activity: Activity): Boolean {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_test) ?: return false
        return texts(list).contains("Aprueban presupuesto para ampliar el transporte público")
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
