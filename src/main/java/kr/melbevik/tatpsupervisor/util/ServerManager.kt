/*
 * Builds a POST request for each server endpoint and runs it on one shared single-thread executor.
 * Most calls send a JSON object, while uploadImage writes a multipart body by hand. Every request
 * ends in request, which opens the connection, writes the body, reads the reply and calls
 * onSuccessed or onFailed. getExamineeList and setExaminee wrap the caller's handling in their own
 * listeners, which parse or log the reply. Because the executor lives in the companion, every
 * ServerManager instance shares one queue.
 */
package kr.melbevik.tatpsupervisor.util

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

import kr.melbevik.tatpsupervisor.model.Examinee

/**
 * Talks to the exam server. Requests run one at a time on a worker thread, in the order they were
 * made (a refresh after a change sees it), and each listener is called on that thread with the
 * reply body, so callers post their UI work themselves.
 */
class ServerManager(val context: Context) {

    /**
     * onSuccessed gets the raw reply body. onFailed gets one of three texts: the server's message,
     * an exception string, or a local precondition message from uploadImage.
     */
    interface onResultListener {
        fun onSuccessed(comment: String)
        fun onFailed(comment: String)
    }

    interface onRefreshListener {
        fun onReceivedNewList(examinees: ArrayList<Examinee>)
    }

    /**
     * The keys of the {state, process} form that the server replies in and the managers save.
     */
    enum class State(val key: String) {
        /**
         * toString returns the key, so these values stand in directly for JSON key strings, as
         * ProcessManager uses them.
         */
        STATE("state"), SUCCESS("success"), PROCESS("process");
        override fun toString(): String = key
    }

    companion object {
        val TAG = "TAG_ServerManager"
        /**
         * The server's address, ending in "/"; image paths are appended to it.
         */
        var serverURL = "http://127.0.0.1:8517/"
        /**
         * A single thread shared by all instances keeps requests in submission order across the
         * app.
         */
        private val worker = Executors.newSingleThreadExecutor()
    }

    fun login(id: String, pw: String, l: onResultListener) {
        post("login", JSONObject().put("id", id).put("pw", pw), l)
    }

    fun auth(teacherNumber: Int, l: onResultListener) {
        post("auth", JSONObject().put("teacherNumber", teacherNumber), l)
    }

    fun getAppInfo(l: onResultListener) {
        post("appinfo", JSONObject(), l)
    }

    fun getProcessList(l: onResultListener) {
        post("process", JSONObject(), l)
    }

    fun getExamineeList(id: String, pw: String, refreshListener: onRefreshListener) {
        post("examinees", JSONObject().put("id", id).put("pw", pw), object : onResultListener {
            override fun onSuccessed(comment: String) {
                // The reply's examinees array is parsed entry by entry in server order, and the
                // finished list is handed over on the worker thread.
                val array = JSONObject(comment).getJSONArray("examinees")
                val examinees = ArrayList<Examinee>()
                for (i in 0 until array.length()) {
                    examinees.add(Examinee.parse(array.getJSONObject(i)))
                }
                refreshListener.onReceivedNewList(examinees)
            }

            override fun onFailed(comment: String) {
                Log.e(TAG, "examinees : $comment")
            }
        })
    }

    fun setExaminee(examinee: Examinee) {
        post("examinee", examinee.getJSONObject(), object : onResultListener {
            // Success needs no follow-up; only failures are logged.
            override fun onSuccessed(comment: String) {}

            override fun onFailed(comment: String) {
                Log.e(TAG, "examinee : $comment")
            }
        })
    }

    fun logout(id: String, pw: String, l: onResultListener) {
        post("logout", JSONObject().put("id", id).put("pw", pw), l)
    }

    /**
     * Sends the files as one multipart request tagged with type ("profile", "enter", "heat", ...).
     */
    fun uploadImage(id: String?, files: List<File>, type: String, l: onResultListener) {
        // These checks run before anything is queued, so their onFailed call happens synchronously
        // on the caller's thread, unlike every other outcome.
        val missing = files.find { !it.exists() }
        if (id == null || missing != null) {
            l.onFailed(if (id == null) "id is null" else "no file ${missing?.name}")
            return
        }
        // The timestamp makes the boundary unlikely to appear inside image bytes. The same value
        // must appear in the header and in every part line.
        val boundary = "tatp" + System.currentTimeMillis()
        worker.execute {
            request("upload", "multipart/form-data; boundary=$boundary", l) { out ->
                fun part(disposition: String, data: ByteArray) {
                    // Each part opens with two dashes, the boundary and CRLF, then its headers, a
                    // blank line and the data, followed by CRLF, as multipart/form-data lays out.
                    out.write("--$boundary\r\nContent-Disposition: form-data; $disposition\r\n\r\n".toByteArray())
                    out.write(data)
                    out.write("\r\n".toByteArray())
                }
                part("name=\"id\"", id.toByteArray())
                part("name=\"type\"", type.toByteArray())
                // Each file is read fully into memory and sent as its own part under the field
                // name files, in list order.
                files.forEach { part("name=\"files\"; filename=\"${it.name}\"", it.readBytes()) }
                // The boundary followed by two dashes marks the end of the multipart body.
                out.write("--$boundary--\r\n".toByteArray())
            }
        }
    }

    private fun post(path: String, json: JSONObject, l: onResultListener) {
        worker.execute {
            // Kotlin's toByteArray defaults to UTF-8, which matches the charset declared in the
            // content type.
            request(path, "application/json; charset=utf-8", l) { it.write(json.toString().toByteArray()) }
        }
    }

    /**
     * A reply other than 200 fails with the server's "message".
     */
    private fun request(path: String, contentType: String, l: onResultListener, body: (OutputStream) -> Unit) {
        val reply: String
        val ok: Boolean
        try {
            val connection = URL(serverURL + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            // use closes the request stream once the body lambda has written it, before the
            // response code is read.
            connection.outputStream.use(body)
            ok = connection.responseCode == HttpURLConnection.HTTP_OK
            // Replies other than 200 are read from errorStream.
            val stream = if (ok) connection.inputStream else connection.errorStream
            reply = stream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            l.onFailed(e.toString())
            return
        }
        // For example, a 401 reply with body {"message":"x"} gives onFailed the text x, while a
        // JSON body without a message key gives the whole body.
        if (ok) l.onSuccessed(reply) else l.onFailed(JSONObject(reply).optString("message", reply))
    }
}
