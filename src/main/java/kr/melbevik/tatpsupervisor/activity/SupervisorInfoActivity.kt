/*
 * Shows the signed-in account's details, takes a camera photo for the profile image and collects a
 * signature, then uploads the whole form as one image. On submit it checks the agreement box, the
 * photo flag and the signature pad in that order. It then renders the form's scroll container into
 * a bitmap, writes it as a PNG in a private directory and hands the file to ServerManager.
 * resultListener opens AuthActivity and finishes on success, or shows a toast on failure.
 */
package kr.melbevik.tatpsupervisor.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.github.gcacace.signaturepad.views.SignaturePad
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.io.FileOutputStream

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.ServerManager

class SupervisorInfoActivity : BaseActivity(false) {

    lateinit var tv_id: TextView
    lateinit var tv_name: TextView
    lateinit var tv_location: TextView
    lateinit var tv_test_number: TextView
    lateinit var tv_test_member_count: TextView
    lateinit var iv_profile: ImageView
    lateinit var btn_submit: ImageButton
    lateinit var cb_agree: CheckBox
    lateinit var signature_pad : SignaturePad

    var currentPhotoPath: String? = null

    lateinit var user_scroll_view: ScrollView
    lateinit var user_scroll_view_h : LinearLayout

    /**
     * One Toast is reused for every message: each caller sets its text and shows it again.
     */
    val toast by lazy {
        Toast.makeText(this, null, Toast.LENGTH_SHORT)
    }

    val REQUEST_IMAGE_CAPTURE = 1000
    var context: Context? = null
    companion object{
        var mFileTemp : File? = null
        lateinit var photoURI : Uri
    }


    val serverManager: ServerManager by lazy {
        ServerManager(this)
    }
    /**
     * Becomes true only when onActivityResult puts a returned image into iv_profile; submit
     * refuses to proceed while it is false.
     */
    var isProfileImage = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Orientation is fixed by device type, which keeps it in line with the scroll view bound
        // below. Submit later picks a container by orientation, and touching the unbound lateinit
        // would throw.
        if(!isTabletDevice(this))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_supervisor_info)

        tv_id = findViewById(R.id.tv_id)
        tv_name = findViewById(R.id.tv_name)
        tv_location = findViewById(R.id.tv_location)
        tv_test_number = findViewById(R.id.tv_test_number)
        tv_test_member_count = findViewById(R.id.tv_test_member_count)
        iv_profile = findViewById(R.id.iv_profile)
        btn_submit = findViewById(R.id.btn_submit)
        cb_agree = findViewById(R.id.cb_agree)
        signature_pad = findViewById(R.id.signature_pad)

        if(!isTabletDevice(this))
            user_scroll_view = findViewById(R.id.user_scroll_view)
        else
            user_scroll_view_h = findViewById(R.id.user_scroll_view_h)

        context = this

        // If no account is stored, the text views keep whatever the layout gives them.
        AccountSave.account?.let {
            tv_id.setText(it.id)
            tv_name.setText(it.name)
            tv_location.setText(it.location)
            tv_test_number.setText(it.testName.toString())
            tv_test_member_count.setText(it.testMemberCount.toString())
        }

        iv_profile.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View) {
                // No output Uri is passed, so the camera app returns only a small thumbnail bitmap
                // in the result extras.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
            }
        })

        btn_submit.setOnClickListener(submit_clicked)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results other than RESULT_OK are forwarded to super; OK results with other request
        // codes are ignored.
        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_IMAGE_CAPTURE) {
                // A missing extra or bitmap leaves the image and isProfileImage unchanged.
                val imageBitmap = data?.extras?.get("data") as Bitmap?
                if(imageBitmap!=null) {
                    iv_profile.setImageBitmap(imageBitmap)
                    isProfileImage=true
                }
            }else if(requestCode == 203){
                // The CropImage result's Uri is treated as a local file path and decoded directly
                // into the profile view.
                val result : CropImage.ActivityResult = CropImage.getActivityResult(data);
                val resultUri : Uri = result.getUri();
                val photo = BitmapFactory.decodeFile(resultUri.path)
                iv_profile.setImageBitmap(photo)
                isProfileImage = true
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Draws view into a bitmap whose height is capped at 5000, scaling the content to fit. For
     * example, totalHeight 8000 and width 1080 give percent 0.625 and a 675 x 5000 bitmap, while
     * heights of 5000 or less give percent 1 and no scaling.
     */
    fun getBitmapFromView(view: View, totalHeight: Int, totalWidth: Int): Bitmap {
        val MAX_WIDTH = 5000

        // 원본 사이즈는 화면 길이에 따라 최대 사이즈를 결정한다.
        val originHeight = Math.min(MAX_WIDTH, totalHeight)

        // 줄이는 비율을 구해야 함.
        val percent = originHeight.toFloat() / totalHeight
        val bitmapWidth = totalWidth * percent
        val bitmapHeight = totalHeight * percent

        val returnedBitmap = Bitmap.createBitmap(bitmapWidth.toInt(), bitmapHeight.toInt(), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(returnedBitmap)
        //Bind a canvas to it
        //Get the view's background
        val bgDrawable = view.background
        // The background is drawn before the scale is applied, so it fills the bitmap at full
        // size.
        if (bgDrawable != null)
        //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas)
        else
        //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE)

        // save and restore confine the scale to the view's own drawing.
        canvas.save();
        // 사이즈 변경을 위해서는 canvas를 줄여야 함
        canvas.scale(percent, percent)

        // draw the view on the canvas
        view.draw(canvas)

        canvas.restore();

        //return the bitmap
        return returnedBitmap
    }

    val resultListener = object :ServerManager.onResultListener{
        override fun onSuccessed(comment: String) {
            Log.d(TAG, "업로드 성공 : $comment")
            startActivity(Intent(this@SupervisorInfoActivity, AuthActivity::class.java))
            mFileTemp?.delete()
            finish()
        }

        override fun onFailed(comment: String) {
            // onFailed switches to the UI thread before touching the toast.
            runOnUiThread(object : Runnable{
                override fun run() {
                    val text = "아이디나 파일이 없습니다 : $comment"
                    Log.d(TAG, "아이디나 파일이 없습니다 : $comment")
                    toast.setText(text)
                    toast.show()
                }

            })
        }

    }

    /**
     * The first failed check shows its message and stops; only when all three pass is the form
     * captured and uploaded.
     */
    val submit_clicked = object : View.OnClickListener{
        override fun onClick(v: View?) {
            if(!cb_agree.isChecked) {
                toast.setText("감독관의 의무에 대해 동의하지 않으면 진행할 수 없습니다.")
                toast.show()
            }else if(!isProfileImage) {
                toast.setText("감독관 사진이 보이도록 찍어 주세요.")
                toast.show()
            }else if(!checkSignatureImage()){
                toast.setText("서명을 부탁 드립니다.")
                toast.show()
            }else {

                // Check the Orientation and
                // Transform to Bitmap
                val bmp = if(this@SupervisorInfoActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The first child's height is the full content height, so parts of the form
                    // scrolled off screen are also captured.
                    getBitmapFromView(user_scroll_view, user_scroll_view.getChildAt(0).getHeight(), user_scroll_view.measuredWidth)
                }else {
                    getBitmapFromView(user_scroll_view_h, user_scroll_view_h.getChildAt(0).getHeight(), user_scroll_view_h.measuredWidth)
                }

                // The name and directory are the same on every submit, so each upload overwrites
                // the previous signature.png.
                val file_path = getDir("signature", Context.MODE_PRIVATE).getPath() + "/"
                val dir = File(file_path)
                val file = File(dir, "signature.png")
                val fOut = FileOutputStream(file)

                // Write bitmap to file
                bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut)
                fOut.flush()
                fOut.close()

                // The account id may be null here. The outcome comes back through resultListener
                // rather than as a return value.
                serverManager.uploadImage(AccountSave.account?.id, listOf(file), "profile", resultListener)
            }
        }
    }

    fun clear_signature(view : View){
        // After clearing, the pad's bitmap is uniform, so checkSignatureImage returns false until
        // the user signs again.
        signature_pad.clear()
    }

    /**
     * Treats the pad as signed when any pixel differs from the pixel at (0,0). It scans column by
     * column and returns true at the first difference. A null bitmap, an empty bitmap or one
     * colour throughout (for example, all transparent) returns false.
     */
    fun checkSignatureImage() : Boolean {
        val signature_imge = signature_pad.getTransparentSignatureBitmap(false) ?: return false

        var color : Int = 0
        for (x in 0..(signature_imge.width - 1)) {
            for (y in 0..(signature_imge.height - 1)) {
                val now_color = signature_imge.getPixel(x, y)
                if(x == 0 && y == 0){
                    color = now_color
                }
                else{
                    if(color.equals(now_color)){
                        continue
                    }else{
                        // 하나라도 다르면 서명을 한 것
                        return true
                    }
                }
            }
        }

        // 모든 color가 같을 경우 서명을 하지 않은 것
        return false
    }
}
