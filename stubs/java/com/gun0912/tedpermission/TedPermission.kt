// Stand-in for TedPermission 2 (com.gun0912.tedpermission), which no registry here serves. It
// checks each permission with the system and reports the result; the system's permission dialog
// is not rebuilt.
package com.gun0912.tedpermission

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

class TedPermission private constructor(val context: Context) {
    private var listener: PermissionListener? = null
    private var permissions: Array<out String> = arrayOf()

    fun setPermissionListener(listener: PermissionListener) = apply { this.listener = listener }

    fun setPermissions(vararg permissions: String) = apply { this.permissions = permissions }

    fun check() {
        val denied = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) listener?.onPermissionGranted() else listener?.onPermissionDenied(denied)
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = TedPermission(context)
    }
}
