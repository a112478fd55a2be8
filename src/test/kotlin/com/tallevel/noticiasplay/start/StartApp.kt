package com.tallevel.noticiasplay.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.media.PlaybackService
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.fcm.FCMMessagingService
import com.tallevel.noticiasplay.playlists.utils.PlaylistPlaybackService
import com.tallevel.noticiasplay.splash.SplashActivity
import com.tallevel.noticiasplay.stubs.NewsServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.Socket
import java.net.URL
import java.time.Duration

/**
 * The host's part of a start: the news stand-in server on the port `url_config` names, SplashActivity
 * under Robolectric until MainActivity shows, then the steps of -Dsteps (comma separated: `tap:<id or
 * text>`, `type:<id>=<text>`, `back`, `wait:<seconds>`). After the start and each step it prints the
 * visible texts and view ids and writes a screenshot to target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        bindMediaServices()
        var activity = startToMain()
        show(activity, "0-start")
        System.getProperty("steps").orEmpty().split(',').filter { it.isNotBlank() }.forEachIndexed { i, step ->
            activity = perform(activity, step.trim())
            show(activity, "${i + 1}-${step.substringBefore(':')}")
        }
    }

    companion object {
        /**
         * Starts the server if nothing answers on url_config's port, then runs SplashActivity until MainActivity shows,
         * on a common phone's screen (360x800 dp).
         */
        fun startToMain(): Activity {
            if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
            RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi")
            val url = URL(ApplicationProvider.getApplicationContext<android.app.Application>().getString(R.string.url_config))
            if (runCatching { Socket(url.host, url.port).close() }.isFailure) NewsServerStub.start(url.port)
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            opened.clear()
            opened.add(activity)
            val end = System.currentTimeMillis() + 30_000
            while (activity !is MainActivity && dialogs().isEmpty() && System.currentTimeMillis() < end) activity = follow(activity, 200)
            follow(activity, 3000)
            // FCM's part: once the app has its config and GRID, it hands the new token to the app's messaging service.
            activity = until(activity, 30_000) { GRID.getStoredGRID(it).isNotEmpty() }
            Robolectric.buildService(FCMMessagingService::class.java).create().get().onNewToken("token-start")
            return activity
        }

        /** The system's part of bindService: the app's media services are created and hand out their binders. */
        private fun bindMediaServices() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            listOf(PlaylistPlaybackService::class.java, PlaybackService::class.java).forEach { cls ->
                val cn = ComponentName(app, cls)
                shadowOf(app).setComponentNameAndServiceForBindService(cn,
                    Robolectric.buildService(cls).create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
            }
        }

        /** Answers the start message and declines the alerts question, in whichever order they come. */
        fun pastStartDialogs(start: Activity): Activity =
            listOf("tap:Quizá después", "tap:button1", "tap:Quizá después").fold(start) { a, step -> perform(a, step) }

        /** Follows the app until [done] holds, for at most [millis] of real time. */
        fun until(start: Activity, millis: Long, done: (Activity) -> Boolean): Activity {
            var activity = start
            val end = System.currentTimeMillis() + millis
            while (!done(activity) && System.currentTimeMillis() < end) activity = follow(activity, 500)
            return activity
        }

        /** The activities started so far, the newest last. */
        private val opened = mutableListOf<Activity>()

        /** Runs the main looper for [millis] of real time; an activity started meanwhile is created and returned. */
        fun follow(activity: Activity, millis: Long): Activity {
            var current = activity
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
                val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
                if (intent?.component != null) {
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(intent.component!!.className) as Class<Activity>
                    current = Robolectric.buildActivity(cls, intent).setup().get()
                    opened.add(current)
                }
                // A finished activity gives the screen back to the one below it.
                while (current.isFinishing && opened.size > 1) { opened.remove(current); current = opened.last() }
            }
            return current
        }

        fun perform(activity: Activity, step: String): Activity {
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "tap" -> roots(activity).firstNotNullOfOrNull { find(it, arg) }?.performClick()
                    ?: roots(activity).firstNotNullOfOrNull { composeClick(it, arg) }?.invoke() ?: println("no view '$arg'")
                "type" -> (roots(activity).firstNotNullOfOrNull { find(it, arg.substringBefore('=')) } as? EditText)?.setText(arg.substringAfter('='))
                "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                "wait" -> return follow(activity, (arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
            }
            return follow(activity, 2000)
        }

        /** Dialogs on screen, the newest first. */
        private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

        private fun roots(activity: Activity) = dialogs().map { it.window!!.decorView } + activity.window.decorView

        private fun find(v: View, key: String): View? {
            if (v.isShown && (idName(v) == key || (v is TextView && v.text.toString() == key))) return clickable(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), key)?.let { return it }
            return null
        }

        /** The click action of a Compose node under [v] that shows [text]. */
        private fun composeClick(v: View, text: String): (() -> Boolean)? {
            if (v is ViewRootForTest && v.isShown) return v.semanticsOwner.getAllSemanticsNodes(true).firstNotNullOfOrNull { n ->
                n.config.getOrNull(SemanticsActions.OnClick)?.action?.takeIf { n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } }
            return if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { composeClick(v.getChildAt(it), text) } else null
        }

        private fun clickable(v: View): View = if (v.isClickable || v.parent !is View) v else clickable(v.parent as View)

        private fun idName(v: View): String? =
            if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

        /** Prints the visible views (id, text) and writes target/start/<name>.png. */
        fun show(activity: Activity, name: String) {
            println("== $name: ${activity.javaClass.simpleName}")
            roots(activity).forEach { dump(it, 0) }
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }

        private fun dump(v: View, depth: Int) {
            if (!v.isShown) return
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            val id = idName(v)
            if (id != null || text != null) println("  ".repeat(depth.coerceAtMost(12)) + listOfNotNull(id?.let { "#$it" }, text?.let { "\"$it\"" }).joinToString(" "))
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
        }
    }
}
