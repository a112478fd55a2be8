/*
 * Builds an alert whose only content is a SeekBar mapped onto the font size, with progress 0 at
 * MIN and the end at MAX. Each move by the user saves the new size in Prefs and reports it to the
 * listener at once. The OK button only closes the dialog.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Prefs

/**
 * Chooses the article font size (MIN to MAX sp); each change is saved and told to the listener.
 */
class FontSizeDialog : DialogFragment() {
    /**
     * A plain field: after the fragment is recreated it is null until it is set again.
     */
    private var listener: OnFontChangeListener? = null

    fun interface OnFontChangeListener {
        fun onFontChange(size: Float)
    }

    fun setOnFontChangeListener(l: OnFontChangeListener?) {
        listener = l
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val seek = SeekBar(ctx)
        // 28 minus 12 gives 16 steps of 1 sp each.
        seek.max = (MAX - MIN).toInt()
        // A saved size of 18 sp puts the thumb at 6. The SeekBar clamps a value outside its range
        // to the nearest end.
        seek.progress = (Prefs.getFontSize(ctx) - MIN).toInt()
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user moves are saved; changes made by code pass through.
                if (!fromUser) return
                // For example, progress 6 gives 12 + 6 = 18 sp.
                val size = MIN + progress
                Prefs.setFontSize(ctx, size)
                listener?.onFontChange(size)
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}

            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.dlg_font_size)
            .setView(seek)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        const val TAG = "FontSizeDialog"
        private const val MIN = 12f
        private const val MAX = 28f
    }
}
