/*
 * Runs the login screen: it fixes the screen orientation by device type, asks for camera and
 * storage permissions, fills in the last saved ID and sends the typed ID and password to
 * ServerManager.login. The result comes back through resultListener, which reads the context field
 * set in onCreate. On success it stores the parsed Supervisor in AccountSave, resets
 * ProcessManager and PhotoManager when the user or process version has changed, and opens the next
 * screen based on profile image and approval state. On failure it shows the server's message in a
 * reused toast.
 */
package kr.melbevik.tatpsupervisor.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.dialog.LoginDialog
import kr.melbevik.tatpsupervisor.model.Supervisor
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.PhotoManager
import kr.melbevik.tatpsupervisor.util.ProcessManager
import kr.melbevik.tatpsupervisor.util.ServerManager

import org.json.JSONObject

class MainActivity : BaseActivity(false) {
    /**
     * Set to this activity in onCreate; submitLogin and resultListener use it as the Context for
     * ServerManager, AccountSave and the managers, and skip that work while it is null.
     */
    var context : Context? = null

    /**
     * A single Toast is reused for every failure, so a new message replaces the shown text instead
     * of stacking toasts.
     */
    val toast:Toast by lazy { Toast.makeText(this,"",Toast.LENGTH_SHORT) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        Log.e(TAG, "Density:${getDensity()}, DisplaySizeType:${getDisplaySizeType()}")
        // Tablets are locked to landscape and all other devices to portrait.
        if(!isTabletDevice(this))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        setContentView(R.layout.activity_main)

        // These lateinit views must be bound before any listener reads them, because reading an
        // unassigned lateinit field throws.
        btn_login = findViewById(R.id.btn_login)
        et_id = findViewById(R.id.et_id)
        et_pw = findViewById(R.id.et_pw)

        // The permission result is only logged, so login goes ahead whether or not access is
        // granted.
        TedPermission.with(this)
            .setPermissionListener(permissionListener)
            .setPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
            .check()

        val loginDialog = LoginDialog(this)
        loginDialog.setOnDismissListener {
            startActivity(Intent(this,SupervisorInfoActivity::class.java))
            finish()
        }
        btn_login.setOnClickListener(submitLogin)
        et_id.addTextChangedListener(textWatcher)
        // With no saved ID the field stays empty; a saved ID is shown in upper case.
        val id = AccountSave.getPrevUserID(this)
        if(id != null) {
            et_id.setText(id.toUpperCase())
        }
    }

    val permissionListener: PermissionListener = object : PermissionListener {
        override fun onPermissionGranted() {
            Log.e(TAG,"permission is granted.")
        }

        override fun onPermissionDenied(deniedPermissions: List<String>) {
            Log.e(TAG,"permission is not granted.")
        }
    }

    lateinit var btn_login : ImageButton
    lateinit var et_id : EditText
    lateinit var et_pw : EditText

    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Returning early on empty text keeps last() from throwing on an empty sequence.
            if(s == null || s.count() == 0)
                return
            // a newline in the ID field moves focus to the password field
            if(s.last() == '\n') {
                et_pw.requestFocus()
            }
        }
    }

    val resultListener = object : ServerManager.onResultListener {
        override fun onSuccessed(comment: String) {
            // JSONObject throws JSONException if the reply is not valid JSON; if the parsed
            // account is not a Supervisor, nothing further happens.
            AccountSave.account = Supervisor.parse(et_id.text.toString(), et_pw.text.toString(), JSONObject(comment))
            val account = AccountSave.account
            if(account is Supervisor) {
                account.let {
                    val thisContext = context
                    if(thisContext is Context) {
                        val prevID =  AccountSave.getPrevUserID(thisContext)
                        if(prevID is String) {
                            // The comparison ignores case, so "ab12" and "AB12" count as the same
                            // user and nothing is reset; with no stored ID, this reset is skipped.
                            if(prevID.compareTo(it.id, true) != 0) {
                                ProcessManager.getInstance(thisContext).initialize()
                                PhotoManager.getInstance(thisContext).initialize()
                            }
                        }
                        // The ID is saved after the comparison, so the next login is checked
                        // against this one.
                        AccountSave.setUserID(thisContext, it.id)

                        val prevVer = AccountSave.getProcessVer(thisContext)
                        val ver = it.processVer

                        // A missing stored version also counts as a change, so the first login
                        // resets process data and records the version.
                        if(prevVer == null || prevVer != ver) {
                            ProcessManager.getInstance(thisContext).initialize()
                            AccountSave.setProcessVer(thisContext, ver)
                        }
                    }

                    // The ID screen opens only if the profile image is non-empty and appoveState
                    // is neither 0 nor 3; state 1 goes to AuthActivity, and any other state, such
                    // as 2, goes to the main frame.
                    if (it.profileImage.length != 0 && it.appoveState != 0 && it.appoveState != 3) {
                        when(it.appoveState) {
                            1 -> {  //사진인증 미등록 (아직 승인이 되지 않았음)
                                startActivity(Intent(this@MainActivity, AuthActivity::class.java))
                            }
                            else -> {
                                startActivity(Intent(this@MainActivity, TATPMainFrameActivity::class.java))
                            }
                        }
                    } else {
                        // Before the info screen opens, both managers are cleared, whatever state
                        // they held.
                        val thisContext = context
                        if(thisContext is Context) {
                            ProcessManager.getInstance(thisContext).initialize()
                            PhotoManager.getInstance(thisContext).initialize()
                        }
                        startActivity(Intent(this@MainActivity,SupervisorInfoActivity::class.java))
                    }

                    // Finishing removes the login screen, so Back does not return to it.
                    finish()
                }

            }
        }

        override fun onFailed(comment: String) {
            // The callback may arrive off the main thread, and the Toast must be updated on the UI
            // thread.
            runOnUiThread {
                toast.setText(comment)
                toast.show()
            }
        }

    }

    /**
     * Both fields are read when the button is pressed, and each press creates a new ServerManager.
     */
    val submitLogin = View.OnClickListener {
        val serverManager = context?.let { context -> ServerManager(context) }
        serverManager?.login(et_id.text.toString(), et_pw.text.toString(), resultListener)
    }
}
