package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.ImpresaMedia

/**
 * The multimedia of a print edition page; the chosen one opens in the web view.
 */
class ImpresaMultimediaDialog : DialogFragment() {
    private var media: List<ImpresaMedia>? = null

    fun setMedia(media: List<ImpresaMedia>?) {
        this.media = media
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system the list is gone: there is nothing to show.
        if (media.isNullOrEmpty()) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val lst = media.orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_impresa_multimedia)
            .setItems(lst.map { it.titulo ?: it.tipo ?: "" }.toTypedArray()) { _, which ->
                val m = lst[which]
                val url = m.url
                if (url != null) WebviewActivity.openWeb(url, requireContext(), m.titulo, true)
            }
            .create()
    }
}
