// Stand-in for TedPermission 2's PermissionListener (com.gun0912.tedpermission), which no registry
// here serves: the two callbacks the app implements.
package com.gun0912.tedpermission

interface PermissionListener {
    fun onPermissionGranted()
    fun onPermissionDenied(deniedPermissions: List<String>)
}
