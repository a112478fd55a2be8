/*
 * Shows an OK/Cancel alert that cannot be dismissed any other way. Both buttons go through
 * respond, which saves only a yes and then passes the answer to the listener of the hosting
 * ComentariosActivity. In any other host the answer is only saved, and even then only when it is a
 * yes.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.ComentariosActivity
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Asks before showing the readers' comments. An accepted answer is saved (allow_view_comments),
 * so it is not asked again; the answer goes to ComentariosActivity's listener.
 */
class AllowViewCommentsDialog : DialogFragment() {

    fun interface DialogResponse {
        fun onResponse(allowComms: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps are ignored, so the dialog closes only through one of its
        // buttons.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_allow_comments_title)
            .setMessage(R.string.dlg_allow_comments_msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> respond(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> respond(false) }
            .create()
    }

    private fun respond(allow: Boolean) {
        // A no is not saved, so the question is asked again the next time.
        if (allow) Utils.getDataManager(context).saveConfig(Config.ALLOW_VIEW_COMMENTS, "1", true)
        (activity as? ComentariosActivity)?.getAllowListener()?.onResponse(allow)
    }

    companion object {
        fun newInstance() = AllowViewCommentsDialog()
    }
}
