/*
 * Holds one numbered detail of an exam process and maps it to JSON, where desc and subDesc are
 * stored under the longer keys "description" and "subDescription".
 */
package kr.melbevik.tatpsupervisor.model

import org.json.JSONException
import org.json.JSONObject

data class ExamProcessDetail(var number: Int, var desc: String, var subDesc: String, var image: String, var checked: Boolean = false) {

    fun getJSONObject(): JSONObject {
        val obj = JSONObject()
        obj.put("number", number)
        obj.put("description", desc)
        obj.put("subDescription", subDesc)
        obj.put("image", image)
        obj.put("checked", checked)
        return obj
    }

    companion object {
        fun parse(json: JSONObject): ExamProcessDetail {
            val number  = json.getInt("number")
            val desc    = json.getString("description")
            val subDesc = json.getString("subDescription")
            val image   = json.getString("image")
            var checked = false
            // Only checked is optional: a missing or unreadable value leaves it false, while the
            // other four keys throw JSONException if absent.
            try {
                checked = json.getBoolean("checked")
            } catch (_: JSONException) {}

            return ExamProcessDetail(number, desc, subDesc, image, checked)
        }
    }
}
