package com.tallevel.noticiasplay.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.ImpresaGrupo

/**
 * Ediciones anteriores de la edicion impresa: la lista de fechas de los grupos que dejo
 * setImpresaGrupo; al elegir una devuelve (RESULT_OK) su grupo y su posicion ("group", "issue").
 */
class EdicionesAnterioresActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContenedor(null, false, "Ediciones anteriores")
        // (grupo, edicion) de cada renglon
        val indices = grupos.flatMapIndexed { g, grupo -> grupo.issues.orEmpty().indices.map { g to it } }
        val fechas = indices.map { (g, i) ->
            val fecha = grupos[g].issues!![i].fecha
            Utilities.dateFormatter("yyyyMMdd", "d MMMM yyyy", fecha) ?: fecha ?: ""
        }
        val lista = ListView(this)
        lista.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, fechas)
        lista.setOnItemClickListener { _, _, position, _ ->
            val (g, i) = indices[position]
            setResult(RESULT_OK, Intent().putExtra("group", g).putExtra("issue", i))
            finish()
        }
        findViewById<FrameLayout>(R.id.content).addView(lista)
    }

    companion object {
        private var grupos: List<ImpresaGrupo> = emptyList()

        @JvmStatic
        fun setImpresaGrupo(grupos: List<ImpresaGrupo>?) {
            this.grupos = grupos.orEmpty()
        }
    }
}
