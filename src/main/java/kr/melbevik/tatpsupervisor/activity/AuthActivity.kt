/*
 * Polls the server for the saved account's approval state while the screen is visible and
 * navigates on the answer. onStart schedules a repeating auth request on a Timer thread. Each
 * reply goes to listner, which opens the main frame on "2" and returns to the info screen on "3".
 * Any other value leaves polling running until onStop cancels it.
 */
package kr.melbevik.tatpsupervisor.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import java.util.Timer

import kotlin.concurrent.timer

import org.json.JSONObject

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.ServerManager

class AuthActivity :BaseActivity(){

    companion object{
        val TAG = javaClass.simpleName
        var EVENT_TIMER = 1000 * 8
    }

    val serverManager by lazy{ ServerManager(this) }
    var context :Context? = null

    private var timerTask: Timer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_auth)
    }

    override fun onStart() {
        super.onStart()
        // The period is 5000 ms with no initial delay, so one request goes out at once and then
        // one every 5 s; while no account is saved, each tick does nothing.
        timerTask = timer(initialDelay = 0, period = 1000 * 5, action = {
            AccountSave.account?.let{
                serverManager.auth(it.teacherNumber,listner)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // A cancelled Timer cannot be rescheduled, so onStart starts a new one when the screen
        // shows again.
        timerTask?.cancel()
    }

    val listner = object : ServerManager.onResultListener{
        override fun onSuccessed(comment: String) {
            Log.e(TAG, "onSuccess = $comment")
            // getString throws a JSONException if the reply lacks verify; a value other than "2"
            // or "3" matches no branch, so the next tick simply asks again.
            val verify = JSONObject(comment).getString("verify")
            when(verify){
                "2" ->{ // 승인 성공
                    startActivity(Intent(this@AuthActivity,TATPMainFrameActivity::class.java))
                    finish()
                }
                "3"->{ // 승인 거절
                    runOnUiThread {
                        Toast.makeText(context,"승인이 거절되었습니다. 사진이나 서명을 다시 확인하시고 제출해 주세요.",Toast.LENGTH_LONG).show()
                    }
                    startActivity(Intent(this@AuthActivity,SupervisorInfoActivity::class.java))
                    finish()
                }
            }
        }

        override fun onFailed(comment: String) {

        }

    }

}
