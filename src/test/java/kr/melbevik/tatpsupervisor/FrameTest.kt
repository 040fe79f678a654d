/*
 * Robolectric tests drive TATPMainFrameActivity against a StubServer, covering menu switching,
 * board refresh, photo capture and upload, process checklists and recreation. Each test signs in
 * as sup1, opens the frame and waits until ProcessManager holds four steps, because that list is
 * fetched asynchronously. click and takePhoto idle the main looper after each action. waitFor
 * covers results that arrive from the server's worker thread. Uploads and server state are checked
 * through the stub's records. Persistence is checked by calling restartApp and then opening a new
 * frame.
 */
package kr.melbevik.tatpsupervisor

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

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
import org.robolectric.shadows.ShadowToast

import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.activity.camera.CameraActivity
import kr.melbevik.tatpsupervisor.fragment.FragmentExamMain
import kr.melbevik.tatpsupervisor.fragment.FragmentPhotoMain
import kr.melbevik.tatpsupervisor.fragment.FragmentProcessMain
import kr.melbevik.tatpsupervisor.model.ExamProcess
import kr.melbevik.tatpsupervisor.model.ExamProcessDetail
import kr.melbevik.tatpsupervisor.util.PhotoManager
import kr.melbevik.tatpsupervisor.util.ProcessManager

@RunWith(RobolectricTestRunner::class)
class FrameTest {
    /**
     * Each test instance gets a fresh stub, and tearDown closes it after the test.
     */
    val server = StubServer()

    @After
    fun tearDown() = server.close()

    /** Logs in as sup1 and opens the main frame, once its process list has arrived. */
    fun frame(): TATPMainFrameActivity {
        val frame = next(signIn("sup1", "pass1"), TATPMainFrameActivity::class.java)
        // The tests treat four steps as the full list. Waiting for them means the asynchronous
        // fetch in checkProcessData has finished before any process screen opens.
        waitFor { ProcessManager.getInstance(frame).examProcessList.size == 4 }
        return frame
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling runs the fragment transaction that show committed, so the new screen's views
        // exist for the next lookup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Compares the resource the background bitmap was created from, which is how the send-complete
     * and process-complete marks are recognised.
     */
    fun isMarked(button: View, drawable: Int) = shadowOf(button.background as BitmapDrawable).createdFromResId == drawable

    /** The frame shows the board, switches menus, its refresh button reloads the board, and closing logs out. */
    @Test
    fun frameSwitchesMenusRefreshesTheBoardAndLogsOut() {
        val main = signIn("sup1", "pass1")
        // The frame is built through a controller so the test can later drive pause, stop and
        // destroy.
        val controller = Robolectric.buildActivity(TATPMainFrameActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val frame = controller.get()
        waitFor { ProcessManager.getInstance(frame).examProcessList.size == 4 }
        assertTrue(frame.fragment is FragmentExamMain)
        val board = frame.findViewById<RecyclerView>(R.id.rcv_examinee)
        // The board should list three examinees from the stub.
        waitFor { board.childCount == 3 }

        click(frame, R.id.btn_menu_photo)
        assertTrue(frame.fragment is FragmentPhotoMain)
        click(frame, R.id.btn_menu_process)
        assertTrue(frame.fragment is FragmentProcessMain)
        click(frame, R.id.btn_menu_status)
        assertTrue(frame.fragment is FragmentExamMain)

        // This changes examinee 1203 on the server only. The board shows the change after refresh,
        // which travels through onFragmentAction to the current fragment.
        server.operator("examinee", JSONObject().put("number", "1203").put("name", "최변경"))
        click(frame, R.id.btn_refresh)
        val rows = frame.findViewById<RecyclerView>(R.id.rcv_examinee)
        waitFor { rows.childCount == 3 && text(rows.getChildAt(2), R.id.tv_name) == "최변경" }

        // Destroying the frame also stops the board's timer, and the stub's logouts must then list
        // sup1 alone.
        controller.pause().stop().destroy()
        waitFor { server.state().getJSONArray("logouts").toString() == "[\"sup1\"]" }
    }

    /** The camera's part for CameraActivity, which FragmentTakePhoto starts for a result. */
    fun takePhoto(frame: Activity, width: Int) {
        // Tapping the profile image starts an activity for result. That request intent is replayed
        // into CameraActivity so its PATH extra is the one used.
        click(frame, R.id.iv_profile)
        val request = shadowOf(frame).nextStartedActivityForResult.intent
        installCamera(frame)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request).setup().get()
        // The capture is answered with a square image, the same width given for both sides.
        // CameraActivity then copies it to PATH and finishes.
        answerCapture(camera, width, width)
        assertTrue(camera.isFinishing)
        // The camera's result code is fed back to the frame as the answer to its original request.
        shadowOf(frame).receiveResult(request, shadowOf(camera).resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The heat check's photos: capture, resize, delete, send, and the mark kept after a restart. */
    @Test
    fun heatCheckPhotosAreSentAndMarked() {
        val frame = frame()
        click(frame, R.id.btn_menu_photo)
        click(frame, R.id.btn_photo_tempter)
        click(frame, R.id.fab)
        // Sending with no photos only raises a toast.
        assertEquals("사진이 존재하지 않습니다.", ShadowToast.getTextOfLatestToast())

        // The 1200-wide capture comes back narrower than 1200, while the 60-wide one stays 60, as
        // asserted below.
        takePhoto(frame, 1200)
        takePhoto(frame, 60)
        val photos = PhotoManager.getInstance(frame).list[0].photolist
        assertEquals(2, photos.size)
        assertTrue(BitmapFactory.decodeFile(photos[0].file).width < 1200)
        assertEquals(60, BitmapFactory.decodeFile(photos[1].file).width)

        val images = frame.findViewById<RecyclerView>(R.id.rcv_images)
        // Deleting the first row removes the wide photo from the same list object held in photos.
        images.getChildAt(0).findViewById<View>(R.id.img_delete).performClick()
        assertEquals(1, photos.size)

        click(frame, R.id.fab)
        waitFor { frame.fragment is FragmentPhotoMain }
        // Only the remaining photo is uploaded. It keeps the name heat_1.jpg from its capture
        // position, because deleting the first photo does not rename it.
        assertEquals(listOf("heat_1.jpg"), server.uploaded("sup1", "heat").map { it.name })
        assertTrue(isMarked(frame.findViewById(R.id.btn_photo_tempter), R.drawable.sendcomplete))

        // After restartApp, the complete mark and the one remaining photo must come from saved
        // data.
        restartApp()
        val again = frame()
        assertTrue(PhotoManager.getInstance(again).isComplete(0))
        assertEquals(1, PhotoManager.getInstance(again).list[0].photolist.size)
    }

    @Test
    fun testingAndReportPhotosAreSentUnderTheirType() {
        val frame = frame()
        // Each button is paired with the type its upload must carry, and every pass starts again
        // from the photo menu.
        for ((button, type) in listOf(R.id.btn_photo_testing to "testing", R.id.btn_photo_special to "report")) {
            click(frame, R.id.btn_menu_photo)
            click(frame, button)
            takePhoto(frame, 60)
            click(frame, R.id.fab)
            waitFor { frame.fragment is FragmentPhotoMain }
            assertEquals(listOf("${type}_0.jpg"), server.uploaded("sup1", type).map { it.name })
            assertTrue(isMarked(frame.findViewById(button), R.drawable.sendcomplete))
        }
    }

    /** The first process step: the order of steps, the checklist from the server, the upload and the mark. */
    @Test
    fun firstProcessStepIsCheckedAndUploaded() {
        val frame = frame()
        click(frame, R.id.btn_menu_process)
        click(frame, R.id.btn_check_list_2)
        // Step 2 is refused while step 1 is incomplete, following canProcess.
        assertEquals("앞의 진행순서가 완료되어야 진행할 수 있습니다.", ShadowToast.getTextOfLatestToast())

        click(frame, R.id.btn_check_list_1)
        val rows = frame.findViewById<RecyclerView>(R.id.rcv_check)
        // The rows and the first row's image load asynchronously, so the test waits for both.
        waitFor { rows.childCount == 2 && rows.getChildAt(0).findViewById<ImageView>(R.id.iv_image).drawable != null }
        val first = rows.getChildAt(0)
        val second = rows.getChildAt(1)
        assertEquals("1", text(first, R.id.tv_number))
        assertEquals("감독관 신분증을 확인합니다.", text(first, R.id.tv_contents))
        assertEquals(64, (first.findViewById<ImageView>(R.id.iv_image).drawable as BitmapDrawable).bitmap.width)
        // Subcontents lines are numbered with circled digits, with a newline after each line.
        assertEquals(" ⓵  책상 정리\n ⓶  태블릿 충전 확인\n", text(second, R.id.tv_subcontents))

        first.findViewById<CheckBox>(R.id.cb_check).performClick()
        click(frame, R.id.btn_complete)
        // Completing with one row unchecked is refused with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("전체 진행 순서가 확인(체크)되지 않았습니다."))

        second.findViewById<CheckBox>(R.id.cb_check).performClick()
        click(frame, R.id.btn_complete)
        waitFor { frame.fragment is FragmentProcessMain }
        // Completion uploads exactly one screenshot tagged process_1, and it must decode as an
        // image.
        val screenshot = server.uploaded("sup1", "process_1").single()
        assertTrue(BitmapFactory.decodeFile(screenshot.path).height > 0)
        assertTrue(isMarked(frame.findViewById(R.id.btn_check_list_1), R.drawable.processcomplete))

        restartApp()
        val process = ProcessManager.getInstance(frame()).examProcessList[0]
        assertTrue(process.complete)
        assertTrue(process.detail_list.all { it.checked })
        // Serialising and then parsing the step must round-trip its checklist, which is what
        // process.dat relies on.
        assertEquals(process.detail_list, ExamProcess.parse(process.getJSONObject()).detail_list)
        // Only step 1 is complete, so index 1 may start and index 2 may not.
        assertTrue(ProcessManager.getInstance(frame).canProcess(1))
        assertFalse(ProcessManager.getInstance(frame).canProcess(2))
    }

    /** A step with no rows is completed, and a row with eleven lines and an image the server lacks is shown. */
    @Test
    fun emptyAndUnusualChecklistsAreShown() {
        val frame = frame()
        val steps = ProcessManager.getInstance(frame).examProcessList
        // The lists are edited in memory, so the screens built next read these edited versions.
        steps[0].detail_list.clear()
        // The row has eleven lines, and the path names an image the server lacks. The expected
        // text shows the tenth line circled and the eleventh numbered as plain 11.
        steps[1].detail_list.apply { clear(); add(ExamProcessDetail(1, "d", (1..11).joinToString("\n"), "images/none.png")) }
        click(frame, R.id.btn_menu_process)
        click(frame, R.id.btn_check_list_1)
        // A step with no rows completes at once and still uploads one screenshot.
        click(frame, R.id.btn_complete)
        waitFor { frame.fragment is FragmentProcessMain }
        assertEquals(1, server.uploaded("sup1", "process_1").size)

        click(frame, R.id.btn_check_list_2)
        val rows = frame.findViewById<RecyclerView>(R.id.rcv_check)
        waitFor { rows.childCount == 1 }
        assertTrue(text(rows.getChildAt(0), R.id.tv_subcontents).endsWith(" ⓾  10\n 11  11\n"))
    }

    /** The system rebuilds each screen when it recreates the frame, as after a process restore; the frame then shows the board. */
    @Test
    fun frameIsRecreatedOnEveryScreen() {
        val controller = Robolectric.buildActivity(TATPMainFrameActivity::class.java, shadowOf(signIn("sup1", "pass1")).nextStartedActivity).setup()
        waitFor { ProcessManager.getInstance(controller.get()).examProcessList.size == 4 }
        // Each path is a button sequence starting from the board. After each recreate, the frame
        // must be back on the board.
        for (path in listOf(listOf(), listOf(R.id.btn_menu_photo), listOf(R.id.btn_menu_photo, R.id.btn_photo_special),
                listOf(R.id.btn_menu_process), listOf(R.id.btn_menu_process, R.id.btn_check_list_1))) {
            path.forEach { click(controller.get(), it) }
            // recreate builds a new activity instance, and its onCreate shows the board again.
            controller.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(controller.get().fragment is FragmentExamMain)
        }
    }
}
