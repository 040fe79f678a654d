package kr.melbevik.tatpsupervisor.util

import android.content.Context

import java.io.File

import kr.melbevik.tatpsupervisor.model.ExamProcess

import org.json.JSONArray
import org.json.JSONObject

class ProcessManager private constructor() {
    var context:Context? = null

    companion object {
        @Volatile
        private var instance: ProcessManager? = null
        @JvmStatic
        fun getInstance(context: Context): ProcessManager {
            // The first caller's context is kept, as in PhotoManager.
            return instance ?: synchronized(this) {
                instance ?: ProcessManager().also {
                    it.context = context
                    instance = it
                }
            }
        }
    }
    var examProcessList: ArrayList<ExamProcess> = ArrayList()

    /**
     * Reads the saved steps; without a saved file the list is fetched from the server once and
     * saved with its completion and check flags.
     */
    fun checkProcessData() {
        val file = processFile()
        if (file.exists()) {
            examProcessList = parsingProcess(file.readText())
        } else {
            ServerManager(context!!).getProcessList(object : ServerManager.onResultListener {
                override fun onSuccessed(comment: String) {
                    examProcessList = parsingProcess(comment)
                    saveToFile()
                }

                override fun onFailed(comment: String) {}
            })
        }
    }
    /**
     * The server's reply and the saved file share the {state, process} form.
     */
    private fun parsingProcess(jsonString:String):ArrayList<ExamProcess> {
        val json = JSONObject(jsonString)
        val list = ArrayList<ExamProcess>()
        if (json.getString(ServerManager.State.STATE.toString())
            == ServerManager.State.SUCCESS.toString()) {
            val procesJson = json.getJSONArray(ServerManager.State.PROCESS.toString())
            for (i in 0 until procesJson.length()) {
                val jsonObject = procesJson.getJSONObject(i)
                list.add(ExamProcess.parse(jsonObject))
            }
        }
        return list
    }
    fun saveToFile() {
        val json = JSONObject()
        json.put("state", "success")
        val jArray = JSONArray()
        examProcessList.forEach { jArray.put(it.getJSONObject()) }
        json.put("process",jArray)
        processFile().writeText(json.toString())
    }
    /**
     * Deletes only the file; the next checkProcessData fetches the list again.
     */
    fun initialize() {
        val file = processFile()
        if (file.exists()) {
            file.delete()
        }
    }
    fun isComplete(index:Int):Boolean {
        return examProcessList[index].complete
    }
    /**
     * A step may start only when every step before it is complete.
     */
    fun canProcess(index:Int):Boolean {
        for (i in 0 until index) {
            if (!examProcessList[i].complete) {
                return false
            }
        }
        return true
    }
    fun setComplte(index: Int) {
        examProcessList[index].complete = true
    }
    private fun processFile() = File("${context!!.getDir("settings", Context.MODE_PRIVATE).path}/process.dat")
}
