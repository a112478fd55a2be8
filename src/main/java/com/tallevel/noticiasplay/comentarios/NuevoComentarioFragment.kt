/*
 * Shows a bottom-sheet form that posts a reader comment and shares ViewModelComentarios with its
 * parent fragment. onViewCreated binds the fields, and setupComentarios adds the length limits,
 * the live character counter, the saved name and the rules link. On a tap, comentar checks the
 * account status and the fields, disables the form and calls enviarComentario. enviarComentario
 * puts a fresh ComentariosAgregar in viewModel.comentario before sending, because the XML handler
 * fills that object and insertarComentarioListener later reads it to choose between success,
 * re-enabling the form and a warning.
 */
package com.tallevel.noticiasplay.comentarios

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.objects.ComentarioAgregadoContentHandler
import com.tallevel.noticiasplay.objects.ComentariosAgregar
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils

class NuevoComentarioFragment : BottomSheetDialogFragment() {

    private lateinit var etNombre: EditText
    private lateinit var etCorreo: EditText
    private lateinit var etLocalidad: EditText
    private lateinit var etComentario: EditText
    private lateinit var chkSaveUser : CheckBox
    private lateinit var btnCommentar: Button

    companion object {
        const val TAG = "NuevoComentarioFragment"
        /**
         * Default limits for comment, name and location lengths; the form itself reads its limits
         * from viewModel.
         */
        const val DEFAULT_MAX_CHARS_COMMENT = 500
        const val DEFAULT_MAX_CHARS_COMMENT_NAME = 50
        const val DEFAULT_MAX_CHARS_COMMENT_LOCATION = 20
    }

    //se comparte con el padreF
    internal val viewModel: ViewModelComentarios by viewModels({ requireParentFragment() })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_bottom_sheet_dialog_new_comment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //para expandir al full screen si el contenido lo requiere
        val bottomSheetDialog = dialog as BottomSheetDialog
        // btnCommentar is bound below before setupComentarios runs, since setupComentarios
        // attaches the click listener without looking the button up again.
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        //para omitir el estado colapsado al cerrar
        bottomSheetDialog.behavior.skipCollapsed = true

        etNombre = view.findViewById(R.id.etNombre)
        etCorreo = view.findViewById(R.id.etEmail)
        etLocalidad = view.findViewById(R.id.etLocalidad)

        etComentario = view.findViewById(R.id.etComentarios)
        btnCommentar = view.findViewById(R.id.btnComentar)

        setupComentarios(view)
    }

    private fun enableForm(enable: Boolean) {
        etNombre.isEnabled = enable
        etLocalidad.isEnabled = enable
        etCorreo.isEnabled = enable
        etComentario.isEnabled = enable
        btnCommentar.isEnabled = enable
    }

    /**
     * Subscriber gate first: when the navigation status is anything but 1, only a toast is shown.
     * Otherwise, after validation passes, the form is disabled until the listener re-enables it,
     * so the comment cannot be sent twice while the request is pending.
     */
    private fun comentar() {
        if (CierreApp.getStatusNav(context) != 1) {
            val msgsolosuscriptor : String = requireContext().getString(R.string.msg_solo_suscriptor)
            Utilities.showCustomToast(msgsolosuscriptor, Toast.LENGTH_LONG, Utils.TOAST_CENTER, requireActivity())
            return
        }
        if (isComentarioValido()) {
            enableForm(false)
            enviarComentario()
        }
    }

    /**
     * Needs a non-empty subscriber id; without one it shows a toast and opens the closure web view
     * instead of sending.
     */
    private fun enviarComentario() {
        if (!Utilities.isNullorEmpty(Cierre.getIdSuscriptor())) {
            // A new object for each send, so the handler does not leave fields from an earlier
            // attempt for the listener to read.
            viewModel.comentario = ComentariosAgregar()
            val nombre = etNombre.text.toString()
            val email = etCorreo.text.toString()
            val localidad = etLocalidad.text.toString()
            val comentario = etComentario.text.toString()
            // Key and value pairs for the request; titularNombre falls back to the account name
            // when the holder name is empty.
            val nuevoComentario = Net.buildContentValues(
                "nombre",
                nombre,
                "email",
                email,
                "localidad",
                localidad,
                "comentario",
                comentario,
                "idproducto",
                viewModel.idProducto.toString(),
                "plaza",
                viewModel.plaza.toString(),
                "idelemento",
                viewModel.idElemento.toString(),
                "tipoElemento",
                viewModel.tipoElemento.toString(),
                "usuario",
                Cierre.getNombreCuenta(),
                "titularId",
                Cierre.getIdSuscriptor(),
                "titularNombre",
                if (!Utilities.isNullorEmpty(Cierre.getTitularNombre())) Cierre.getTitularNombre() else Cierre.getNombreCuenta(),
                "idapp",
                requireActivity().getString(R.string.idgrupo),
                "fpcuenta",
                Utilities.getReffpUser(requireContext())
            )
            Log.d(TAG, "Se envia comentario: $nuevoComentario")
            // Endpoint is the configured base URL with "InsertaComentarios2020" appended.
            val url = Utils.getDataManager(requireActivity()).getConfig(Config.URL_WS_REG_COMENTARIOS) +
                "InsertaComentarios2020"
            Net.downloadXML(
                url, Xml.Encoding.UTF_8,
                ComentarioAgregadoContentHandler(viewModel.comentario), nuevoComentario, null, insertarComentarioListener
            )
        } else {
            val msgComents: String = resources.getString(R.string.msg_comentario_suscriptor)
            Utilities.showCustomToast(
                msgComents, Utils.LENGTH_SHORT,
                Utils.TOAST_CENTER, requireActivity()
            )
            CierreApp.mostrarWebViewCierre(requireActivity(), false, false)
        }
    }

    val insertarComentarioListener: DownloadListener = object : DownloadListener {
        override fun onImagesReady() {}

        // Returns quietly when the fragment view is gone. Only success with estatus "1" counts as
        // posted: the parent is told the name and text through the view model and the sheet
        // closes. Any other result re-enables the form with a generic message. A non-empty vetado
        // then replaces the message, or else palabrotas does, so the server text wins. A toast
        // appears only when the final message is non-empty, and this can happen even after a
        // successful post.
        override fun onXMLReady(success: Boolean) {
            val v = view ?: return
            val context = v.context
            var warning = ""
            if (success) {
                val comentario = viewModel.comentario
                if ("1" == comentario?.estatus) {
                    Utilities.showCustomToast(
                        "Comentario enviado",
                        Toast.LENGTH_SHORT,
                        Utils.TOAST_BOTTOM,
                        context
                    )
                    viewModel.onCommentPosted(etNombre.text.toString(),etComentario.text.toString())
                    dialog?.dismiss()
                } else {
                    enableForm(true)
                    warning =
                        "Error al enviar comentario, por favor intenta más tarde."
                }
            } else {
                enableForm(true)
                warning =
                    "Error al enviar comentario, por favor intenta más tarde."
            }
            val comentario = viewModel.comentario
            if (!Utilities.isNullorEmpty(comentario!!.vetado)) {
                warning = comentario.vetado!!
            } else if (!Utilities.isNullorEmpty(comentario.palabrotas)) {
                warning = comentario.palabrotas!!
            }
            if (!Utilities.isNullorEmpty(warning)) {
                Utilities.showCustomToast(
                    warning,
                    Toast.LENGTH_LONG,
                    Utils.TOAST_CENTER,
                    context
                )
            }
        }
    }

    private fun setupComentarios(view: View) {

        // Error text for an over-long comment: the configured label, or the string resource when
        // the config value is empty.
        val limitChar: String? =
            Utils.getDataManager(requireContext()).getConfig(Config.LABEL_MAX_CHARS_COMMENTS)
                .ifEmpty { getString(R.string.comments_max_chars) }

        // Nombre
        etNombre = view.findViewById(R.id.etNombre)
        val userComments = Prefs.getUserComments(requireActivity())
        // Pre-fills the name saved through the checkbox below, or leaves it blank.
        etNombre.setText(if (!userComments.isNullOrBlank()) Prefs.getUserComments(view.context) else "")
        // Name and location are capped while typing. The comment field has no filter, so it can go
        // past the limit and relies on the counter and validation.
        etNombre.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(viewModel.maxCharsName))

        // Correo
        etCorreo = view.findViewById(R.id.etEmail)

        // Localidad
        etLocalidad = view.findViewById(R.id.etLocalidad)
        etLocalidad.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(viewModel.maxCharsLocation))

        // Comentario
        etComentario = view.findViewById(R.id.etComentarios)
        val tilMaxChars : TextInputLayout = view.findViewById(R.id.tilMaxChars)
        tilMaxChars.isErrorEnabled = true

        // Turns off long-press on the comment field.
        etComentario.isLongClickable = false
        etComentario.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Muestra los caracteres restantes y el aviso de limite excedido
            override fun afterTextChanged(s: Editable?) {
                // Example: with a limit of 500 and 503 characters typed, restantes is -3, the
                // counter shows "-3" and the limit error appears; at 500 or fewer the error is
                // cleared.
                val restantes = viewModel.maxCharsComment - (s?.length ?: 0)
                view.findViewById<TextView>(R.id.tvMaxChar).text = restantes.toString()
                view.findViewById<TextInputLayout>(R.id.tilMaxChars).error =
                    if (restantes < 0) limitChar else null
            }
        })
        // Starting counter value before any typing is the full limit.
        view.findViewById<TextView?>(R.id.tvMaxChar).text =
            viewModel.maxCharsComment.toString()

        // Checkbox
        chkSaveUser = view.findViewById(R.id.chkSaveUser)
        chkSaveUser.isChecked = Prefs.getCheckUserComments(requireActivity())
        // Saves the checkbox state every time it changes. The stored name is updated only while
        // the name field has text: checking saves the current name and unchecking stores an empty
        // string. With a blank field the stored name is left unchanged.
        chkSaveUser.setOnCheckedChangeListener { _, isChecked ->
            Prefs.setCheckUserComments(requireContext(), isChecked)
            if (!etNombre.text.isNullOrBlank()) {
                val nombre = if (isChecked) etNombre.text.toString() else ""
                Prefs.setUserComments(requireContext(), nombre)
            }
        }

        // Boton Comentar
        btnCommentar.setOnClickListener { comentar() }

        //Mensaje de reglamneto

        val tvReglamento = view.findViewById<TextView>(R.id.tvReglamentoComentarios)
        tvReglamento.text = Utilities.fromHtml(getString(R.string.art_msg_advertencia))
        // Opens the configured rules URL in the app web view.
        tvReglamento.setOnClickListener {
            val dm: DataBaseManager = Utils.getDataManager(requireContext())
            val sUrl: String = dm.getConfig(Config.URL_REGLAMENTO)
            WebviewActivity.openWeb(sUrl, requireContext(), "Tipos de suscripciones", true)
        }

    }

    /**
     * Sets or blanks the error on name, email and location together, so every field shows its
     * state at once. It then returns false at the first failing check, in this order: name, email,
     * location, empty comment, comment longer than viewModel.maxCharsComment. Comment problems
     * appear as a snackbar rather than a field error. Returns true when there is no view.
     */
    private fun isComentarioValido(): Boolean {
        view?.let { view ->
            val tilNombre: TextInputLayout = view.findViewById(R.id.tilNombre)
            val tilCorreo: TextInputLayout = view.findViewById(R.id.tilEmail)
            val tilLocalidad: TextInputLayout = view.findViewById(R.id.tilLocalidad)
            val tilMaxChars: TextInputLayout = view.findViewById(R.id.tilMaxChars)
            //deshabilitar errores previos
            tilNombre.error = if (etNombre.text.isNullOrBlank()) getString(R.string.err_nombre) else ""
            tilCorreo.error = if (!Utils.isEmailValid(etCorreo.text.toString())) getString(R.string.err_correo) else ""
            tilLocalidad.error = if (etLocalidad.text.isNullOrBlank()) getString(R.string.err_localidad) else ""
            if (etNombre.text.isNullOrBlank()) {
                return false
            } else if (!Utils.isEmailValid(etCorreo.text.toString())) {
                tilCorreo.error = getString(R.string.err_correo)
                return false
            } else if (etLocalidad.text.isNullOrBlank()) {
                tilLocalidad.error = getString(R.string.err_localidad)
                return false
            } else if (Utilities.isNullorEmpty(etComentario.text.toString())) {
                val msgComent = getString(R.string.err_comentario)
                Snackbar.make(view, msgComent, Snackbar.LENGTH_LONG).show()
                return false
            } else if (etComentario.text.length > viewModel.maxCharsComment) {
                val msgErrorMaxLength = getString(R.string.comments_max_chars)
                Snackbar.make(view, msgErrorMaxLength, Snackbar.LENGTH_LONG).show()
                return false
            }

            return true
        }
        return true
    }

}
