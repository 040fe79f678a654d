/*
 * Converts a supervisor record between a JSONObject and a Kotlin object. Reading starts at the
 * one-argument parse, which pulls id and pw and passes them to the three-argument parse. That
 * overload can also take credentials supplied apart from the JSON. A missing or wrongly typed
 * field makes either parse return null instead of throwing. getJSONObject writes most fields back,
 * though its key set differs from the one parse reads.
 */
package kr.melbevik.tatpsupervisor.model

import java.io.File

import org.json.JSONObject

data class Supervisor(
    val id : String,
    var pw : String,
    var name : String,
    var location : String,
    var testNumber : Int,
    var testMemberCount : Int,
    var image : File?,
    var testName  : String,
    var teacherNumber : Int,
    var profileImage : String,
    var appoveState : Int,
    var processVer : Int
) {

    /**
     * Leaves out image and appoveState, and writes teacherNumber under the key teacherNumber,
     * while parse reads teacherSerial.
     */
    fun getJSONObject() : JSONObject {
        val json = JSONObject()
        json.put("id",id)
        json.put("pw",pw)
        json.put("name",name)
        json.put("location",location)
        json.put("testNumber",testNumber)
        json.put("testMemberCount",testMemberCount)
        json.put("testName",testName)
        json.put("teacherNumber",teacherNumber)
        json.put("profile_img",profileImage)
        json.put("processVer",processVer)
        return json
    }

    companion object {
        val TAG = "TAG_Supervisor"
        /**
         * A missing id or pw, or any failure in the inner parse, gives null.
         */
        fun parse(json : JSONObject) : Supervisor?
        {
            try {
                val id = json.getString("id")
                val pw = json.getString("pw")
                return parse(id, pw, json)
            }
            catch (e : Exception) {
                return null
            }
        }
        /**
         * Every listed key must be present with the right type. The image always starts as null.
         */
        fun parse(id : String, pw : String, json : JSONObject) : Supervisor?
        {
            try {
                val name = json.getString("name")
                val location = json.getString("location")
                val testNumber = json.getInt("testNumber")
                val testMemberCount = json.getInt("testMemberCount")
                val testName = json.getString("testName")
                val teacherNumber = json.getInt("teacherSerial")
                val profileImage = json.getString("profile_img")
                // Comes from approve_status, a key that getJSONObject does not write.
                val appoveState = json.getInt("approve_status")
                val processVer = json.getInt("processVer")
                return Supervisor(
                    id,
                    pw,
                    name,
                    location,
                    testNumber,
                    testMemberCount,
                    null,
                    testName,
                    teacherNumber,
                    profileImage,
                    appoveState,
                    processVer)
            }
            catch (e : Exception) {
                return null
            }
        }
    }
}
