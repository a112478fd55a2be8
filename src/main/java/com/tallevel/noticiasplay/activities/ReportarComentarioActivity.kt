package com.tallevel.noticiasplay.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.noticiasplay.fragments.EmailFragment
import com.tallevel.noticiasplay.objects.Comentario
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Denuncia de un comentario (extra "comentario"): un correo al contacto de la app (contact_email)
 * con los datos del comentario, redactado en EmailFragment.
 */
class ReportarComentarioActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val comentario = intent.getSerializableExtra("comentario") as Comentario?
        val destino = Utils.getDataManager(this).getConfig(Config.VAL_CONTACT_EMAIL) ?: ""
        setContenedor({
            EmailFragment.newInstance(
                "Denuncia", destino, "Denuncia de comentario",
                comentario?.comentario ?: "", comentario, ""
            )
        }, savedInstanceState == null, "Denunciar comentario")
    }
}
