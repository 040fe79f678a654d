/*
 * Renders one verification card per examinee into a shared layout, hands each snapshot to a
 * PrintManager that writes the given file, and then emails the result. When the process button is
 * pressed and a supervisor account is saved, the same card views inside temp_view are refilled for
 * each examinee in list order and captured as a bitmap. The PrintManager is opened before any add,
 * and closed before sendEmail is called.
 */
package kr.melbevik.tatpsupervisor.dialog

import android.content.Context
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.drawToBitmap

import java.io.File
import java.util.ArrayList

import kr.melbevik.tatpsupervisor.R
import kr.melbevik.tatpsupervisor.model.Examinee
import kr.melbevik.tatpsupervisor.model.Supervisor
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.PrintManager

class PrintVerficationsDialog(context : Context, val list : ArrayList<Examinee>, val file: File) : Dialog(context) {
    lateinit var temp_view : LinearLayout
    lateinit var bottom_btn_process : Button

    val TAG = "TAG_PrintVDialog"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_verifications)

        bottom_btn_process = this.findViewById(R.id.bottom_btn_process)
        temp_view = this.findViewById(R.id.temp_view)

        bottom_btn_process.setOnClickListener {
            // With no saved account the click does nothing; the account supplies the test number
            // shown in every card title.
            AccountSave.account?.let { sv: Supervisor ->
                temp_view.apply {
                    val tv_title : TextView = findViewById(R.id.tv_title)
                    val iv_profile = findViewById<ImageView>(R.id.iv_profile)
                    val iv_qr = findViewById<ImageView>(R.id.iv_qr)
                    val tv_name = findViewById<TextView>(R.id.tv_name)
                    val tv_number = findViewById<TextView>(R.id.tv_number)
                    val tv_location = findViewById<TextView>(R.id.tv_location)
                    val tv_test_type = findViewById<TextView>(R.id.tv_test_type)

                    PrintManager(this@PrintVerficationsDialog.context,file).apply {
                        open()
                        list.forEach {e ->
                            Log.d(TAG,"출력")
                            // The round comes from testName, so a testName of 5 gives a title
                            // ending in [제5회].
                            tv_title.text = "TATP 자격 검정 시험 [제${sv.testName}회]"
                            tv_name.text = e.name
                            tv_number.text = e.number
                            tv_location.text = e.location
                            tv_test_type.text = e.testType
                            iv_profile.setImageResource(R.drawable.img_tatp_logo)
                            iv_qr.setImageBitmap(e.getNumberBitmap())
                            // The bitmap captures whatever the views hold at this moment, so every
                            // text and image must be set before this call.
                            add(drawToBitmap())
                        }
                        // pad an odd count with one more copy of the last rendered view
                        if(list.size%2 == 1) {
                            // For an empty list nothing is added, because a size of 0 is even.
                            add(drawToBitmap())
                        }
                        close()
                        sendEmail()
                    }
                }
            }
        }
    }
}
