/*
 * Holds one checklist entry of a number, a description, a checked flag and an auto-check flag, and
 * converts it to and from JSON using the same four keys both ways.
 */
package kr.melbevik.tatpsupervisor.model

import org.json.JSONObject

data class Checker(var number: String, var desc: String, var checked: Boolean, var autoCheck: Boolean) {
    fun getJSONObject(): JSONObject {
        val obj = JSONObject()
        obj.put("number", number)
        obj.put("desc", desc)
        obj.put("checked", checked)
        obj.put("autoCheck", autoCheck)
        return obj
    }

    companion object {
        /**
         * All four keys are required here, unlike the optional flags in ExamProcess and
         * ExamProcessDetail, so a missing one makes parse throw JSONException.
         */
        fun parse(json: JSONObject): Checker {
            val number      = json.getString("number")
            val desc        = json.getString("desc")
            val checked     = json.getBoolean("checked")
            val autoCheck   = json.getBoolean("autoCheck")
            return Checker(number, desc, checked, autoCheck)
        }
    }
}
