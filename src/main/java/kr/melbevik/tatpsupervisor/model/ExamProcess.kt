/*
 * Models one exam process step with its ordered list of details and converts the whole tree to and
 * from JSON. getJSONObject writes each detail through ExamProcessDetail.getJSONObject under
 * "detail", and parse rebuilds them through ExamProcessDetail.parse, so the keys of the two
 * classes must stay matched.
 */
package kr.melbevik.tatpsupervisor.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class ExamProcess(var serial: Int, var name: String, var complete: Boolean = false) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy starts
     * with an empty list.
     */
    var detail_list: ArrayList<ExamProcessDetail> = ArrayList()

    fun getJSONObject(): JSONObject {
        val obj = JSONObject()
        obj.put("serial", serial)
        obj.put("name", name)
        obj.put("complete", complete)
        val detail = JSONArray()
        for(x in detail_list) {
            detail.put(x.getJSONObject())
        }
        obj.put("detail", detail)
        return obj
    }

    companion object {
        fun parse(json: JSONObject): ExamProcess {
            val serial      = json.getInt("serial")
            val name        = json.getString("name")
            var complete    = false
            // A missing or unreadable "complete" value leaves the step incomplete.
            try {
                complete = json.getBoolean("complete")
            } catch (_: JSONException) {}

            // Each entry of a "detail" array becomes a detail, in array order.
            val process = ExamProcess(serial, name, complete)
            // A missing "detail" array yields a process with no details.
            val detail = json.optJSONArray("detail") ?: JSONArray()
            for (i in 0 until detail.length()) {
                process.detail_list.add(ExamProcessDetail.parse(detail.getJSONObject(i)))
            }
            return process
        }
    }
}
