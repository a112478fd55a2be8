/*
 * Opens one section front in its own screen. openPortada packs the portada id, feed URL and title
 * into the intent, and onCreate reads them back to build a PortadaFragment. A missing or empty
 * feed URL is logged, and the activity closes without content.
 */
package com.tallevel.noticiasplay.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.fragments.PortadaFragment

/** Una portada que no esta en los menus de la app (por liga gr://portada), en su propia pantalla. */
class PortadaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to 0 when the extra is absent.
        val idPortada = intent.getIntExtra(KEY_ID, 0)
        val url = intent.getStringExtra(KEY_URL)
        if (url.isNullOrEmpty()) {
            Log.e(TAG, "portada $idPortada sin feedUrl")
            finish()
            // finish() does not end onCreate, so this return keeps the fragment from being set up
            // on a closing activity.
            return
        }
        setContenedor({ PortadaFragment.getInstance(idPortada, url, false) }, savedInstanceState == null)
    }

    companion object {
        private const val TAG = "PortadaActivity"
        private const val KEY_ID = "idPortada"
        private const val KEY_URL = "urlFeed"

        @JvmStatic
        fun openPortada(activity: Activity, idPortada: Int, urlFeed: String?, nombre: String?) {
            activity.startActivity(
                Intent(activity, PortadaActivity::class.java)
                    .putExtra(KEY_ID, idPortada).putExtra(KEY_URL, urlFeed).putExtra("title", nombre)
            )
        }
    }
}
