/*
 * Shows examinees in a RecyclerView, one row each with a running number, name, number, phone and
 * test type, plus five checkboxes set from the Examinee's status checks. Rows use a tablet layout
 * when the hosting BaseActivity reports a tablet device. setList swaps the contents of the list
 * given to the constructor and then redraws every row.
 */
package kr.melbevik.tatpsupervisor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.model.Examinee
import kr.melbevik.tatpsupervisor.util.BaseActivity

class ExamineeViewAdapter(val context: Context, val list: ArrayList<Examinee>)
    : RecyclerView.Adapter<ExamineeViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var layout = R.layout.item_examinee
        // The cast requires the context to be a BaseActivity; any other Context throws
        // ClassCastException here.
        if ((context as BaseActivity).isTabletDevice(context))
            layout = R.layout.item_examinee_t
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
        /**
         * Views are looked up once per holder and reused each time RecyclerView rebinds it to
         * another examinee.
         */
        val tv_number: TextView = view.findViewById(R.id.tv_number)
        val tv_name: TextView = view.findViewById(R.id.tv_name)
        val tv_regiNumber: TextView = view.findViewById(R.id.tv_regi_number)
        val tv_phone: TextView = view.findViewById(R.id.tv_phone)
        val tv_test_type: TextView = view.findViewById(R.id.tv_test_type)
        val cb_is_test_installed: CheckBox = view.findViewById(R.id.cb_is_test_installed)
        val cb_is_attending: CheckBox = view.findViewById(R.id.cb_is_attending)
        val cb_is_submited: CheckBox = view.findViewById(R.id.cb_is_submited)
        val cb_is_sb2: CheckBox = view.findViewById(R.id.cb_is_sb2)
        val cb_is_app_version: CheckBox = view.findViewById(R.id.cb_is_app_version)

        fun bind(examinee: Examinee) {
            // The shown number comes from the row position, one-based, not from the Examinee; the
            // third row shows "3".
            tv_number.text = (adapterPosition + 1).toString()
            tv_name.text = examinee.name
            tv_regiNumber.text = examinee.number
            tv_phone.text = examinee.phone
            tv_test_type.text = examinee.testType

            // No listener is attached to these boxes, so a tap changes only the box on screen
            // until the next bind resets it from the Examinee.
            cb_is_test_installed.isChecked = examinee.isTestInstalled()
            cb_is_attending.isChecked = examinee.isLoggedIn()
            cb_is_submited.isChecked = examinee.isTestSubmitted()
            cb_is_sb2.isChecked = examinee.isSB2File()
            cb_is_app_version.isChecked = examinee.isAppVerCorrect()
        }
    }

    /**
     * Clears and refills the same list object the adapter holds, so the caller's constructor list
     * changes too; if newList is that very list, clear empties it first and the adapter ends up
     * empty.
     */
    fun setList(newList: ArrayList<Examinee>) {
        this.list.clear()
        this.list.addAll(newList)
        notifyDataSetChanged()
    }
}
