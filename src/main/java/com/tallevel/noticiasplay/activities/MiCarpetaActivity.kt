/*
 * Hosts a MiCarpetaFragment as the screen's content.
 */
package com.tallevel.noticiasplay.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.noticiasplay.fragments.MiCarpetaFragment

/** Favoritos (gr://micarpeta): la lista de MiCarpetaFragment. */
class MiCarpetaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only on a first creation; false when the activity is rebuilt from saved state.
        setContenedor({ MiCarpetaFragment.newInstance() }, savedInstanceState == null)
    }
}
