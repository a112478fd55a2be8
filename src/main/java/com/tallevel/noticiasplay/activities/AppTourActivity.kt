/*
 * Shows a list of apps described at a URL taken from the app's config. On create, the activity
 * shows a pulsing loading image and starts a coroutine on the IO dispatcher. That coroutine parses
 * the list into appsTour and collects each app's description into aplicaciones. It then switches
 * to the main thread to attach an AppTourAdapter to the RecyclerView and hide the loading image. A
 * window-insets listener pads the content and toolbar for edge-to-edge drawing.
 */
package com.tallevel.noticiasplay.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.AppTourAdapter
import com.tallevel.noticiasplay.objects.AppsTour
import com.tallevel.noticiasplay.parser.AppTourParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppTourActivity : AppCompatActivity() {

    companion object {
        private val TAG = AppTourActivity::class.java.simpleName
    }

    private lateinit var tvTitle: TextView
    lateinit var appsTour: AppsTour
    lateinit var aplicaciones: MutableList<String>

    private lateinit var ivBack: ImageView
    lateinit var pathAppsTour: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT))
        setContentView(R.layout.app_tour)
        val content: View = findViewById<View>(android.R.id.content)

        tvTitle = findViewById<TextView>(R.id.title)

        ivBack = findViewById<ImageView>(R.id.back)
        ivBack.setOnClickListener { finish() }

        val app = Utils.getDataManager(this)
        // The !! throws if the config has no URL_APPTOUR entry, which aborts onCreate.
        pathAppsTour = app.getConfig(Config.URL_APPTOUR)!!

        setLoadingAnimation(true)
        // start() only launches the coroutine and returns at once. Failures during parsing are
        // caught inside the coroutine, not by this try.
        try {
            DownloadAsync().start()
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        // The content gets side and bottom system-bar insets and keeps its own top padding. The
        // toolbar gets the top inset and keeps its bottom padding. The insets are returned
        // unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            view.findViewById<LinearLayout>(R.id.content).setPadding(
                insets.left,
                view.findViewById<LinearLayout>(R.id.content).paddingTop,
                insets.right,
                insets.bottom,
            )

            view.findViewById<Toolbar>(R.id.toolbar).setPadding(
                insets.left,
                insets.top,
                insets.right,
                view.findViewById<Toolbar>(R.id.toolbar).paddingBottom,
            )
            return@setOnApplyWindowInsetsListener windowInsets
        }
    }

    protected fun inicializarViews() {
        tvTitle.text = getString(R.string.app_tour)
    }

    /**
     * Runs on the main thread after the download coroutine finishes. It reads appsTour, so it
     * depends on the parse having assigned it.
     */
    fun establecerListAdapter() {

        inicializarViews()

        val appTourAdapter = AppTourAdapter(this, appsTour)

        val rvAppTour = findViewById<RecyclerView>(R.id.rvAppTour)
        rvAppTour.layoutManager = LinearLayoutManager(this)
        rvAppTour.adapter = appTourAdapter

        setLoadingAnimation(false)
    }

    private fun setLoadingAnimation(show: Boolean) {
        val view = findViewById<ImageView>(R.id.img_loading)
        view.visibility = if (show) View.VISIBLE else View.GONE
        // The pulse animation runs until setLoadingAnimation(false) clears it.
        if (show) Utils.startAnimation(this@AppTourActivity, view, R.anim.pulse)
        else view.clearAnimation()
    }

    /**
     * Declared inner so the coroutine can assign the activity's appsTour and aplicaciones fields
     * and call its methods.
     */
    inner class DownloadAsync() {
        fun start() { // on main thread
            CoroutineScope(Dispatchers.IO).launch { // coroutine on the IO dispatcher
                try {

                    appsTour = AppsTour(AppTourParser(pathAppsTour, packageName).parse())

                    aplicaciones = mutableListOf()
                    for (app in appsTour.appsTour)
                        // A null description becomes an empty string, so aplicaciones has one
                        // entry per app, in the parsed order.
                        aplicaciones.add(app.descripcion ?: "")

                } catch (e: java.lang.Exception) {
                    Log.e(TAG, "DownloadAsync doInBackground(), Message:" + e.message)
                }

                // Views may only be touched on the main thread. This step runs whether or not
                // parsing threw.
                withContext(Dispatchers.Main) { // runs on the main thread
                    establecerListAdapter()
                }
            }
        }
    }

}
