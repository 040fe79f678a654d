package kr.melbevik.tatpsupervisor

import android.widget.EditText
import android.widget.ImageButton

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import kr.melbevik.tatpsupervisor.activity.MainActivity

/**
 * The README's start: Robolectric, the host, launches MainActivity against the server already
 * running, types -Did and -Dpw and taps login, then prints where that leads.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_id).setText(System.getProperty("id", ""))
        activity.findViewById<EditText>(R.id.et_pw).setText(System.getProperty("pw", ""))
        activity.findViewById<ImageButton>(R.id.btn_login).performClick()
        waitFor { activity.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        println(shadowOf(activity).nextStartedActivity?.component?.className ?: ShadowToast.getTextOfLatestToast())
    }
}
