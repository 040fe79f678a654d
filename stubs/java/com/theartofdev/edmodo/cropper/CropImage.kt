// Stand-in for android-image-cropper's CropImage (com.theartofdev.edmodo.cropper), which no
// registry here serves: it reads the cropped image's Uri from the cropper's result intent.
package com.theartofdev.edmodo.cropper

import android.content.Intent
import android.net.Uri

object CropImage {
    class ActivityResult(private val uri: Uri) {
        fun getUri(): Uri = uri
    }

    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult = ActivityResult(data!!.data!!)
}
