/*
 * Shows captured images in a RecyclerView, each row drawing its image file as the background of an
 * ImageView beside an empty name label. A tap on a row's delete icon goes to the click listener
 * with mode 1 and that row's position. Rows use a tablet layout when the hosting BaseActivity
 * reports a tablet device.
 */
package kr.melbevik.tatpsupervisor.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.model.CaptureImage
import kr.melbevik.tatpsupervisor.util.BaseActivity

class ImageViewAdapter(val context: Context, val list: ArrayList<CaptureImage>, val clickListener: onClickListener)
    : RecyclerView.Adapter<ImageViewAdapter.ViewHolder>() {

    /**
     * Mode 1, sent by the delete icon, is the only mode this adapter reports.
     */
    interface onClickListener {
        fun click(mode: Int, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var resId = R.layout.item_images
        // The cast requires the context to be a BaseActivity, otherwise ClassCastException.
        if ((context as BaseActivity).isTabletDevice(context))
            resId = R.layout.item_images_t
        val view = LayoutInflater.from(context).inflate(resId, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is set again on every bind and captures the position at bind time, so a row
        // moved without a rebind reports its old position.
        holder.btn_delete.setOnClickListener {
            clickListener.click(1, position)
        }
        holder.bind(list[position])
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tv_name: TextView = view.findViewById(R.id.img_name)
        val img_view: ImageView = view.findViewById(R.id.img_image)
        val btn_delete: ImageView = view.findViewById(R.id.img_delete)

        fun bind(img: CaptureImage) {
            // The file is read and decoded on the main thread during bind; createFromPath gives
            // null when it cannot decode it, which leaves the row with no background.
            val drawable = Drawable.createFromPath(img.file)
            img_view.setBackgroundDrawable(drawable)
            // The name label is always emptied, whatever the CaptureImage holds.
            tv_name.text = ""
        }
    }


}
