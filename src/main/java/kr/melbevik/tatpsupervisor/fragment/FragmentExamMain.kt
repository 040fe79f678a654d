/*
 * Shows the exam room's examinee roster for the signed-in supervisor, keeps it refreshed from the
 * server and records attendance by scanning QR codes. refresh fetches the roster with the saved
 * account's id and password. The reply goes into the view model, whose observer hands it to the
 * adapter and copies it into the shared list, and app info is then requested so each examinee can
 * parse its pad info. QR matching, printing and pad-info parsing all read that shared list.
 * startTimer repeats refresh on a background timer, and stopTimer logs out and cancels it.
 */
package kr.melbevik.tatpsupervisor.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

import java.io.File
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.adapter.ExamineeViewAdapter
import kr.melbevik.tatpsupervisor.dialog.PrintVerficationsDialog
import kr.melbevik.tatpsupervisor.model.Examinee
import kr.melbevik.tatpsupervisor.model.TestType
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.ServerManager
import kr.melbevik.tatpsupervisor.viewmodel.ExamineeViewModel

class FragmentExamMain : BaseFragment() {

    val TAG by lazy { FragmentExamMain::class.java.simpleName }

    lateinit var tv_test_guide:TextView
    lateinit var rcv_examinee:RecyclerView
    lateinit var bottom_btn_main:Button
    lateinit var tv_test_location:TextView

    var file:File? = null
    var isRealBackPressed = false
    var timer:Timer? = null
    /**
     * Holds the most recent roster, which the view-model observer replaces wholesale on every
     * update.
     */
    val list = ArrayList<Examinee>()
    val TIMER = 60 * 1000L
    /**
     * Built lazily on first use, after attachedContext is available, and given the shared list.
     */
    val adapter by lazy {
        ExamineeViewAdapter(attachedContext, list)
    }
    /**
     * ViewModelProviders.of(this) scopes the view model to this fragment, so its roster outlives
     * configuration changes.
     */
    val examineeViewModel by lazy { ViewModelProviders.of(this).get(ExamineeViewModel::class.java) }
    val serverManager by lazy {
        ServerManager(attachedContext)
    }

    /**
     * One Toast is reused, so each setText and show replaces the previous message instead of
     * queuing another.
     */
    val toast by lazy { Toast.makeText(context, null, Toast.LENGTH_SHORT) }

    /**
     * Calls refresh, then sleeps TIMER (60 000 ms); an interrupt while sleeping breaks the loop
     * and ends the thread.
     */
    var thread: Thread = object : Thread(){
        override fun run() {
            Log.d("${TAG}_Thread", "Thread start")
            while (true){
                try {
                    Log.d("${TAG}_Thread", "now loop")
                    refresh()
                    sleep(TIMER)
                } catch (ex:InterruptedException){
                    break
                }
            }
        }
    }
    var isRefreshable = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_main_status, container, false).also {
        it.run {
            tv_test_guide = this.findViewById(R.id.tv_test_guide)
            rcv_examinee = this.findViewById(R.id.rcv_examinee)
            bottom_btn_main = this.findViewById(R.id.bottom_btn_main)
            tv_test_location = this.findViewById(R.id.tv_test_location)

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val sb = StringBuilder()
        sb.append("※ 시험과목(")
        // With two test types A and B, the text becomes "※ 시험과목(A, B)"; the index check stops a
        // comma after the last entry.
        for (i in TestType.values().indices) {
            val test = TestType.values()[i]

            sb.append(test.getGuideText())

            if(i < TestType.values().size -1 ){
                sb.append(", ")
            }
        }
        sb.append(")")
        tv_test_guide.text = sb.toString()

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; the adapter is
        // updated before the shared list is replaced.
        examineeViewModel.examineeList.observe(viewLifecycleOwner, Observer {
            adapter.setList(it)
            list.clear()
            list.addAll(it)
        })
        rcv_examinee.layoutManager = LinearLayoutManager(context)
        rcv_examinee.adapter = adapter

        bottom_btn_main.setOnClickListener {
            isRefreshable = false
            // Casting context to Activity requires an Activity host; the scan result is parsed in
            // onActivityResult.
            IntentIntegrator(context as Activity).run {
                this.setOrientationLocked(false)
                this.setPrompt("수험번호 QR코드를 인식시켜주세요.")
                this.initiateScan()
            }
        }

        // The verification cards of the listed examinees are printed to this board's file.
        view?.findViewById<Button>(R.id.btn_print)?.setOnClickListener {
            // Each tap points at the same file in the app-private "print" directory.
            file = File(requireContext().getDir("print", Context.MODE_PRIVATE), "verifications.pdf")
            PrintVerficationsDialog(requireContext(), list, file!!).show()
        }

        // With no saved account, let yields null and the label is set to null.
        tv_test_location.text = AccountSave.account?.let {
            String.format("시험장 : %s", it.location)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that are not the scanner's, so those
        // results skip straight to the bottom block.
        val result: IntentResult? =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        result?.let { scanResult ->
            scanResult.contents?.run {
                isRefreshable = false
                // QR content format: s-<number>-<phone>
                list.find {
                    "s-${it.number}-${it.phone}" == this
                }?.apply {
                    // Attendance time is now, in epoch milliseconds, and is sent to the server
                    // right away.
                    this.logInDate = System.currentTimeMillis()
                    serverManager.setExaminee(this)

                    toast.setText("${this.number} 출석되었습니다. 출석시간을 확인해주세요.")
                    toast.show()
                
                    isRefreshable = true
                    super.onActivityResult(requestCode, resultCode, data)
                    refresh()
                    // run, apply and let are inline, so this return leaves onActivityResult itself
                    // and the bottom block does not run.
                    return
                }

                toast.setText("$this 은 현재 목록에 없습니다. 다시 시도하거나 QR코드를 확인해주세요.")
                toast.show()

                // Also exits the whole method, so for an unmatched code neither the flag reset nor
                // super below runs.
                return
            }
        }

        // Reached when the result is not a scan or the scan produced no contents, such as a
        // cancelled scan.
        isRefreshable = true
        super.onActivityResult(requestCode, resultCode, data)
    }
    

    override fun onPause() {
        // deleteOnExit only marks the file for deletion when the process's VM exits; it is not
        // removed here.
        file?.deleteOnExit()
        super.onPause()
    }

    fun refresh(){
        // Without a saved account nothing is fetched and the roster stays as it is.
        AccountSave.account?.let { account ->
            val refreshListener = object : ServerManager.onRefreshListener {
                override fun onReceivedNewList(examinees: ArrayList<Examinee>) {
                    Log.d(TAG, "refreshed : ${examinees.size}")
                    examineeViewModel.refresh(examinees)
                    // Asked after the list is posted, so its reply finds the new list shown.
                    serverManager.getAppInfo(appInfoResultListenr)
                }
            }
            serverManager.getExamineeList(account.id, account.pw, refreshListener)
        }
    }

    fun startTimer(){
        timer = Timer()
        // The first refresh runs after 1200 ms and then every 20 000 ms on the Timer's own thread,
        // so refresh and its listener run off the main thread.
        timer?.schedule(object : TimerTask(){
            override fun run() {
                refresh()
            }
        }, 1200, 20 * 1000)
    }

    fun stopTimer(){
        Log.d(TAG, "stopTimer----")
        // Logout is sent before cancelling; cancel stops future runs but does not stop a refresh
        // already in progress.
        AccountSave.account?.let { account ->
            serverManager.logout(account.id, account.pw, resultListener)
        }

        timer?.cancel()
    }

    override fun onMainActivityAction(action: Int) {
        // Actions other than action_refresh are ignored.
        if (action == TATPMainFrameActivity.action_refresh) {
            refresh()
        }
    }

    val resultListener = object : ServerManager.onResultListener {
        override fun onSuccessed(comment: String) {
            Log.e(TAG, "Logout-$comment")
        }

        // Logout failures are ignored.
        override fun onFailed(comment: String) {
        }

    }

    val appInfoResultListenr = object : ServerManager.onResultListener {
        override fun onSuccessed(comment: String) {
            Log.d(TAG, "success comment = ${comment}")

            // For {"scratch":{"version_code":5},"tatp":{"version_code":9}}, every examinee gets
            // parsePadInfo(5, 9); a missing key makes getJSONObject or getInt throw JSONException.
            val jObj = JSONObject(comment)
            val scratch = jObj.getJSONObject("scratch")
            val tatp = jObj.getJSONObject("tatp")
            // The list and adapter are touched only on the UI thread; if the fragment is detached,
            // activity is null and the update is skipped.
            activity?.runOnUiThread {
                list.forEach { it.parsePadInfo(scratch.getInt("version_code"), tatp.getInt("version_code")) }
                adapter.notifyDataSetChanged()
            }
        }

        override fun onFailed(comment: String) {
            activity?.runOnUiThread {

                toast.setText("AppInfo 얻기에 실패하였습니다.")
                toast.show()
            }
        }
    }
}
