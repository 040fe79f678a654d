package kr.melbevik.tatpsupervisor

import android.os.Looper

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files

import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

import kr.melbevik.tatpsupervisor.util.ServerManager

/**
 * Runs the server replacement (stubs/server) on this machine, fresh for each test, and points the
 * app at it.
 */
class StubServer : AutoCloseable {
    val uploads: File = Files.createTempDirectory("uploads").toFile()
    private val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder("python3", "stubs/server/server.py",
        "--port", "$port", "--uploads", uploads.path).redirectErrorStream(true).start()

    init {
        process.inputStream.bufferedReader().readLine()
        ServerManager.serverURL = "http://127.0.0.1:$port/"
    }

    /** An exam staff call: /operator/supervisor or /operator/examinee. */
    fun operator(path: String, json: JSONObject) {
        val connection = URL("http://127.0.0.1:$port/operator/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toString().toByteArray()) }
        check(connection.responseCode == 200)
    }

    fun state() = JSONObject(URL("http://127.0.0.1:$port/operator/state").readText())

    fun uploaded(id: String, type: String): List<File> =
        File(uploads, "$id/$type").listFiles()?.sortedBy { it.name } ?: listOf()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Runs the main looper until the condition holds: the server answers on worker threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
