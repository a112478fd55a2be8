/*
 * Shows FototiendaFragment inside the shared back-and-title layout of setContenedor.
 */
package com.tallevel.noticiasplay.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.noticiasplay.fragments.FototiendaFragment

/** Fototienda (gr://fototienda): la pantalla de FototiendaFragment. */
class FototiendaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on a fresh start; after re-creation the fragment manager
        // restores the existing one, so no second copy appears.
        setContenedor({ FototiendaFragment.newInstance() }, savedInstanceState == null)
    }
}
