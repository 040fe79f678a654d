package kr.melbevik.tatpsupervisor.activity.camera

import android.content.Intent
import android.os.Bundle

import java.io.File

import kr.melbevik.tatpsupervisor.util.BaseActivity

/**
 * Has the camera take a picture and leaves the JPEG at the path given as the extra "PATH".
 */
class CameraActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!takePhoto(this)) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            mFileTemp!!.copyTo(File(intent.getStringExtra("PATH")!!), true)
            mFileTemp!!.delete()
            setResult(RESULT_OK)
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
