/*
 * Robolectric tests drive the supervisor's path from login through registration in
 * SupervisorInfoActivity, the approval wait in AuthActivity, and the entry photos of
 * EnterActivity. Each test runs against a StubServer that this instance creates and tearDown
 * closes. Activities are chained with next(): it waits for the current one to finish, asserts
 * which activity it started, and builds that activity from the intent. operator() plays the exam
 * staff's side. uploaded() and state() read back what the app sent.
 */
package kr.melbevik.tatpsupervisor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.gcacace.signaturepad.views.SignaturePad

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import kr.melbevik.tatpsupervisor.activity.AuthActivity
import kr.melbevik.tatpsupervisor.activity.EnterActivity
import kr.melbevik.tatpsupervisor.activity.SupervisorInfoActivity
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.util.AccountSave

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * Constructing StubServer starts the server process, points ServerManager at it, and clears
     * the app's singletons and account through restartApp.
     */
    val server = StubServer()

    @After
    fun tearDown() = server.close()

    /**
     * Draws one stroke with events 10 ms apart, so the pad receives a path rather than a single
     * point. The last move, at i = 20, lands on (20 + 160, 20 + 60) = (180, 80), which is where
     * the ACTION_UP is placed 220 ms after the down.
     */
    fun sign(pad: SignaturePad) {
        val time = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        for (i in 1..20) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 20f + i * 8, 20f + i * 3, 0))
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 180f, 80f, 0))
    }

    /**
     * If a tap shows no toast, the previous toast's text comes back, so each assertion relies on
     * every failed check showing its own message.
     */
    fun submitToast(activity: Activity): CharSequence? {
        activity.findViewById<ImageButton>(R.id.btn_submit).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Registration from the login of a supervisor with no photo: the checks in order, the camera's
     * thumbnail, a signature cleared and signed again, then the upload.
     */
    fun register() {
        val activity = next(login("new1", "pass1"), SupervisorInfoActivity::class.java)
        assertEquals("new1", activity.findViewById<TextView>(R.id.tv_id).text.toString())
        assertEquals("부산 제2고사장", activity.findViewById<TextView>(R.id.tv_location).text.toString())
        assertEquals("2", activity.findViewById<TextView>(R.id.tv_test_member_count).text.toString())

        // The three checks run in order: the agreement box, the photo, then the signature. Fixing
        // one check makes the next message appear.
        assertEquals("감독관의 의무에 대해 동의하지 않으면 진행할 수 없습니다.", submitToast(activity))
        activity.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        assertEquals("감독관 사진이 보이도록 찍어 주세요.", submitToast(activity))

        val photo = activity.findViewById<ImageView>(R.id.iv_profile)
        photo.performClick()
        // Tapping the photo starts an activity for result. It is answered here with a bitmap in
        // the "data" extra rather than with a file written to EXTRA_OUTPUT.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        // The size and colour of the bitmap don't matter; the test only checks that the ImageView
        // ends up with a drawable.
        val thumbnail = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", thumbnail))
        assertTrue(photo.drawable != null)
        assertEquals("서명을 부탁 드립니다.", submitToast(activity))

        val pad = activity.findViewById<SignaturePad>(R.id.signature_pad)
        sign(pad)
        assertTrue(activity.checkSignatureImage())
        val clear = ArrayList<View>()
        // The clear button is found by its label; single() fails unless exactly one view carries
        // that text.
        activity.window.decorView.findViewsWithText(clear, "서명 지우기", View.FIND_VIEWS_WITH_TEXT)
        clear.single().performClick()
        assertFalse(activity.checkSignatureImage())
        sign(pad)
        // Once all three checks pass, the tap leads to AuthActivity instead of showing a toast, so
        // the tap isn't routed through submitToast.
        activity.findViewById<ImageButton>(R.id.btn_submit).performClick()
        next(activity, AuthActivity::class.java)

        // The server stores exactly one file under new1/profile, and that file is the signature.
        val profile = server.uploaded("new1", "profile").single()
        assertEquals("signature.png", profile.name)
        // The assertion takes new1 to be the second entry of the server's supervisor list;
        // approve_status 1 is expected after a submit.
        val supervisor = server.state().getJSONArray("supervisors").getJSONObject(1)
        assertEquals(1, supervisor.getInt("approve_status"))
    }

    @Test
    fun registersPhotoAndSignatureOnAPhone() = register()

    /**
     * The same flow with the xlarge-land resource qualifiers, so the tablet layouts are loaded.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    fun registersPhotoAndSignatureOnATablet() = register()

    /**
     * Polling stays while the supervisor waits, and again after they leave the screen and
     * come back, and the staff's approval opens the main frame.
     */
    @Test
    fun approvalOpensTheMainFrame() {
        val main = signIn("wait1", "pass1")
        // AuthActivity is built straight from the intent MainActivity started, with no check of
        // its target.
        val controller = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = controller.get()
        // One second of real time lets a poll answer arrive, and idling delivers it. A supervisor
        // who is still waiting must keep the screen open.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // The activity is stopped and brought back before the approval, so polling must start
        // again on return. Otherwise next() times out after 15 s.
        controller.pause().stop().restart().resume()
        server.operator("supervisor", JSONObject().put("id", "wait1").put("approve_status", 2))
        next(activity, TATPMainFrameActivity::class.java)
    }

    @Test
    fun rejectionSendsBackToRegistration() {
        val activity = next(login("wait1", "pass1"), AuthActivity::class.java)
        // approve_status 3 sends the supervisor back to the registration screen with a toast.
        server.operator("supervisor", JSONObject().put("id", "wait1").put("approve_status", 3))
        next(activity, SupervisorInfoActivity::class.java)
        assertEquals("승인이 거절되었습니다. 사진이나 서명을 다시 확인하시고 제출해 주세요.", ShadowToast.getTextOfLatestToast())
    }

    /** EnterActivity, which the system starts, takes two photos, drops one and sends the other. */
    @Test
    fun entryPhotosAreSent() {
        signIn("sup1", "pass1")
        // EnterActivity is built with no intent; the account comes from the earlier signIn.
        val activity = Robolectric.buildActivity(EnterActivity::class.java).setup().get()
        installCamera(activity)
        val images = activity.findViewById<RecyclerView>(R.id.rcv_images)
        // Each round taps the photo and answers the capture intent with a JPEG written to
        // EXTRA_OUTPUT.
        repeat(2) {
            activity.findViewById<ImageView>(R.id.iv_profile).performClick()
            answerCapture(activity)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, images.childCount)

        // Deleting row 0 leaves one image; after the upload it is the only file, named
        // enter_1.jpg.
        images.getChildAt(0).findViewById<ImageView>(R.id.img_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, images.childCount)

        activity.findViewById<Button>(R.id.fab).performClick()
        next(activity, TATPMainFrameActivity::class.java)
        assertEquals(listOf("enter_1.jpg"), server.uploaded("sup1", "enter").map { it.name })
    }

    @Test
    fun entryPhotosNeedAnAccount() {
        // With no account, the tap answers with a toast from a worker thread, so the test polls
        // with waitFor instead of reading the toast at once.
        AccountSave.account = null
        val activity = Robolectric.buildActivity(EnterActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.fab).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("아이디나 파일이 없습니다 : id is null", ShadowToast.getTextOfLatestToast())
    }
}
