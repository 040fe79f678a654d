/*
 * Robolectric tests cover the examinee status board in TATPMainFrameActivity and TATPActivity, QR
 * attendance through the scanner's activity result, the exit and back dialogs, and Examinee's
 * parsing. Board tests sign in as sup1 against a per-test StubServer and wait for three rows. They
 * read five check boxes per row, change data with operator(), press refresh, and read server state
 * back through state(). The last two tests build Examinee from JSON directly and don't use the
 * server's data.
 */
package kr.melbevik.tatpsupervisor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.integration.android.IntentIntegrator

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import kr.melbevik.tatpsupervisor.activity.TATPActivity
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.model.Examinee

@RunWith(RobolectricTestRunner::class)
class StatusTest {
    val server = StubServer()

    @After
    fun tearDown() = server.close()

    /**
     * boxes() reports in this order: index 1 is attendance, 2 is submission and 4 is the app
     * version.
     */
    val allBoxes = listOf(R.id.cb_is_test_installed, R.id.cb_is_attending, R.id.cb_is_submited, R.id.cb_is_sb2, R.id.cb_is_app_version)

    /**
     * row indexes the RecyclerView's laid-out children, so callers wait for the board before
     * reading a row.
     */
    fun boxes(activity: Activity, row: Int): List<Boolean> {
        val view = activity.findViewById<RecyclerView>(R.id.rcv_examinee).getChildAt(row)
        return allBoxes.map { view.findViewById<CheckBox>(it).isChecked }
    }

    /** Waits for the board's three rows and the app versions compared on them. */
    fun waitForBoard(activity: Activity) {
        // && keeps boxes(activity, 0) from running until three children exist. The first row's
        // version box also has to be set before the wait ends.
        waitFor { activity.findViewById<RecyclerView>(R.id.rcv_examinee).childCount == 3 && boxes(activity, 0)[4] }
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * TATPActivity is built without an intent, after signIn has stored the account, and the
     * activity is returned only once the board has loaded.
     */
    fun tatpActivity(): TATPActivity {
        signIn("sup1", "pass1")
        return Robolectric.buildActivity(TATPActivity::class.java).setup().get().also { waitForBoard(it) }
    }

    /**
     * The scan must be started with IntentIntegrator.REQUEST_CODE. The contents go back in
     * SCAN_RESULT, the extra from which IntentIntegrator reads a scan.
     */
    fun scan(activity: Activity, contents: String) {
        activity.findViewById<View>(R.id.bottom_btn_main).performClick()
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode)
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
    }

    /**
     * Only the first supervisor's examinees are searched, and single() fails unless exactly one
     * examinee has the number. "-1" stands for no date.
     */
    fun loginDate(number: String): String {
        val examinees = server.state().getJSONArray("supervisors").getJSONObject(0).getJSONArray("examinees")
        return (0 until examinees.length()).map { examinees.getJSONObject(it) }.single { it.getString("number") == number }.getString("loginDate")
    }

    /** Status and attendance in the frame: the board with its boxes, then a scanned code marks attendance. */
    @Test
    fun frameBoardShowsExamineesAndTakesAttendance() {
        val frame = next(signIn("sup1", "pass1"), TATPMainFrameActivity::class.java)
        waitForBoard(frame)
        assertEquals("※ 시험과목(BASIC, INTER, ADVAN)", text(frame, R.id.tv_test_guide))
        assertEquals("시험장 : 서울 제1고사장", text(frame, R.id.tv_test_location))
        val rows = frame.findViewById<RecyclerView>(R.id.rcv_examinee)
        assertEquals(listOf("1", "2", "3"), (0..2).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_number).text.toString() })
        // Row 0 has all five boxes set, row 1 only installed, and row 2 none.
        assertEquals(listOf(true, true, true, true, true), boxes(frame, 0))
        assertEquals(listOf(true, false, false, false, false), boxes(frame, 1))
        assertEquals(listOf(false, false, false, false, false), boxes(frame, 2))

        // A code whose number, 9999, is not on the board is refused. The number in the next code,
        // 1202, is echoed in the toast and marked as attended.
        scan(frame, "s-9999-01000000000")
        assertEquals("s-9999-01000000000 은 현재 목록에 없습니다. 다시 시도하거나 QR코드를 확인해주세요.", ShadowToast.getTextOfLatestToast())

        scan(frame, "s-1202-01033334444")
        assertEquals("1202 출석되었습니다. 출석시간을 확인해주세요.", ShadowToast.getTextOfLatestToast())
        waitFor { boxes(frame, 1)[1] }
        // Only 1202's loginDate changed on the server; 1203 keeps "-1".
        assertTrue(loginDate("1202") != "-1")
        assertEquals("-1", loginDate("1203"))
    }

    /** Status and attendance in TATPActivity: a change on the server shows after the refresh button, and a scan. */
    @Test
    fun tatpActivityRefreshesAndTakesAttendance() {
        val activity = tatpActivity()
        assertEquals("※ 시험과목(BASIC, INTER, ADVAN)", text(activity, R.id.tv_test_guide))
        // The server-side submit for 1203 reaches row 2 only after the refresh button is pressed.
        server.operator("examinee", JSONObject().put("number", "1203").put("submitDate", "2026-12-17 11:00:00"))
        activity.findViewById<View>(R.id.btn_refresh).performClick()
        waitFor { boxes(activity, 2)[2] }

        scan(activity, "s-1202-01033334444")
        assertEquals("1202 출석되었습니다. 출석시간을 확인해주세요.", ShadowToast.getTextOfLatestToast())
        waitFor { boxes(activity, 1)[1] }
    }

    fun exitDialogTitle(activity: Activity): String {
        activity.findViewById<View>(R.id.bottom_btn_exit).performClick()
        // The exit dialog uses its own title view, R.id.dialogTitle, and the dialog's title is
        // read from it.
        return (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<TextView>(R.id.dialogTitle).text.toString()
    }

    /** Exit waits for every examinee who logged in to submit; back asks first. */
    @Test
    fun examEndsOnlyWhenEveryLoggedInExamineeSubmitted() {
        val activity = tatpActivity()
        // Once 1202 has logged in without submitting, exit shows the error title. After its
        // submit, the plain end title appears and the positive button finishes the activity.
        server.operator("examinee", JSONObject().put("number", "1202").put("loginDate", "2026-12-17 09:10:00"))
        activity.findViewById<View>(R.id.btn_refresh).performClick()
        waitFor { boxes(activity, 1)[1] }
        assertEquals("시험종료 오류", exitDialogTitle(activity))

        server.operator("examinee", JSONObject().put("number", "1202").put("submitDate", "2026-12-17 10:10:00"))
        activity.findViewById<View>(R.id.btn_refresh).performClick()
        waitFor { boxes(activity, 1)[2] }
        assertEquals("시험종료", exitDialogTitle(activity))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        // A second TATPActivity checks that back asks for confirmation before finishing.
        val other = tatpActivity()
        other.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("앱을 정말 종료합니까?", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(other.isFinishing)
    }

    /**
     * Defaults build an examinee who has not logged in or submitted ("-1"). files sets both
     * sb2_exit and answer_exit.
     */
    fun examinee(padInfo: String, loginDate: String = "-1", submitDate: String = "-1", files: Boolean = true) = Examinee.parse(JSONObject()
        .put("testType", "INTERMEDIATE").put("number", "1").put("name", "n").put("location", "l")
        .put("imageUrl", "a\\/b.jpg").put("padInfo", padInfo).put("phone", "010")
        .put("loginDate", loginDate).put("submitDate", submitDate).put("sb2_exit", files).put("answer_exit", files))

    /**
     * Builds the padInfo string with the installed version codes of both apps.
     */
    fun pad(scratch: Int, tatp: Int) = JSONObject().put("display", "d").put("mac_address", "aa").put("model", "M")
        .put("playscratchApp", JSONObject().put("version", "1").put("version_code", scratch))
        .put("tatpApp", JSONObject().put("version", "1").put("version_code", tatp)).toString()

    @Test
    fun examineeParsingReadsDatesTypeAndFiles() {
        // "INTERMEDIATE" shortens to "INTER", and the escaped slash in imageUrl is read as a plain
        // one. With files true, isSB2File is still false here, yet true for done, whose dates are
        // set.
        val waiting = examinee("", files = true)
        assertEquals("INTER", waiting.testType)
        assertEquals("a/b.jpg", waiting.imageUrl)
        assertEquals(listOf(false, false, false, false), listOf(waiting.isLoggedIn(), waiting.isTestSubmitted(), waiting.isSB2File(), waiting.isTestInstalled()))
        // padInfo "null" counts as not installed, and the login date is stored as
        // convertDateToLong of the string.
        val done = examinee("null", "2026-12-17 09:00:00", "2026-12-17 10:00:00")
        assertEquals(Examinee.convertDateToLong("2026-12-17 09:00:00"), done.logInDate)
        assertEquals(listOf(true, true, true, false), listOf(done.isLoggedIn(), done.isTestSubmitted(), done.isSB2File(), done.isTestInstalled()))
    }

    @Test
    fun padInfoComparesBothAppVersions() {
        // parsePadInfo takes the expected Scratch and TATP codes: 301/120 match, and the device
        // info reads model|mac.
        val same = examinee(pad(301, 120)).apply { parsePadInfo(301, 120) }
        assertTrue(same.isAppVerCorrect())
        assertEquals("M|aa", same.getDeviceInfo())
        // Against 301/120, a Scratch code of 300 is reported as a different version and a TATP
        // code of 0 as not installed.
        val other = examinee(pad(300, 0)).apply { parsePadInfo(301, 120) }
        assertEquals(false, other.isAppVerCorrect())
        assertEquals("1. Scratch\n  (버전이다름)\n2. TATP\n  (설치안됨)", other.getAppVersion())
        // An empty object yields "NONE", and the raw string serves as its device info.
        val broken = examinee("{}").apply { parsePadInfo(301, 120) }
        assertEquals("NONE", broken.getAppVersion())
        assertEquals("{}", broken.getDeviceInfo())
    }
}
