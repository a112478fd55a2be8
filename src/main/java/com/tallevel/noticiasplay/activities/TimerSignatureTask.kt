/*
 * Captures MainActivity.timer as text when built; each run cancels the task once timer is null or
 * its text differs, ignoring case.
 */
package com.tallevel.noticiasplay.activities

import java.util.TimerTask

public class TimerSignatureTask : TimerTask() {
    val signature: String = "" + MainActivity.timer

    override fun run() {
        // Fails if the activity instance was never set
        MainActivity.getInstance()
        if (MainActivity.timer == null || !this.signature.equals(
                "" + MainActivity.timer,
                ignoreCase = true
            )
        ) this.cancel()
    }
}
