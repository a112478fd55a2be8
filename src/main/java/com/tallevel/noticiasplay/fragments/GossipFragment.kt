/*
 * Lets the reader send the address in config VAL_GOSSIP_EMAIL a photo, a video or a comment, with
 * the subject from VAL_GOSSIP_SUBJECT, through a Compose screen. Photos and videos go through the
 * system content picker, and the picked Uri is attached to a share intent. A comment opens a plain
 * mailto intent. Both go through a chooser.
 */
package com.tallevel.noticiasplay.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.ojo_ciudadano.ui.screens.GossipScreen
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Ojo ciudadano: the reader sends a photo, a video or a comment by email to the address in config
 * gossip_email, with the subject in gossip_subject.
 */
class GossipFragment : Fragment() {

    /**
     * Registered when the fragment is constructed, as registerForActivityResult requires before
     * the fragment is created. A cancelled pick returns null and sends nothing.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendEmail(uri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(inflater.context).apply {
            setContent {
                GossipScreen(
                    onClickPhotos = { pickMedia.launch("image/*") },
                    onClickVideos = { pickMedia.launch("video/*") },
                    onClickComments = { sendEmail(null) }
                )
            }
        }
    }

    private fun sendEmail(adjunto: Uri?) {
        val db = Utils.getDataManager(requireContext())
        val email = db.getConfig(Config.VAL_GOSSIP_EMAIL)
        val intent = if (adjunto == null) {
            // SENDTO with a mailto Uri limits the chooser to email apps.
            Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        } else {
            Intent(Intent.ACTION_SEND).setType(requireContext().contentResolver.getType(adjunto) ?: "*/*")
                .putExtra(Intent.EXTRA_STREAM, adjunto)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The address and subject are added to both kinds of intent.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            .putExtra(Intent.EXTRA_SUBJECT, db.getConfig(Config.VAL_GOSSIP_SUBJECT))
        Log.d(TAG, "sendEmail $email $adjunto")
        try {
            // If starting the chooser throws, the error is only logged and the reader sees
            // nothing.
            startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            Log.d(TAG, "sendEmail ${e.message}")
        }
    }

    companion object {
        private const val TAG = "GossipFragment"
    }
}
