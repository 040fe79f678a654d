/*
 * Wraps one image file string and converts it to and from a JSON object under the key "file",
 * which parse requires.
 */
package kr.melbevik.tatpsupervisor.model

import org.json.JSONObject

data class CaptureImage(var file: String) {

    fun getJSONObject(): JSONObject {
        val obj = JSONObject()
        obj.put("file", file)
        return obj
    }

    companion object {
        fun parse(json: JSONObject): CaptureImage {
            val file     = json.getString("file")
            return CaptureImage(file)
        }
    }
}
