/*
 * Lets the user take photos, review them in a horizontal list and upload them as a set tagged
 * "enter". Tapping iv_profile calls takePhoto, and each successful capture returns through
 * onActivityResult. That method checks the file and appends it to two parallel lists: captureList
 * for upload and imageList for display through the view model and adapter. Tapping a thumbnail
 * removes that entry from both lists, and the fab sends captureList to the server, whose reply
 * goes to resultListener.
 */
package kr.melbevik.tatpsupervisor.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.adapter.ImageViewAdapter
import kr.melbevik.tatpsupervisor.model.CaptureImage
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.ServerManager
import kr.melbevik.tatpsupervisor.viewmodel.ImageViewModel

class EnterActivity : BaseActivity(true), ImageViewAdapter.onClickListener {
    companion object {
        val TAG = javaClass.name
        var MAX_IMAGE_SIZE :Float= 12f * 128f * 1024f
    }
    /**
     * Suffix for the next file name; it only grows, so removing a thumbnail does not free its
     * number.
     */
    var file_index:Int=0
    var context: Context? = null
    lateinit var fab :Button
    lateinit var rcv_images :RecyclerView
    lateinit var iv_profile :ImageView

    /**
     * Kept index-aligned with captureList: each accepted photo is appended to both, and click
     * removes the same position from both, so an adapter position also names the file to drop.
     */
    val imageList = ArrayList<CaptureImage>()
    val toast by lazy { Toast.makeText(this,null,Toast.LENGTH_SHORT) }
    val serverManager by lazy { ServerManager(this) }
    val adapter by lazy { ImageViewAdapter(this,imageList,this) }
    val imageViewModel by lazy { ViewModelProviders.of(this).get(ImageViewModel::class.java)}

    val captureList = ArrayList<File>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_enter)
        fab= findViewById(R.id.fab)
        rcv_images =findViewById(R.id.rcv_images)
        iv_profile =findViewById(R.id.iv_profile)

        fab.setOnClickListener {
            val account = AccountSave.account
            // No check for a null account or an empty captureList is made here; the result comes
            // back through resultListener.
            serverManager.uploadImage(account?.id,captureList,"enter" ,resultListener)
        }
        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.HORIZONTAL
        rcv_images.layoutManager = manager
        rcv_images.adapter = adapter

        iv_profile.setOnClickListener(mCameraClicked)
    }
    val mCameraClicked = View.OnClickListener {
        context?.let { takePhoto(it) }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when{
            resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE ->{

                val assert_path = getDir("resource", Activity.MODE_PRIVATE).path + "/"
                // The path is built from file_index rather than read from data; with two photos
                // already accepted it ends in resource/enter_2.jpg.
                val img_path = assert_path + "enter_" + file_index + ".jpg"
                val file = File(img_path)
                val filePath = file.absolutePath
                // On false nothing is listed and file_index stays the same, so the next capture is
                // looked up under the same name.
                if(checkAndResize(filePath)){
                    captureList.add(file)
                    file_index++
                    imageList.add(CaptureImage(filePath))
                    imageViewModel.refresh(imageList)
                    adapter.notifyDataSetChanged()
                }


            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun click(mode: Int, position: Int) {
        Log.e(TAG, "mode=$mode, pos = $position")
        // mode is only logged; position must exist in both lists, or removeAt throws
        // IndexOutOfBoundsException.
        captureList.removeAt(position)
        imageList.removeAt(position)
        imageViewModel.refresh(imageList)
        adapter.notifyDataSetChanged()
    }

    val resultListener = object : ServerManager.onResultListener{
        override fun onSuccessed(comment: String) {
            Log.d(TAG, "업로드 성공 : $comment")
            startActivity(Intent(this@EnterActivity,TATPMainFrameActivity::class.java))
            mFileTemp?.delete()
            finish()
        }

        override fun onFailed(comment: String) {
            // A single lazily created Toast is reused, so each failure only changes that toast's
            // text before showing it.
            runOnUiThread {
                val text = "아이디나 파일이 없습니다 : $comment"
                Log.d(TAG, "아이디나 파일이 없습니다 : $comment")
                toast.setText(text)
                toast.show()
            }
        }
    }
}
