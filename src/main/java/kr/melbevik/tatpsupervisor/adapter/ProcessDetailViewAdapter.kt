package kr.melbevik.tatpsupervisor.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.model.ExamProcessDetail
import kr.melbevik.tatpsupervisor.util.BaseActivity
import kr.melbevik.tatpsupervisor.util.ServerManager

/**
 * Checklist rows. A toggled checkbox reports the item's number, not its position, to listener.
 */
class ProcessDetailViewAdapter(val context: Context, val list: ArrayList<ExamProcessDetail>, var listener: checkBoxClickListener)
    : RecyclerView.Adapter<ProcessDetailViewAdapter.ViewHolder>(){
    // circled digits used as bullets for the lines of a sub-description
    val roundNumbers = arrayOf("⓵","⓶","⓷","⓸","⓹","⓺","⓻","⓼","⓽","⓾")
    // downloaded images by path, null where the download failed, so that a later bind (such as the
    // screenshot's) shows them at once
    val images = HashMap<String, Bitmap?>()

    companion object {
        val TAG = "Adapter"
    }

    interface checkBoxClickListener{
        fun onCheckBoxClick(tag: Int, checked: Boolean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var layout = R.layout.item_check
        if ((context as BaseActivity).isTabletDevice(context))
            layout = R.layout.item_check_t
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tv_number = view.findViewById(R.id.tv_number) as TextView
        val tv_contents = view.findViewById(R.id.tv_contents) as TextView
        val cb_check = view.findViewById(R.id.cb_check) as CheckBox
        val tv_subcontens = view.findViewById(R.id.tv_subcontents) as TextView
        val iv_image = view.findViewById(R.id.iv_image) as ImageView

        fun bind(detail: ExamProcessDetail) {
            tv_number.text = detail.number.toString()
            tv_contents.text = detail.desc
            // The tag carries detail.number, so a recycled holder still reports the item it
            // currently shows.
            cb_check.tag = detail.number
            cb_check.isChecked = detail.checked
            cb_check.setOnCheckedChangeListener { compoundButton, isChecked ->
                listener.onCheckBoxClick(compoundButton.tag as Int, isChecked)
            }

            // An empty subDesc hides the view. One line is shown as it is, and several lines each
            // get a circled digit, e.g. "a\nb" becomes " ⓵  a\n ⓶  b\n"; lines past the tenth get
            // their plain number.
            if(detail.subDesc.length > 0) {
                tv_subcontens.visibility = View.VISIBLE
                val arr = detail.subDesc.split("\n")
                if(arr.size > 1) {
                    var string = ""
                    for((num, value) in arr.withIndex()) {
                        val subString = String.format(" %s  %s\n", roundNumbers.getOrElse(num) { "${num + 1}" }, value)
                        string += subString
                    }
                    tv_subcontens.text = string
                }else
                    tv_subcontens.text = detail.subDesc

            }else
                tv_subcontens.visibility = View.GONE

            if(detail.image.length > 0) {
                iv_image.visibility = View.VISIBLE
                iv_image.setImageBitmap(images[detail.image])
                // The first bind downloads the image off the main thread and binds the rows again
                // when it arrives.
                if (!images.containsKey(detail.image)) {
                    val image_task = URLtoBitmapTask()
                    // detail.image is a path appended directly to ServerManager.serverURL.
                    image_task.url = URL(ServerManager.serverURL+detail.image)
                    image_task.onLoaded = { images[detail.image] = it; notifyDataSetChanged() }
                    image_task.execute()
                }
            }
            else
                iv_image.visibility = View.GONE
        }
    }

    fun setList(newList: ArrayList<ExamProcessDetail>) {
        this.list.clear()
        this.list.addAll(newList)
        notifyDataSetChanged()
    }

    class URLtoBitmapTask : AsyncTask<Void, Void, Bitmap?>() {
        /**
         * Must be set before execute(), or doInBackground throws
         * UninitializedPropertyAccessException.
         */
        lateinit var url : URL
        var onLoaded: (Bitmap?) -> Unit = {}

        /**
         * Runs on AsyncTask's background thread, so the network read happens off the caller's
         * thread. Gives null when the download fails or its data is no image.
         */
        override fun doInBackground(vararg params: Void?): Bitmap? {
            try {
                return url.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                return null
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            onLoaded(result)
        }
    }

    /**
     * Connects and reads on the calling thread, then closes the stream and the connection.
     * IOException from connect or the stream reaches the caller. Resources.getSystem() gives the
     * drawable the system density, not the app's.
     */
    @Throws(IOException::class)
    fun drawableFromUrl(url: String): Drawable {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connect()
        val input = connection.inputStream
        val bitmap = input.use { BitmapFactory.decodeStream(it) }
        connection.disconnect()
        return BitmapDrawable(Resources.getSystem(), bitmap)
    }
}
