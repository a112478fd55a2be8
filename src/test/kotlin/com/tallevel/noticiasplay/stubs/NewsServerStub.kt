/*
 * Runs the news server as a separate process and gives tests typed calls against it. start
 * launches NewsServer.java and polls config.json until it answers. Reading base for the first time
 * calls start on a free port, so loadConfig, feed, get and post all reach that one server. Calling
 * start directly launches another process and leaves base unset.
 */
package com.tallevel.noticiasplay.stubs

import android.content.ContentValues
import android.content.Context
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.Infostats3
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.parser.ConfigParser
import com.tallevel.noticiasplay.utilities.Utils
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Starts stubs/server/NewsServer.java once per test JVM, on a free port, and stops it at exit. */
object NewsServerStub {
    val base: String by lazy { start() }

    /**
     * ServerSocket(0) takes a port the system chooses and closes it again before the server binds
     * it.
     */
    fun start(port: Int = ServerSocket(0).use { it.localPort }): String {
        var root = File(System.getProperty("user.dir")).absoluteFile
        // Walks up from the working directory until the folder holding stubs/server exists.
        while (!File(root, "stubs/server/NewsServer.java").exists()) root = root.parentFile
        // Uses the running JVM's own java command, or java from the PATH, to run the source file
        // directly.
        val java = ProcessHandle.current().info().command().orElse("java")
        val process = ProcessBuilder(java, "stubs/server/NewsServer.java", "$port", "stubs/data")
            .directory(root).redirectErrorStream(true)
            .redirectOutput(File.createTempFile("newsserver", ".log")).start()
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = "http://127.0.0.1:$port"
        // Up to 300 tries, 200 ms apart, so about a minute plus connection time.
        repeat(300) {
            try {
                (URL("$url/config.json").openConnection() as HttpURLConnection).inputStream.close()
                return url
            } catch (e: Exception) {
                // Stops waiting with an IllegalStateException as soon as the process has died.
                check(process.isAlive) { "NewsServer exited" }
                Thread.sleep(200)
            }
        }
        error("NewsServer did not start")
    }

    /** Stores the served config as the splash does; Utils caches the first DataBaseManager, which may be an earlier test's. */
    fun loadConfig(ctx: Context) {
        val rows = mutableListOf<ContentValues>()
        Net.downloadSyncJSON("$base/config.json", null, ConfigParser(rows))
        listOf(Utils.getDataManager(ctx), DataBaseManager(ctx)).forEach { it.saveConfigs(rows) }
    }

    /** The articles of a served section's feed, as the app parses them. */
    fun feed(ctx: Context, seccion: Int): List<Any?> = ArrayList<Any?>().also {
        JsonDownloader().parser(ArticuloParser(ctx, Infostats3(), it, Header(), ArrayList<Any?>(), seccion)).sync("$base/secciones/$seccion.json")
    }

    fun get(path: String): String = URL(base + path).readText()

    fun post(path: String, body: String, contentType: String): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("Content-Type", contentType)
        c.outputStream.use { it.write(body.toByteArray()) }
        // The whole response body is decoded as UTF-8; an error status makes inputStream throw
        // instead.
        return c.inputStream.use { it.readBytes().decodeToString() }
    }
}
