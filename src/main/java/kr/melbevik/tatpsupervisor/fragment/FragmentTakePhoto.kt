/*
 * Lets the user capture, review, delete and upload photos for one of three checks chosen by mode:
 * heat check, an in-progress test, or an incident report. onActivityCreated binds PhotoManager's
 * photo list for that mode to a horizontal RecyclerView and sets the title and modeString. The
 * camera button launches CameraActivity with a target file path; onActivityResult shrinks
 * oversized results, appends them and persists the PhotoManager settings. The send button uploads
 * every listed file with the account id and modeString, and resultListener either hands control
 * back to the host through onFragmentAction or reports the failure. mode must be set before
 * onActivityCreated runs.
 */
package kr.melbevik.tatpsupervisor.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileOutputStream

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.activity.EnterActivity
import kr.melbevik.tatpsupervisor.activity.camera.CameraActivity
import kr.melbevik.tatpsupervisor.adapter.ImageViewAdapter
import kr.melbevik.tatpsupervisor.model.CaptureImage
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.PhotoManager
import kr.melbevik.tatpsupervisor.util.ServerManager
import kr.melbevik.tatpsupervisor.viewmodel.ImageViewModel
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity

class FragmentTakePhoto : BaseFragment(), ImageViewAdapter.onClickListener
{
    // Replaced in onActivityCreated by the current mode's photolist from PhotoManager. Adds and
    // removals below go through this reference, and saveSettingToFile is called after each one.
    var imageList: ArrayList<CaptureImage> = ArrayList();

    lateinit var fab:Button;
    lateinit var rcv_images: RecyclerView;
    lateinit var iv_profile: ImageView;

    lateinit var iv_title: ImageView;
    lateinit var tv_title: TextView;
    lateinit var tv_description: TextView;
    lateinit var tv_subdescription: TextView;

    lateinit var pbLoading: ProgressBar;

    // Null only if there was no context when onActivityCreated ran, which is why
    // notifyDataSetChanged is reached through safe calls.
    var adapter: ImageViewAdapter? = null;

    // Lazy, so a context is first used when the toast, server or photo manager is actually needed.
    val toast: Toast by lazy { Toast.makeText(context, null, Toast.LENGTH_SHORT); };
    val serverManager: ServerManager by lazy { ServerManager(attachedContext); }
    val photoManager: PhotoManager by lazy { PhotoManager.getInstance(attachedContext); }

    val imageViewModel: ImageViewModel by lazy {
        ViewModelProviders.of(this).get(ImageViewModel::class.java); }

    var file_index = 0;
    // Index into photoManager.list and selector for the labels. It is one of the MODE_ constants,
    // defaults to MODE_HEAT, and must be set before onActivityCreated reads it.
    var mode = 0;
    // Set in onActivityCreated to heat, testing or report, and used both as the file-name prefix
    // and as the upload category. It stays empty for a mode outside the three constants.
    var modeString = "";

    // An empty list only shows a toast. Otherwise each CaptureImage path is wrapped as a File and
    // all are uploaded in one call. The spinner is shown after the call is made and is hidden only
    // by the failure callback.
    val sendClickListener: View.OnClickListener = View.OnClickListener {
        if (imageList.size == 0){
            toast.setText("사진이 존재하지 않습니다.");
            toast.show();
            return@OnClickListener;
        }

        val captureList: ArrayList<File> = ArrayList();
        imageList.forEach {
            captureList.add(File(it.file));
        }

        serverManager.uploadImage(AccountSave.account?.id, captureList, modeString, resultListener);

        pbLoading.visibility = View.VISIBLE;
    };

    // On success the host is sent the take-photo main action with the current mode; the spinner is
    // not hidden here.
    val resultListener = object : ServerManager.onResultListener {
        override fun onSuccessed(comment: String) {
            Log.d(TAG, "업로드 성공 : " + comment);

            mFileTemp?.delete();
            listner.onFragmentAction(TATPMainFrameActivity.action_take_photo_main, mode);
        }

        // The view updates go through runOnUiThread because they touch views. The photo list is
        // kept, so pressing send again uploads the same files.
        override fun onFailed(comment: String) {
            activity?.runOnUiThread { pbLoading.visibility = View.GONE; toast.setText("사진 업로드를 실패하였습니다.\n'사진전송하기'를 다시 눌러 주세요."); toast.show() };
        }
    }

    // Target of the capture in progress, remembered between launching the camera and
    // onActivityResult.
    var save_image_file: File? = null;
    val mCameraClicked = View.OnClickListener { v ->
        if (context != null) {
            // The name is modeString, an underscore and the mode's running index, inside the
            // app-private resource directory; for heat with index 3 it ends in heat_3.jpg. The
            // index only advances after a successful capture, so a cancelled capture reuses the
            // same name.
            save_image_file = File(activity?.getDir("resource", Context.MODE_PRIVATE)!!.path + "/" + modeString + "_" + photoManager.list[mode].index +".jpg");
            save_image_file?.let {
                if (!it.exists()) {
                    // The empty file exists before CameraActivity receives its path through the
                    // PATH extra.
                    it.createNewFile();
                }
                val intent = Intent(context, CameraActivity::class.java);
                intent.putExtra("PATH", it.absolutePath);
                startActivityForResult(intent, BaseActivity.REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        var resId = R.layout.fragment_take_photo;
        // The host must be a BaseActivity, because the cast throws otherwise. Tablets get the _t
        // layout, which is read through the same view ids.
        val baseActivity = context as BaseActivity
        if (baseActivity.isTabletDevice(baseActivity)) {
            resId = R.layout.fragment_take_photo_t;
        }
        val rootView = inflater.inflate(resId, container, false);

        fab = rootView.findViewById(R.id.fab);
        rcv_images = rootView.findViewById(R.id.rcv_images);
        iv_profile = rootView.findViewById(R.id.iv_profile);

        iv_title = rootView.findViewById(R.id.iv_title);
        tv_title = rootView.findViewById(R.id.tv_title);
        tv_description = rootView.findViewById(R.id.tv_description);
        tv_subdescription = rootView.findViewById(R.id.tv_subdescription);

        pbLoading = rootView.findViewById(R.id.pbLoading);

        return rootView;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState);

        imageList = photoManager.list[mode].photolist;
        adapter = context?.let { ImageViewAdapter(it, imageList, this); }

        fab.setOnClickListener(sendClickListener);

        val manager = LinearLayoutManager(context);
        manager.orientation = LinearLayoutManager.HORIZONTAL;
        rcv_images.layoutManager = manager;
        rcv_images.adapter = adapter;


        iv_profile.setOnClickListener(mCameraClicked);

        // Each mode sets its own title image, title text and description; only the report mode
        // reveals the sub-description.
        if (mode == MODE_HEAT)
        {
            context?.let  {
                iv_title.background =  it.getDrawable(R.drawable.heatcheck_title);
                tv_title.text = " 응시생 발열체크 사진 전송하기 "
            }

            tv_description.text = desc_heat_check;
            modeString = "heat"
        }
        else if (mode == MODE_TESTING)
        {
            context?.let  {
                iv_title.background =  it.getDrawable(R.drawable.testclass_title);
                tv_title.text = " 시험 진행 중 사진 전송하기 "
            }

            tv_description.text = desc_testing;
            modeString = "testing"
        }
        else if (mode == MODE_REPORT)
        {
            context?.let  {
                iv_title.background =  it.getDrawable(R.drawable.report_title);
                tv_title.text = " 특이사항 보고 사진 전송하기 "
            }

            tv_description.text = desc_report;
            tv_subdescription.visibility = View.VISIBLE;

            modeString = "report"
        }
    }

    // Scales each axis independently to the exact target size, so the aspect ratio is kept only if
    // the caller's targets share it. For example, 4000x3000 to 2000x1500 gives ratios of 0.5 and
    // 0.5. Filtering is off.
    fun resizeImage(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap
    {
        val width: Int = image.width;
        val height: Int = image.height;

        val WidthRatio = (maxWidth.toFloat() / width);
        val HeightRatio = (maxHeight.toFloat() / height);

        val ratioMatrix = Matrix();
        ratioMatrix.postScale(WidthRatio, HeightRatio);

        return Bitmap.createBitmap(image, 0, 0, width, height, ratioMatrix, false);
    }

    // Only a successful REQUEST_IMAGE_CAPTURE result is handled; super is called in every case.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        if (resultCode == Activity.RESULT_OK && requestCode == BaseActivity.REQUEST_IMAGE_CAPTURE) {
            if (checkAndResize(save_image_file))
            {
                // Advancing the index before the settings are saved makes the next capture use a
                // new file name.
                photoManager.list[mode].index += 1;
                imageList.add(CaptureImage(save_image_file!!.absolutePath));

                imageViewModel.refresh(imageList);
                adapter?.notifyDataSetChanged();

                photoManager.saveSettingToFile();
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // Returns true whenever a file is given, whether or not it was resized, and false only for
    // null. Files within EnterActivity.MAX_IMAGE_SIZE bytes are left untouched.
    protected fun checkAndResize(file: File? = null): Boolean
    {
        file?.let {
            //사이즈 줄여서 저장
            val orgBitmap = BitmapFactory.decodeFile(file.absoluteFile.toString());
            //리사이징해서 저장
            if (file.length() > EnterActivity.MAX_IMAGE_SIZE)
            {
                // The factor is the size limit divided by the byte length. It is applied to both
                // width and height, so the pixel count shrinks by roughly its square.
                val percent = EnterActivity.MAX_IMAGE_SIZE / file.length();
                val rszW = (orgBitmap.width * percent).toInt()
                val rszH = (orgBitmap.height * percent).toInt()

                val reSizedBitmap = resizeImage(orgBitmap, rszW, rszH);
                // Overwrites the captured file in place with a JPEG at quality 100.
                var fOut = FileOutputStream(file);
                reSizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            }

            return true;
        }

        return  false;
    }

    // Adapter callback for deleting an item. The mode argument is only logged, and position
    // indexes imageList directly.
    override fun click(mode: Int, position: Int) {
        Log.e(TAG, "mode=" + mode + ", pos = " + position);

        imageList.removeAt(position);
        imageViewModel.refresh(imageList);
        adapter?.notifyDataSetChanged();

        photoManager.saveSettingToFile();
    }

    companion object
    {
        // Declared inside the companion, so this refers to the companion object and the tag ends
        // in $Companion.
        val TAG                     = this::class.java.name;

        val desc_heat_check         = "응시생 발열 체크 진행 후 [응시생 명단]표 체온에 기록하여 내용이 모두 보이도록 사진을 찍어 전송합니다.";
        val desc_testing            = "시험 시작 후 시험 진행 중인 모습 (응시생 뒷모습)이 보일 수 있도록 사진을 찍어 전송합니다.";
        val desc_report             = "시험 당일 문제 발생 시 특이사항 보고에 자세하게 내용 기재 후 사진을 찍어 전송합니다.";

        val MAX_IMAGE_SIZE          =   307200.0f;

        // Indices into photoManager.list, compared against mode in onActivityCreated.
        val MODE_HEAT               = 0;
        val MODE_TESTING            = 1;
        val MODE_REPORT             = 2;
    }
}
