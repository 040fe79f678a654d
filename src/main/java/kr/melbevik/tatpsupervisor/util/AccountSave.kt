/*
 * Keeps the last user ID and a process version in one private SharedPreferences file, and holds
 * the current Supervisor in memory. Each getter and setter reopens that file by PREF_NAME, so no
 * preferences handle is cached between calls.
 */
package kr.melbevik.tatpsupervisor.util

import android.content.Context

import kr.melbevik.tatpsupervisor.model.Supervisor

object AccountSave {
    val PREF_MODE = Context.MODE_PRIVATE
    var PREF_NAME = "Supervisor"
        private set
    var PREF_USER_ID = "USERID"
        private set
    var PREF_PROCESS_VER = "PROCESS_VER"
        private set

    /**
     * Held only in memory: no method here writes it to preferences.
     */
    var account:Supervisor? = null

    fun getPrevUserID(context: Context): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, PREF_MODE)
        return prefs.getString(PREF_USER_ID, "")
    }
    fun setUserID(context: Context, userid:String) {
        val prefs = context.getSharedPreferences(PREF_NAME, PREF_MODE)
        val editor = prefs.edit()
        editor.putString(PREF_USER_ID, userid)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this already sees the new ID.
        editor.apply()
    }
    fun getProcessVer(context: Context): Int? {
        val prefs = context.getSharedPreferences(PREF_NAME, PREF_MODE)
        // Gives 0 when no version was ever stored; getInt never yields null despite the nullable
        // return type.
        return prefs.getInt(PREF_PROCESS_VER, 0)
    }
    fun setProcessVer(context: Context, ver:Int) {
        val prefs = context.getSharedPreferences(PREF_NAME, PREF_MODE)
        val editor = prefs.edit()
        editor.putInt(PREF_PROCESS_VER, ver)
        editor.apply()
    }
}
