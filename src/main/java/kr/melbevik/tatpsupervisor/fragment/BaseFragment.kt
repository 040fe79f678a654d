/*
 * Keeps the host context from attach, exposes it as a FragmentActionListener, and can launch a
 * camera app that saves its photo into a private temp file. The result comes back through
 * onActivityResult with BaseActivity.REQUEST_IMAGE_CAPTURE.
 */
package kr.melbevik.tatpsupervisor.fragment

import android.content.Context
import android.content.Intent
import android.provider.MediaStore

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import java.io.File

import kr.melbevik.tatpsupervisor.util.BaseActivity

open class BaseFragment : Fragment() {

    var mFileTemp: File? = null

    /**
     * The host activity, kept from attach, so that work ending after a detach (a timed refresh, an
     * upload's reply) still reaches it.
     */
    lateinit var attachedContext: Context
    /**
     * The cast throws ClassCastException if the host does not implement FragmentActionListener,
     * and the property also needs onAttach to have run.
     */
    val listner get() = attachedContext as FragmentActionListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    open fun onMainActivityAction(action: Int) {}

    protected fun takePhoto(mContext: Context): Boolean {
        mFileTemp =
                File(activity?.getDir("temp", Context.MODE_PRIVATE)!!.path + "/" + "capture_temp.jpg")

        if (mFileTemp != null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(
                "android.intent.extras.CAMERA_FACING",
                1
            )
            // The authority is the app's package name, so a FileProvider must be declared under
            // that authority.
            val photoURI = FileProvider.getUriForFile(
                mContext,
                mContext.packageName,
                mFileTemp!!.absoluteFile
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            intent.putExtra("return-data", true)

            if (activity != null) {
                if (intent.resolveActivity(activity!!.packageManager) != null) {
                    startActivityForResult(intent, BaseActivity.REQUEST_IMAGE_CAPTURE)
                    return true
                }
            }
        }
        // Also reached when no installed app can handle the capture intent.
        return false
    }

    interface FragmentActionListener {
        fun onFragmentAction(msg: Int, param: Int)
    }
}
