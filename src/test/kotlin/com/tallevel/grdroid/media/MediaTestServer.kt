package com.tallevel.grdroid.media

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.time.Duration

/** Serves a tiny generated WAV (1 s of silence) on 127.0.0.1. */
class MediaTestServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        val bytes = wav()
        server.createContext("/a.wav") { ex ->
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun wav(): ByteArray {
        val rate = 8000
        // 16-bit mono samples take 2 bytes each, so one second at 8000 Hz is 16000 bytes of zeros.
        val data = rate * 2
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            // Writes the n low bytes of v in little-endian order, as the WAV header requires;
            // le(16, 4) writes 10 00 00 00.
            fun le(v: Int, n: Int) = repeat(n) { write(v shr (8 * it) and 0xFF) }
            // The RIFF size is 36 plus the data size, the 44-byte header minus its first 8 bytes.
            writeBytes("RIFF"); le(36 + data, 4); writeBytes("WAVEfmt "); le(16, 4); le(1, 2); le(1, 2)
            le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2); writeBytes("data"); le(data, 4); write(ByteArray(data))
        }
        return out.toByteArray()
    }

    companion object {
        /** Runs the main looper (and the clock the player's threads use) until done() or 10 s. */
        fun runUntil(done: () -> Boolean): Boolean {
            // 500 rounds of 10 ms sleep and 20 ms of looper time give about 10 s of looper time;
            // done() is checked once more after the last round.
            repeat(500) {
                if (done()) return true
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
            return done()
        }
    }
}
