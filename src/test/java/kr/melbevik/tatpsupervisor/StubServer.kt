package kr.melbevik.tatpsupervisor

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageButton

import androidx.core.content.FileProvider

import java.util.Random

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import kr.melbevik.tatpsupervisor.activity.MainActivity
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.PhotoManager
import kr.melbevik.tatpsupervisor.util.ProcessManager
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
        restartApp()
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

/**
 * A new app process: no singletons, account or FileProvider paths (of an earlier test's data
 * folder) left from the one before; saved files stay.
 */
fun restartApp() {
    for (type in listOf(PhotoManager::class.java, ProcessManager::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    AccountSave.account = null
}

/** Runs the main looper until the condition holds: the server answers on worker threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Launches MainActivity, types the ID and password and taps login. */
fun login(id: String, pw: String): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.et_id).setText(id)
    activity.findViewById<EditText>(R.id.et_pw).setText(pw)
    activity.findViewById<ImageButton>(R.id.btn_login).performClick()
    return activity
}

/** Logs in and waits until MainActivity moves on. */
fun signIn(id: String, pw: String) = login(id, pw).also { activity -> waitFor { activity.isFinishing } }

/** Waits until the activity finishes, then starts the activity it started, as the system would. */
fun <T : Activity> next(from: Activity, type: Class<T>): T {
    waitFor { from.isFinishing }
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** A camera app that the system finds for ACTION_IMAGE_CAPTURE. */
fun installCamera(activity: Activity) {
    shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
}

/** The camera app's part: writes a noisy JPEG to the capture's EXTRA_OUTPUT and answers RESULT_OK. */
fun answerCapture(activity: Activity, width: Int = 64, height: Int = 48) {
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    val random = Random(width.toLong())
    val bitmap = Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or -0x1000000 }, width, height, Bitmap.Config.ARGB_8888)
    activity.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
}
