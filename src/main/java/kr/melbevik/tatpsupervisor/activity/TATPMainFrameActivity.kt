/*
 * Shows one fragment at a time in the frame container and turns the fragments' action codes into
 * screen changes and saved progress. The menu buttons swap in the status board, the photo menu or
 * the process menu. Fragments report through onFragmentAction with a message code and an int
 * parameter, and that method moves onto the UI thread, so worker-thread callers may use it. The
 * status board is one lazily built instance whose timer runs from onCreate to onDestroy. The photo
 * and process screens are rebuilt on every visit. PhotoManager and ProcessManager load their data
 * before the first screen is shown.
 */
package kr.melbevik.tatpsupervisor.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.google.zxing.integration.android.IntentIntegrator

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.fragment.BaseFragment
import kr.melbevik.tatpsupervisor.fragment.FragmentCheckProcess
import kr.melbevik.tatpsupervisor.fragment.FragmentExamMain
import kr.melbevik.tatpsupervisor.fragment.FragmentPhotoMain
import kr.melbevik.tatpsupervisor.fragment.FragmentProcessMain
import kr.melbevik.tatpsupervisor.fragment.FragmentTakePhoto
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.PhotoManager
import kr.melbevik.tatpsupervisor.util.ProcessManager

/**
 * Hosts the status board, the photo menu and the process menu, and routes the fragments' actions.
 */
class TATPMainFrameActivity : BaseActivity(), BaseFragment.FragmentActionListener {
    /**
     * These are the message codes passed as msg to onFragmentAction. The param that goes with each
     * code is explained where that code is handled.
     */
    companion object {
        const val action_refresh = 1
        const val action_take_photo = 2
        const val action_take_photo_main = 3
        const val action_check_process = 4
        const val action_check_process_complte = 5
    }

    /**
     * The board is kept as one instance so that three things reach the same object: the timer
     * started in onCreate and stopped in onDestroy, the scanner results forwarded in
     * onActivityResult, and the screen the status button shows.
     */
    val fragmentExamMain by lazy { FragmentExamMain() }
    /**
     * Holds the fragment last passed to show, and refresh actions are routed to it. It is null
     * only until the first show in onCreate.
     */
    var fragment: BaseFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_frame)

        // ProcessManager fetches its list asynchronously when no process.dat exists, so
        // examProcessList may still be empty right after this call.
        PhotoManager.getInstance(this).checkPhotoData()
        ProcessManager.getInstance(this).checkProcessData()

        findViewById<Button>(R.id.btn_menu_status).setOnClickListener { show(fragmentExamMain) }
        // The photo and process menus get a new fragment on every click, so each visit reads the
        // managers' current state afresh.
        findViewById<Button>(R.id.btn_menu_photo).setOnClickListener { show(FragmentPhotoMain()) }
        findViewById<Button>(R.id.btn_menu_process).setOnClickListener { show(FragmentProcessMain()) }
        // Refresh goes through the same action path a fragment would use, so it reaches whichever
        // fragment is current.
        findViewById<Button>(R.id.btn_refresh).setOnClickListener { onFragmentAction(action_refresh, 0) }

        show(fragmentExamMain)
        fragmentExamMain.startTimer()
    }

    override fun onDestroy() {
        fragmentExamMain.stopTimer()
        super.onDestroy()
    }

    /**
     * The field is set before the transaction is committed, so a refresh that follows targets the
     * new fragment. replace removes the previous fragment from the container.
     */
    fun show(fragment: BaseFragment) {
        this.fragment = fragment
        supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
    }

    override fun onFragmentAction(msg: Int, param: Int) {
        // Upload results arrive on the server's worker thread.
        runOnUiThread {
            when (msg) {
                action_refresh -> fragment?.onMainActivityAction(action_refresh)
                // param becomes the new photo screen's mode.
                action_take_photo -> show(FragmentTakePhoto().also { it.mode = param })
                // Marks param complete in PhotoManager and saves its settings before the photo
                // menu is rebuilt, so the new menu reads the mark.
                action_take_photo_main -> {
                    PhotoManager.getInstance(this).run {
                        setComplte(param)
                        saveSettingToFile()
                    }
                    show(FragmentPhotoMain())
                }
                // param is the step number, 1 to 4
                action_check_process -> show(FragmentCheckProcess().also { it.selectIndex = param - 1 })
                // Here param goes straight to setComplte, which indexes examProcessList from zero,
                // so it is already zero-based. The list is written to process.dat before the
                // process menu is rebuilt.
                action_check_process_complte -> {
                    ProcessManager.getInstance(this).run {
                        setComplte(param)
                        saveToFile()
                    }
                    show(FragmentProcessMain())
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner is started with this activity, so its result is handed on to the status board.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            fragmentExamMain.onActivityResult(requestCode, resultCode, data)
        }
    }
}
