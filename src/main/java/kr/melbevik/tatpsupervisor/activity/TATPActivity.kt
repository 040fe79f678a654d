/*
 * Shows a supervisor the examinees of a test session, keeps that list current from the server, and
 * records attendance by scanning each examinee's QR code. Server results flow from ServerManager
 * into ExamineeViewModel, whose observer copies them into the adapter and into the activity's own
 * list. The exit check, the QR matching and the app-version update all read that local list. A
 * background thread, started in onResume and interrupted in onPause, refreshes the list every
 * TIMER milliseconds while isRefreshable is true. Scanning clears that flag, and handling the scan
 * result sets it again.
 */
package kr.melbevik.tatpsupervisor.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.integration.android.IntentIntegrator

import java.io.File

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.adapter.ExamineeViewAdapter
import kr.melbevik.tatpsupervisor.model.Examinee
import kr.melbevik.tatpsupervisor.model.TestType
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.ServerManager
import kr.melbevik.tatpsupervisor.viewmodel.ExamineeViewModel

import org.json.JSONObject

class TATPActivity : BaseActivity(true) {

    lateinit var tv_test_guide: TextView
    lateinit var rcv_examinee: RecyclerView
    lateinit var btn_refresh: Button

    lateinit var bottom_btn_process: Button
    lateinit var bottom_btn_exit: Button
    lateinit var bottom_btn_main: Button

    /**
     * Local mirror of the latest examinee list, replaced wholesale by the view-model observer; the
     * same instance is handed to the adapter when it is first built.
     */
    val list = ArrayList<Examinee>()

    // Interval between automatic list refreshes, in milliseconds
    val TIMER = 60000L

    val adapter: ExamineeViewAdapter by lazy {
        ExamineeViewAdapter(
            this,
            list
        )
    }

    val examineeViewModel: ExamineeViewModel by lazy {
        ViewModelProviders.of(this).get(ExamineeViewModel::class.java)
    }

    val serverManager: ServerManager by lazy {
        ServerManager(this)
    }

    /**
     * One reused Toast: each message calls setText then show on this instance, so a new message
     * replaces the one on screen instead of queueing another toast.
     */
    val toast: Toast by lazy {
        Toast.makeText(this, null, Toast.LENGTH_SHORT)
    }

    var file: File? = null

    var isRealBackPressed = false

    var thread: Thread =
        object : Thread() {
            override fun run() {
                Log.d("${TAG}_Thread", "Thread start")
                try {
                    while (true) {
                        Log.d("${TAG}_Thread", "now loop")
                        refresh()
                        sleep(TIMER)
                    }
                } catch (e: InterruptedException) {
                    return
                }
            }
        }

    /**
     * Read by the refresh thread built in onResume; the scan button sets it false and
     * onActivityResult sets it true again on every path.
     */
    var isRefreshable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tatp2)

        tv_test_guide = findViewById(R.id.tv_test_guide)
        rcv_examinee = findViewById(R.id.rcv_examinee)
        btn_refresh = findViewById(R.id.btn_refresh)

        bottom_btn_process = findViewById(R.id.bottom_btn_process)
        bottom_btn_exit = findViewById(R.id.bottom_btn_exit)
        bottom_btn_main = findViewById(R.id.bottom_btn_main)

        // Builds the guide as "※ 시험과목(" plus every TestType's guide text joined by ", " plus ")";
        // with three values the separator is added after indices 0 and 1 only, so there is no
        // trailing comma.
        val sb = StringBuilder()
        sb.append("※ 시험과목(")
        for (i in TestType.values().indices) {
            val test = TestType.values()[i]
            sb.append(test.getGuideText())
            if (i < TestType.values().size - 1) {
                sb.append(", ")
            }
        }

        sb.append(")")
        tv_test_guide.text = sb.toString()

        // On each new list the adapter is updated first, then the local mirror is cleared and
        // refilled with the same entries.
        examineeViewModel.examineeList.observe(this, Observer {
            adapter.setList(it)

            list.clear()
            list.addAll(it)
        })

        rcv_examinee.layoutManager = LinearLayoutManager(this)
        rcv_examinee.adapter = adapter

        btn_refresh.setOnClickListener{
            refresh()
        }

        bottom_btn_process.setOnClickListener {
            startActivity(Intent(this, TATPMainFrameActivity::class.java))
        }

        // Exit is blocked only by an examinee who has logged in but not submitted: logInDate 1000
        // with submitDate 0 blocks it, while logInDate 0 (never attended) does not.
        bottom_btn_exit.setOnClickListener {
            var isAllFinished = true
            for (examinee in list) {
                if (examinee.logInDate > 0 && examinee.submitDate <= 0) {
                    isAllFinished = false
                }
            }

            if (isAllFinished) {
                val builder = AlertDialog.Builder(this@TATPActivity)
                val view = layoutInflater.inflate(R.layout.custom_dialog, null)
                val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle)
                val dialogText = view.findViewById<TextView>(R.id.dialogEt)

                dialogTitle.text = "시험종료"
                dialogText.text = "시험을 종료할까요?"
                builder.setView(view)
                    .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            this@TATPActivity.finish()
                        }
                    })
                    .setNegativeButton("취소", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {}
                    }).show()
            } else {
                val builder = AlertDialog.Builder(this@TATPActivity)
                val view = layoutInflater.inflate(R.layout.custom_dialog, null)
                val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle)
                val dialogText = view.findViewById<TextView>(R.id.dialogEt)

                dialogTitle.text = "시험종료 오류"
                dialogText.text = "시험을 제출하지 못한 수험생이 있습니다."

                builder.setView(view).setPositiveButton(
                    "확인",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {}
                    }).show()
            }
        }

        bottom_btn_main.setOnClickListener {
            // Refresh is switched off while the scanner is open; the scan result arrives in
            // onActivityResult.
            isRefreshable = false

            val integrator = IntentIntegrator(this)
            integrator.setOrientationLocked(false)
            integrator.setPrompt("수험번호 QR코드를 인식시켜주세요.")
            integrator.initiateScan()
        }

        // This local ServerManager shadows the lazy property; it requests app info once at start,
        // and the result goes to appInfoResultListenr.
        val serverManager = ServerManager(this)
        serverManager.getAppInfo(appInfoResultListenr)
    }

    /**
     * Decodes the scanner result; null contents (scan cancelled, or a result that is not a scan)
     * only re-enables refreshing and defers to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        result?.contents?.let { contents ->
            isRefreshable = false

            for (examinee in list) {
                // The expected QR text is "s-<number>-<phone>", for example number 12 and phone
                // 0101234 give "s-12-0101234"; only the first matching examinee is handled before
                // returning.
                val code = "s-${examinee.number}-${examinee.phone}"

                if (code == contents) {
                    // Attendance time is set locally to now and sent with setExaminee, then
                    // refresh() pulls the list back from the server.
                    examinee.logInDate = System.currentTimeMillis()
                    serverManager.setExaminee(examinee)

                    toast.setText("${examinee.number} 출석되었습니다. 출석시간을 확인해주세요.")
                    toast.show()

                    isRefreshable = true

                    super.onActivityResult(requestCode, resultCode, data)
                    refresh()
                    return
                }
            }

            // Reached only when no examinee's code equals the scanned text.
            toast.setText("$contents 은 현재 목록에 없습니다. 다시 시도하거나 QR코드를 확인해주세요.")
            toast.show()

            isRefreshable = true
        } ?: run {
            isRefreshable = true

            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A new Thread is built on every resume because a Java Thread cannot be started twice. Each
     * pass refreshes and then sleeps TIMER (60000 ms).
     */
    override fun onResume() {
        thread = object : Thread() {
            override fun run() {
                Log.d("${TAG}_Thread", "Thread start")

                try {
                    while (true) {
                        Log.d("${TAG}_Thread", "now loop")
                        if (isRefreshable) {
                            refresh()
                            sleep(TIMER)
                        }
                    }
                } catch (e: InterruptedException) {
                    // An interrupt from onPause raised during sleep ends the loop here.
                    Log.d("${TAG}_Thread", "Thread finish")
                    return
                }
            }
        }
        thread.start()

        super.onResume()
    }

    override fun onPause() {
        // Stops the refresh loop while the activity is not in the foreground; the next onResume
        // starts a fresh thread.
        thread.interrupt()
        file?.deleteOnExit()

        super.onPause()
    }

    /**
     * Does nothing unless AccountSave.account is set. Otherwise it fetches the examinee list with
     * the supervisor's id and pw. It is called from the refresh button, after a successful scan
     * and from the background thread.
     */
    fun refresh() {
        AccountSave.account?.let { supervisor ->
            serverManager.getExamineeList(supervisor.id, supervisor.pw,
                object : ServerManager.onRefreshListener {
                    override fun onReceivedNewList(examinees: ArrayList<Examinee>) {
                        Log.d(TAG, "refreshed : ${examinees.size}")

                        // Pushing the list into the view model is what reaches the observer in
                        // onCreate. Requesting app info afterwards re-applies the version codes to
                        // the newly received entries.
                        examineeViewModel.refresh(examinees)
                        serverManager.getAppInfo(appInfoResultListenr)
                    }
                })
        }
    }

    override fun onBackPressed() {
        // 2. Instantiate an AlertDialog.Builder with its constructor
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("감독 종료")

        // 4. Set the message by passing a CharSequence or resource id.
        // This will be the ContentView
        builder.setMessage("앱을 정말 종료합니까?")

        // 5. Add the buttons
        builder.setPositiveButton("종료") { dialog, id ->

            // User clicked OK button
            file?.delete()
            // Unlike the exit button, this confirmation does not check for unsubmitted examinees.
            finish()
        }
        builder.setNegativeButton("돌아가기") { dialog, id ->
            // User cancelled the dialog
            dialog?.cancel()
        }


        // 3. Get the AlertDialog from create()
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Expects JSON with "scratch" and "tatp" objects, each holding an int "version_code". org.json
     * throws JSONException if a key is missing. Parsing runs on the calling thread; only the list
     * and adapter updates go to the UI thread.
     */
    val appInfoResultListenr = object : ServerManager.onResultListener {
        override fun onSuccessed(comment: String) {
            Log.d(TAG, "success comment = $comment")

            val json = JSONObject(comment)
            val scratch = json.getJSONObject("scratch")
            val tatp = json.getJSONObject("tatp")
            runOnUiThread {
                // Every examinee receives both version codes through parsePadInfo;
                // notifyDataSetChanged then redraws all rows, since any of them may have changed.
                list.forEach { it.parsePadInfo(scratch.getInt("version_code"), tatp.getInt("version_code")) }
                adapter.notifyDataSetChanged()
            }
        }

        override fun onFailed(comment: String) {
            // The failure toast is posted with runOnUiThread, so it is shown on the UI thread
            // whichever thread delivers this callback.
            runOnUiThread {
                toast.setText("AppInfo 얻기에 실패하였습니다.")
                toast.show()
            }
        }
    }
}
