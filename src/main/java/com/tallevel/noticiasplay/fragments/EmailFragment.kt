/*
 * Shows a subject and extra text and, when the send button is tapped, opens a chooser of mail apps
 * with a message addressed to a stored recipient. newInstance writes each value both into the
 * argument Bundle and into companion-object fields. onCreate and onCreateView copy the arguments
 * back into those fields, and sendEmailInvitanos reads only the fields. The send button is wired
 * by a main-thread coroutine about 500 ms after the view is inflated.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.Comentario
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EmailFragment : Fragment() {

    companion object {
        const val TAG = "DetailFragment"
        const val WAIT_DEFAULT = 500
        const val NOMBRE_DESTINO = "nombre_destino"
        const val EMAIL_DESTINO = "email_destino"
        const val EMAIL_ASUNTO = "email_asunto"
        const val TEXTO_EXTRA = "texto_extra"
        const val EMAIL_BODY = "body"
        const val COMENTARIO = "comentario"

        /**
         * Both the Bundle and the shared companion fields get the values. Because textExtra is
         * asserted with !!, a null textExtra throws NullPointerException even though the parameter
         * type allows it.
         */
        fun newInstance(
            nombre: String,
            email: String,
            asunto: String,
            textExtra: String?,
            objComentario: Comentario?,
            emailBody: String
        ): EmailFragment {
            Log.i(
                "EmailFragment", "newInstance()" + "...comentario " + objComentario?.comentario +
                        "newInstance()" + "...nombre: $nombre" + " email: $email" + " txtExtra: $textExtra"
            )
            val fragment = EmailFragment()
            val args = Bundle()
            args.putString(NOMBRE_DESTINO, nombre)
            args.putString(EMAIL_DESTINO, email)
            args.putString(EMAIL_ASUNTO, asunto)
            args.putString(TEXTO_EXTRA, textExtra)
            args.putString(EMAIL_BODY, emailBody)
            // A null comment is stored as null.
            args.putSerializable(COMENTARIO, objComentario)
            // These fields are shared by every instance, so the most recent newInstance call sets
            // what any instance sends until its own arguments are copied back.
            emailNombre = nombre
            emailDestino = email
            emailAsunto = asunto
            textoExtra = textExtra!!
            comentario = objComentario
            this.emailBody = emailBody
            fragment.arguments = args
            return fragment
        }

        /**
         * Process-wide state, empty or null until newInstance or a lifecycle callback fills it.
         */
        var emailNombre = ""
        var emailDestino = ""
        var emailAsunto = ""
        var textoExtra = ""
        var comentario : Comentario?= null
        var emailBody = ""
    }

    /**
     * With a null view nothing is wired, so the button stays inactive if the view is gone by the
     * time the delayed call runs.
     */
    private fun loadUI(view: View?) {

        if (view != null) {
            view.findViewById<View>(R.id.btnSend).setOnClickListener { v -> sendEmailInvitanos()}
        }

    }

    private fun sendEmailInvitanos() {
        val view = view
        // requireActivity() throws IllegalStateException when the fragment is not attached, and
        // this happens before the view check.
        val activity = requireActivity()
        if (view == null) return

        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. The address part is
        // empty, and the recipient goes in EXTRA_EMAIL instead.
        val emailIntent = Intent(
            Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null
            )
        )
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailDestino))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailAsunto)
        var text = ""
        // Each Editable's toString() is put into the body, so an empty field yields an empty value
        // after its label.
        val nombre: Editable? = (view.findViewById<View>(R.id.edt_nombre) as EditText).text
        val email: Editable? = (view.findViewById<View>(R.id.edt_email) as EditText).text
        val comentario : Editable? = (view.findViewById<View>(R.id.edt_comentarios) as EditText).text

        // Without a custom body, the reported comment's data is appended
        if(emailBody.isEmpty()) {
            // When the comment is null, every ?. gives null and the template prints the word
            // "null" for each field.
            text = "\n\nComentario realizado:\n" + "Nombre: ${EmailFragment.comentario?.nombre}\n" +
                    "Fecha: ${EmailFragment.comentario?.fecha}\n" +
                    "Localidad: ${EmailFragment.comentario?.localidad}\n" +
                    "Hora: ${EmailFragment.comentario?.hora}\n" +
                    "Comentario: ${EmailFragment.comentario?.comentario}\n" +
                    "Consecutivo: ${EmailFragment.comentario?.consecutivo}\n" +
                    "Datos: ${EmailFragment.comentario?.tipoWSS}"
        }

        // For example, a body "Hola" and a name "Ana" give "Hola\n\nDatos del denunciante:
        // \nNombre: Ana\n…". The comment block is added only when the body is empty.
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            "$emailBody\n\n" + "Datos del denunciante: \n" +
                    "Nombre: $nombre\n" + "Correo electrónico: $email\n" +
                    "Comentario: $comentario\n" + text
        )

        startActivity(
            Intent.createChooser(
                emailIntent, "Email:"
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The name, recipient and extra text are asserted with !!, so a missing key throws. The
        // subject and body fall back to "".
        if(arguments != null) {
            emailNombre = requireArguments().getString(NOMBRE_DESTINO)!!
            emailDestino = requireArguments().getString(EMAIL_DESTINO)!!
            textoExtra = requireArguments().getString(TEXTO_EXTRA)!!
            // A comment stored as null comes back as null, and the nullable cast keeps it that
            // way.
            comentario = requireArguments().getSerializable(COMENTARIO) as Comentario?
            emailAsunto = requireArguments().getString(EMAIL_ASUNTO) ?: ""
            emailBody = requireArguments().getString(EMAIL_BODY) ?: ""
        } else {
            Log.e("EmailFragment", "onCreateView()" +" IS NOT NULL! ***")
        }

        val view = inflater.inflate(
            R.layout.fragment_email, container, false
        )

        val tvTextoDenuncia = view.findViewById<View>(R.id.tv_text_denuncia) as TextView
        // The subject comes from companion state, reloaded from arguments above.
        tvTextoDenuncia.text = emailAsunto

        val tvTextoExtra = view.findViewById<View>(R.id.tv_texto_extra) as TextView
        tvTextoExtra.text = textoExtra

        // The send button is wired after a short delay, once getView() is available
        CoroutineScope(Dispatchers.Main).launch {
            // Converts the Int 500 to Long milliseconds. After the wait, getView() is null if the
            // view has already been destroyed.
            delay(WAIT_DEFAULT * 1L)
            loadUI(getView())
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only four values are restored here. The subject and body are restored in onCreateView.
        if(arguments != null) {
            emailNombre = requireArguments().getString(NOMBRE_DESTINO)!!
            emailDestino = requireArguments().getString(EMAIL_DESTINO)!!
            textoExtra = requireArguments().getString(TEXTO_EXTRA)!!
            comentario = requireArguments().getSerializable(COMENTARIO) as Comentario?
            Log.e("EmailFragment", "onCreate()" +" IS NOT NULL! ***")
        } else {
            Log.e("EmailFragment", "onCreate()" +" IS NULL!")
        }
    }

}
