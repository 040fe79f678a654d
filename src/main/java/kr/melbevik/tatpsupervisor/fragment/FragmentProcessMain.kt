/*
 * Offers four checklist steps that must be done in order. On resume, each step the shared
 * ProcessManager reports complete gets the processcomplete background. A tap opens a step only if
 * canProcess allows it. ProcessManager takes zero-based indices, while the action sent to the host
 * carries a one-based step number, so button 3 checks canProcess(2) and sends 3. Any tap that is
 * not forwarded ends in one reused toast.
 */
package kr.melbevik.tatpsupervisor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.ProcessManager

class FragmentProcessMain :  BaseFragment(), View.OnClickListener {

    /**
     * These are bound in onCreateView and used by the later callbacks, so onCreateView must run
     * first.
     */
    lateinit var btn_check_list_1: Button
    lateinit var btn_check_list_2: Button
    lateinit var btn_check_list_3: Button
    lateinit var btn_check_list_4: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast requires a BaseActivity host, and isTabletDevice picks the _t tablet layout.
        val rootView = inflater.inflate(if((context as BaseActivity).let { it.isTabletDevice(it) })R.layout.fragment_main_check_t else R.layout.fragment_main_check, container, false)
        btn_check_list_1 = rootView.findViewById(R.id.btn_check_list_1)
        btn_check_list_2 = rootView.findViewById(R.id.btn_check_list_2)
        btn_check_list_3 = rootView.findViewById(R.id.btn_check_list_3)
        btn_check_list_4 = rootView.findViewById(R.id.btn_check_list_4)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        btn_check_list_1.setOnClickListener(this)
        btn_check_list_2.setOnClickListener(this)
        btn_check_list_3.setOnClickListener(this)
        btn_check_list_4.setOnClickListener(this)

    }

    override fun onResume() {
        super.onResume()
        context?.let{
            // Index i marks btn_check_list_(i+1). Backgrounds are only set, so a marker stays
            // until onCreateView inflates fresh views.
            if(processManager.isComplete(0)) btn_check_list_1.background = it.getDrawable(R.drawable.processcomplete)
            if(processManager.isComplete(1)) btn_check_list_2.background = it.getDrawable(R.drawable.processcomplete)
            if(processManager.isComplete(2)) btn_check_list_3.background = it.getDrawable(R.drawable.processcomplete)
            if(processManager.isComplete(3)) btn_check_list_4.background = it.getDrawable(R.drawable.processcomplete)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_check_list_1 -> {
                if(processManager.canProcess(0)){
                    listner.onFragmentAction(TATPMainFrameActivity.action_check_process, 1)
                    // Returning here skips the toast below; without it, every forwarded tap would
                    // also show the refusal message.
                    return
                }
            }
            R.id.btn_check_list_2 -> {
                if(processManager.canProcess(1)){
                    listner.onFragmentAction(TATPMainFrameActivity.action_check_process, 2)
                    return
                }
            }
            R.id.btn_check_list_3 -> {
                if(processManager.canProcess(2)){
                    listner.onFragmentAction(TATPMainFrameActivity.action_check_process, 3)
                    return
                }
            }
            R.id.btn_check_list_4 -> {
                if(processManager.canProcess(3)){
                    listner.onFragmentAction(TATPMainFrameActivity.action_check_process, 4)
                    return
                }
            }
        }
        // This is reached when canProcess refuses, and also for a null view or an unmatched id,
        // since those fall out of the when as well.
        toast.setText("앞의 진행순서가 완료되어야 진행할 수 있습니다.")
        toast.show()
    }

    /**
     * This is first read in onResume inside the context check, so context!! finds the fragment
     * attached.
     */
    val processManager:ProcessManager by lazy {
        ProcessManager.getInstance(context!!)
    }
    /**
     * One Toast is made with null text and filled by setText before each show, so every refusal
     * reuses the same object.
     */
    val toast:Toast by lazy{
        Toast.makeText(context!!, null, Toast.LENGTH_SHORT)
    }

    companion object {
        // javaClass here is the companion object's class
        val TAG = FragmentProcessMain.javaClass.name
    }
}
