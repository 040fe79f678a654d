/*
 * Shows four photo buttons in a phone or tablet layout and sends each tap to the host listener as
 * a take-photo action with a mode value. Views are bound in onCreateView and get their click
 * listener in onActivityCreated. On each resume, the buttons whose mode the shared PhotoManager
 * reports complete get the sendcomplete background.
 */
package kr.melbevik.tatpsupervisor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.PhotoManager

class FragmentPhotoMain : BaseFragment(), View.OnClickListener {

    /**
     * These are bound in onCreateView, so onActivityCreated and onResume rely on that callback
     * having run first.
     */
    lateinit var btn_photo_tempter: Button
    lateinit var btn_photo_testing: Button
    lateinit var btn_photo_special: Button
    lateinit var btn_photo_enter: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast requires the host to be a BaseActivity, and isTabletDevice picks the _t tablet
        // layout over the phone layout.
        val rootView = inflater.inflate(if((context as BaseActivity).let { it.isTabletDevice(it) })R.layout.fragment_main_photo_t else R.layout.fragment_main_photo, container, false)
        btn_photo_enter = rootView.findViewById(R.id.btn_photo_enter)
        btn_photo_testing = rootView.findViewById(R.id.btn_photo_testing)
        btn_photo_special = rootView.findViewById(R.id.btn_photo_special)
        btn_photo_tempter = rootView.findViewById(R.id.btn_photo_tempter)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        btn_photo_enter.setOnClickListener(this)
        btn_photo_tempter.setOnClickListener(this)
        btn_photo_testing.setOnClickListener(this)
        btn_photo_special.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // The modes index the photo lists: tempter, testing and special; enter has no marker.
            // The background is only set, never reset.
            if(photoManager.isComplete(FragmentTakePhoto.MODE_HEAT)) btn_photo_tempter.background = it.getDrawable(R.drawable.sendcomplete)
            if(photoManager.isComplete(FragmentTakePhoto.MODE_TESTING)) btn_photo_testing.background = it.getDrawable(R.drawable.sendcomplete)
            if(photoManager.isComplete(FragmentTakePhoto.MODE_REPORT)) btn_photo_special.background = it.getDrawable(R.drawable.sendcomplete)
        }
    }

    override fun onClick(v: View?) {
        // A null view or an unmatched id hits no branch, so nothing is sent.
        when (v?.id) {
           R.id.btn_photo_enter -> {
               // Enter sends 0 rather than a FragmentTakePhoto mode constant.
               listner.onFragmentAction(TATPMainFrameActivity.action_take_photo, 0)
           }
            R.id.btn_photo_tempter -> {
                listner.onFragmentAction(TATPMainFrameActivity.action_take_photo, FragmentTakePhoto.MODE_HEAT)
            }
            R.id.btn_photo_testing -> {
                listner.onFragmentAction(TATPMainFrameActivity.action_take_photo, FragmentTakePhoto.MODE_TESTING)
            }
            R.id.btn_photo_special -> {
                listner.onFragmentAction(TATPMainFrameActivity.action_take_photo, FragmentTakePhoto.MODE_REPORT)
            }
        }
    }

    /**
     * This is first read in onResume inside the context check, so context!! sees an attached
     * fragment.
     */
    val photoManager:PhotoManager by lazy {
        PhotoManager.getInstance(context!!)
    }
    /**
     * The simple class name is computed once, on first read.
     */
    val TAG: String by lazy { FragmentPhotoMain::class.java.simpleName }
}
