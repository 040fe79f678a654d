/*
 * Shows the dialog_login layout as a dialog owned by an activity, and builds an empty short toast
 * when the dialog is constructed.
 */
package kr.melbevik.tatpsupervisor.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Toast

import kr.melbevik.tatpsupervisor.R

class LoginDialog(val context: Activity) : Dialog(context){

    val toast: Toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_login)
        // Back presses and outside taps will not dismiss this dialog, so it closes only when code
        // dismisses it.
        setCancelable(false)
    }
}
