package com.tallevel

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for at most 5 s of real time. */
fun waitFor(done: () -> Boolean) {
    val limite = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < limite) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
