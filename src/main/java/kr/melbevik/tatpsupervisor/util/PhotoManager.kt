/*
 * Process-wide store of one Photo entry per mode (heat, testing, report), held in list and
 * persisted as JSON in settings/photo.dat. checkPhotoData loads that file or, when it is missing,
 * rebuilds the defaults with reset and saves them. saveSettingToFile writes list back, while
 * initialize only deletes the file. The completion flags set the order of steps: canProcess allows
 * a step only when every earlier step is complete.
 */
package kr.melbevik.tatpsupervisor.util

import android.content.Context

import java.io.File

import kr.melbevik.tatpsupervisor.model.Photo

import org.json.JSONArray
import org.json.JSONObject

class PhotoManager private constructor() {
    var context:Context? = null

    companion object {
        @Volatile
        private var instance: PhotoManager? = null
        @JvmStatic
        fun getInstance(context: Context): PhotoManager {
            // Double-checked locking: only the context from the first call is kept, and later
            // contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: PhotoManager().also {
                    it.context = context
                    instance = it
                }
            }
        }

        val MODE_HEAT = 0
        var MODE_TESTING = 1
            private set
        var MODE_REPORT = 2
            private set
    }
    var list: ArrayList<Photo> = ArrayList()

    fun checkPhotoData() {
        // context!! requires that getInstance has run first, as it sets context.
        val assert_path = "${context!!.getDir("settings", Context.MODE_PRIVATE).path}/"
        val file = File(assert_path + "photo.dat")
        if (file.exists()) {
            val jsonString = file.readText()
            // Replaces the list outright; if the stored state is not success, the list becomes
            // empty.
            list = parsingDetail(jsonString)
        } else {
            reset()
        }
    }
    fun reset() {
        list.removeAll(list)
        // The range is inclusive, so it builds three incomplete entries with indexes 0, 1 and 2.
        for (i in 0..MODE_REPORT) {
            list.add(Photo(i, false, 0, ArrayList()))
        }
        if (list.size > 0) {
            saveSettingToFile()
        }
    }
    private fun parsingDetail(jsonString:String):ArrayList<Photo> {
        val json = JSONObject(jsonString)
        val list = ArrayList<Photo>()
        // Keys come from ServerManager.State names, so reading a saved file back relies on them
        // matching the literal "state" and "process" written in saveSettingToFile.
        if (json.getString(ServerManager.State.STATE.toString())
            == ServerManager.State.SUCCESS.toString()) {
            val procesJson = json.getJSONArray(ServerManager.State.PROCESS.toString())
            for (i in 0 until procesJson.length()) {
                val jsonObject = procesJson.getJSONObject(i)
                val photo = Photo.parse(jsonObject)
                // Entries that Photo.parse returns as null are dropped, which shifts the indexes
                // of the entries after them.
                photo?.let { list.add(it) }
            }
        }
        return list
    }
    fun saveSettingToFile() {
        val json = JSONObject()
        json.put("state", "success")
        val jArray = JSONArray()
        list.forEach {process ->
            val obj = process.getJSONObject()
            jArray.put(obj)
        }
        json.put("process",jArray)
        val assert_path = "${context!!.getDir("settings", Context.MODE_PRIVATE).path}/"
        val file = File(assert_path + "photo.dat")
        file.writeText(json.toString())
    }
    fun initialize() {
        val assert_path = "${context!!.getDir("settings", Context.MODE_PRIVATE).path}/"
        val file = File(assert_path + "photo.dat")
        if (file.exists()) {
            file.delete()
        }
    }
    fun isComplete(index:Int):Boolean {
        return list[index].complete
    }

    /**
     * canProcess(2) checks entries 0 and 1. For canProcess(0) the range 0..-1 is empty, so the
     * first step is always allowed.
     */
    fun canProcess(index:Int):Boolean {
        var can = true
        for (i in 0..(index-1)) {
            if (!list[i].complete) {
                can = false
            }
        }
        return can
    }
    fun isAllComplete():Boolean {
        for (process in list) {
            if (!process.complete) {
                return false
            }
        }
        return true
    }
    fun setComplte(index: Int) {
        // Changes only the in-memory list; call saveSettingToFile to persist it.
        list[index].complete = true
    }
}
