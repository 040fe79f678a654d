/*
 * Robolectric tests sign in against a StubServer. They check which screen each account reaches,
 * that the server's error message is shown as a toast, how the saved id is shown, and when the
 * saved photo and process files survive a login. next checks which activity a login leads to.
 * loginData names the two files under the settings directory that the managers write.
 */
package kr.melbevik.tatpsupervisor

import android.app.Activity
import android.widget.EditText

import java.io.File

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

import kr.melbevik.tatpsupervisor.activity.AuthActivity
import kr.melbevik.tatpsupervisor.activity.MainActivity
import kr.melbevik.tatpsupervisor.activity.SupervisorInfoActivity
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.util.PhotoManager
import kr.melbevik.tatpsupervisor.util.ProcessManager

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    val server = StubServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun approvedSupervisorReachesTheMainFrame() {
        next(login("sup1", "pass1"), TATPMainFrameActivity::class.java)
    }

    @Test
    fun routesByApprovalState() {
        // wait1 is routed to AuthActivity and new1 to SupervisorInfoActivity.
        next(login("wait1", "pass1"), AuthActivity::class.java)
        next(login("new1", "pass1"), SupervisorInfoActivity::class.java)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        login("sup1", "wrong")
        // The toast appears only after the server's reply is back.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedIdIsShownInUpperCaseAndANewlineMovesToThePassword() {
        signIn("sup1", "pass1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val id = activity.findViewById<EditText>(R.id.et_id)
        // The id saved by the earlier signIn is shown upper-cased.
        assertEquals("SUP1", id.text.toString())
        id.append("\n")
        assertTrue(activity.findViewById<EditText>(R.id.et_pw).isFocused)
    }

    /** The same user and process version keep the saved data; a new version or user clears it. */
    @Test
    fun anotherUserOrProcessVersionClearsSavedData() {
        fun loginAndSave(id: String): Pair<File, File> {
            val activity = signIn(id, "pass1")
            PhotoManager.getInstance(activity).reset()
            // Writing the lists makes both files exist before the next login.
            ProcessManager.getInstance(activity).saveToFile()
            return loginData(activity)
        }
        val (photo, process) = loginAndSave("sup1")
        // The same user typed in another case keeps both files.
        signIn("SUP1", "pass1")
        assertTrue(photo.exists() && process.exists())

        // Raising processVer for sup1 clears only the process file at the next login.
        server.operator("supervisor", JSONObject().put("id", "sup1").put("processVer", 2))
        signIn("sup1", "pass1")
        assertTrue(photo.exists())
        assertFalse(process.exists())

        loginAndSave("sup1")
        // A login by a different user clears both files.
        signIn("wait1", "pass1")
        assertFalse(photo.exists() || process.exists())
    }

    fun loginData(activity: Activity): Pair<File, File> {
        val settings = activity.getDir("settings", Activity.MODE_PRIVATE)
        // Uses the same directory and process.dat name that ProcessManager writes to.
        return Pair(File(settings, "photo.dat"), File(settings, "process.dat"))
    }
}
