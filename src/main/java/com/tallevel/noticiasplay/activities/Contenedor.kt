package com.tallevel.noticiasplay.activities

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.tallevel.noticiasplay.R

/**
 * Pantalla simple: barra con regresar y titulo (extra "title" si no se da otro) y, la primera vez,
 * el fragmento en R.id.content.
 */
internal fun AppCompatActivity.setContenedor(fragment: (() -> Fragment)?, firstTime: Boolean, title: String? = null) {
    setContentView(R.layout.activity_contenedor)
    findViewById<TextView>(R.id.title).text = title ?: intent.getStringExtra("title")
    findViewById<View>(R.id.back).setOnClickListener { finish() }
    if (fragment != null && firstTime) {
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment()).commit()
    }
}
