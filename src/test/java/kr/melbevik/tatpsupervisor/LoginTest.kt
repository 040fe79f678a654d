package kr.melbevik.tatpsupervisor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import kr.melbevik.tatpsupervisor.activity.MainActivity
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    val server = StubServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun approvedSupervisorReachesTheMainFrame() {
        val activity = login("sup1", "pass1")
        waitFor { activity.isFinishing }
        assertEquals(TATPMainFrameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = login("sup1", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast())
    }
}
