package com.tallevel.noticiasplay.comentarios

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.tallevel.noticiasplay.objects.Comentario
import com.tallevel.noticiasplay.objects.ComentariosAgregar

/**
 * Shared by ComentariosFragment and its NuevoComentarioFragment: the article the comments belong
 * to, the form's limits, the answer to a new comment, and the comment just posted.
 */
class ViewModelComentarios : ViewModel()
{
    var comentario: ComentariosAgregar? = null
    var idProducto = 0
    var plaza = 0
    var idElemento = 0
    var tipoElemento = 0
    var maxCharsName = NuevoComentarioFragment.DEFAULT_MAX_CHARS_COMMENT_NAME
    var maxCharsLocation = NuevoComentarioFragment.DEFAULT_MAX_CHARS_COMMENT_LOCATION
    var maxCharsComment = NuevoComentarioFragment.DEFAULT_MAX_CHARS_COMMENT
    val comentarioPublicado = MutableLiveData<Comentario>()

    fun onCommentPosted(nombre: String, texto: String) {
        comentarioPublicado.value = Comentario().apply {
            this.nombre = nombre
            this.comentario = texto
        }
    }
}
