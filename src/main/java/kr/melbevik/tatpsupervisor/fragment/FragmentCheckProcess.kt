/*
 * Shows the checklist for one exam step, taken from ProcessManager by selectIndex, and lets the
 * user finish only once every item is checked. onResume passes the step's detail_list to the view
 * model, whose LiveData observer pushes it into the adapter and this fragment's list. Checkbox
 * callbacks write the checked state back into that list. The complete button renders every row
 * into one tall bitmap, writes it as a PNG to the app's private "process" directory and uploads it
 * through ServerManager, and resultListener then reports the outcome.
 */
package kr.melbevik.tatpsupervisor.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileOutputStream

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.adapter.ProcessDetailViewAdapter
import kr.melbevik.tatpsupervisor.model.ExamProcessDetail
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.ProcessManager
import kr.melbevik.tatpsupervisor.util.ServerManager
import kr.melbevik.tatpsupervisor.viewmodel.ExamProcessDetailViewModel

/**
 * Acts as the adapter's checkbox listener, so row clicks arrive in onCheckBoxClick.
 */
class FragmentCheckProcess : BaseFragment(), ProcessDetailViewAdapter.checkBoxClickListener {

    lateinit var rcv_check  : RecyclerView
    lateinit var btn_complete : Button
    lateinit var iv_title : ImageView

    /**
     * Selects the ProcessManager entry, the title image and the file and upload names, so it must
     * be set before onActivityCreated and onResume run; only 0 to 3 have a title image.
     */
    var selectIndex = 0

    /**
     * A single Toast is reused, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    val toast: Toast by lazy { Toast.makeText(context, null, Toast.LENGTH_SHORT)}

    var list : ArrayList<ExamProcessDetail> = ArrayList()
    val adapter: ProcessDetailViewAdapter by lazy {
        ProcessDetailViewAdapter(
            attachedContext,
            list,
            this
        )
    }
    /**
     * ViewModelProviders.of(this) scopes the view model to this fragment, so it is kept across
     * configuration changes of the fragment.
     */
    val checkerViewModel: ExamProcessDetailViewModel by lazy { ViewModelProviders.of(this).get(
        ExamProcessDetailViewModel::class.java) }

    val serverManager : ServerManager by lazy { ServerManager(attachedContext) }

    companion object{
        val TAG = "ProcessDetail"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        var resID = R.layout.fragment_check_process
        // Casting requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        val baseActivity = context as BaseActivity
        // Both layouts must contain rcv_check, btn_complete and iv_title, or the lookups below
        // fail.
        if(baseActivity.isTabletDevice(baseActivity)) resID = R.layout.fragment_check_process_t

        // Inflate the layout for this fragment
        val rootview = inflater.inflate(resID , container, false)
        rcv_check = rootview.findViewById<RecyclerView>(R.id.rcv_check)
        btn_complete = rootview.findViewById<Button>(R.id.btn_complete)
        iv_title = rootview.findViewById<ImageView>(R.id.iv_title)

        return rootview
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.e(TAG, "onActivityCreated")

        //데이터 연결
        checkerViewModel.checkerList.observe(viewLifecycleOwner, Observer<ArrayList<ExamProcessDetail>>{
            // Runs after every refresh while the view is active, keeping the adapter and the local
            // list in step.
            adapter.setList(it)
            list.clear()
            list.addAll(it)
        })

        rcv_check.layoutManager = LinearLayoutManager(context)
        rcv_check.adapter = adapter

        btn_complete.setOnClickListener(complteClickListener)

        when(selectIndex){
            0->{
                iv_title.setBackground(context?.getDrawable(R.drawable.supervisor_enter))
            }
            1->{
                iv_title.setBackground(context?.getDrawable(R.drawable.student_enter))
            }
            2->{
                iv_title.setBackground(context?.getDrawable(R.drawable.test_start))
            }
            3->{
                iv_title.setBackground(context?.getDrawable(R.drawable.test_finish))
            }
        }

    }


    override fun onResume() {
        super.onResume()

        context?.let {
            // get throws IndexOutOfBoundsException when selectIndex is not below the size of
            // examProcessList.
            val process =
                ProcessManager.getInstance(it).examProcessList.get(selectIndex)

            list = process.detail_list

            // The rows reach the screen only through this refresh and the observer set in
            // onActivityCreated.
            checkerViewModel.refresh(list)
        }

    }

    override fun onPause() {
        super.onPause()

        context?.let {
            // Persists ProcessManager's state whenever the fragment leaves the foreground.
            ProcessManager.getInstance(it).saveToFile()
        }
    }

    /**
     * Captures all rows, including those off screen, by creating and binding a new holder for each
     * item instead of reading the visible children.
     */
    fun getScreenshotFromRecyclerView(view: RecyclerView):Bitmap? {
        val adapter = view.adapter
        var bigBitmap:Bitmap? = null

        // With no rows there is nothing to draw, and null is returned.
        if (adapter != null && adapter.itemCount > 0) {
            val size = adapter.itemCount
            var height = 0
            val paint = Paint()
            var iHeight = 0
            // The value is in kilobytes, so a 256 MB heap gives 262144, and cacheSize becomes
            // 32768.
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()


            // Use 1/8th of the available memory for this memory cache.
            val cacheSize = maxMemory / 8
            val bitmaCache = LruCache<String, Bitmap>(cacheSize)
            for (i in 0 until size) {

                val holder = adapter.createViewHolder(view, adapter.getItemViewType(i))
                adapter.onBindViewHolder(holder, i)
                // Width is fixed to the RecyclerView's width and height is unconstrained, so each
                // row takes its natural height.
                holder.itemView.measure(MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                holder.itemView.layout(0, 0, holder.itemView.measuredWidth, holder.itemView.measuredHeight)
                holder.itemView.isDrawingCacheEnabled = true
                holder.itemView.buildDrawingCache()
                val drawingCache = holder.itemView.drawingCache
                if (drawingCache != null) {
                    bitmaCache.put(i.toString(), drawingCache)
                }
                // The heights are summed for the final bitmap, so rows of 120, 80 and 120 pixels
                // give 320.
                height += holder.itemView.measuredHeight
            }

            bigBitmap = Bitmap.createBitmap(view.measuredWidth, height, Bitmap.Config.ARGB_8888)
            val bigCanvas = Canvas(bigBitmap!!)
            bigCanvas.drawColor(Color.WHITE)
            for (i in 0 until size) {
                val bitmap = bitmaCache.get(i.toString())
                // Rows are stacked in adapter order at a running offset, so with those heights
                // they are drawn at 0, 120 and 200.
                bigCanvas.drawBitmap(bitmap!!, 0f, iHeight.toFloat(), paint)
                iHeight += bitmap.height
                bitmap.recycle()
            }
        }

        return bigBitmap
    }

    override fun onCheckBoxClick(tag: Int, checked: Boolean) {
        Log.e(TAG, "onCheckBoxClick... TAG=" + tag + ", checked=" + checked);
        // The tag is treated as a 1-based position, so tag 1 updates list[0].
        list.get(tag - 1).checked = checked
    }

    val complteClickListener = View.OnClickListener { view ->
        //전체 체크 되었는지 확인
        var check_all = true
        // One unchecked item blocks completion, and an empty list passes the check.
        for(detail in list){
            if(!detail.checked) check_all = false
        }

        if(!check_all){
            toast.setText("전체 진행 순서가 확인(체크)되지 않았습니다.\n전체 순서가 체크되어야 진행완료될 수 있습니다.")
            toast.show()
            return@OnClickListener
        }

        //서버에 전송
        context?.let {
           val bmp =  getScreenshotFromRecyclerView(rcv_check)

            var output: FileOutputStream? = null

            var file_path: String
            var dirs: File

            // The local file name uses the 0-based index, but the upload name below adds 1.
            // Index 2 writes process_2.png and uploads it as process_3.
            var fileName = "process_$selectIndex"+".png"

            // getDir creates the private directory if it is missing.
            file_path = it.getDir("process", Context.MODE_PRIVATE).path+"/"
            dirs = File(file_path)

            val file = File(dirs, fileName)


            output = FileOutputStream(file)
            // PNG is lossless, so the quality value 85 has no effect on the output.
            bmp?.compress(Bitmap.CompressFormat.PNG, 85, output)
            output.flush()
            output.close()

            // The uploaded name is 1-based while the local file keeps the 0-based index.
            serverManager.uploadImage(AccountSave.account?.id, listOf(file), "process_${selectIndex+1}", resultListener)
        }
    }

    val resultListener = object : ServerManager.onResultListener {

        // On success the host activity receives the complete action with selectIndex, so it can
        // tell which step finished.
        override fun onSuccessed(comment: String) {
            Log.d(TAG, "업로드 성공 : " + comment)

            mFileTemp?.delete()

            //완료됨
            listner.onFragmentAction(TATPMainFrameActivity.action_check_process_complte, selectIndex)
        }

        override fun onFailed(comment: String) {
            // The toast is posted to the UI thread, and nothing is shown if the fragment is no
            // longer attached to an activity.
            activity?.runOnUiThread{
                var msg = "진행순서 업로드를 실패하였습니다."
                msg+="\n다시 버튼을 눌러주시기 바랍니다"
                toast.setText(msg)
                toast.show()
            }
        }
    }



}
