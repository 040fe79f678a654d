/*
 * Base activity that fixes the screen to landscape unless the constructor flag is false, and
 * offers helpers for immersive mode, camera capture, image resizing and screen checks. takePhoto
 * stores the target file in mFileTemp and launches the camera with REQUEST_IMAGE_CAPTURE. Once the
 * result arrives, a subclass calls checkAndResize, which reads that same file, writes a JPEG to
 * the given path and deletes the temp file. takePhoto must therefore run before checkAndResize, or
 * there is no mFileTemp to read.
 */
package kr.melbevik.tatpsupervisor.util

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import kr.melbevik.tatpsupervisor.activity.EnterActivity

abstract class BaseActivity(val isOnlyLandscape:Boolean = true) : AppCompatActivity() {
    companion object {
        var REQUEST_IMAGE_CAPTURE = 4096
            private set

    }
    /**
     * Lazy, so javaClass resolves to the concrete subclass, giving tags such as
     * "TAG_EnterActivity".
     */
    val TAG by lazy { "TAG_" + javaClass.simpleName}
    var mFileTemp: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created in landscape from the start.
        if (isOnlyLandscape) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        Log.e(TAG, "isTablet:${isTabletDevice(this)}")
        super.onCreate(savedInstanceState)
    }

    protected fun hideNavigationBar() {
        // Adds the hide-navigation, fullscreen and sticky-immersive flags to the current ones with
        // bitwise or, so flags already set stay set.
        val uiOptions = this@BaseActivity.window.decorView.systemUiVisibility
        var newUiOptions = uiOptions
        newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
        newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        this@BaseActivity.window.decorView.systemUiVisibility = newUiOptions

    }

    protected fun takePhoto(context:Context):Boolean {
        val assert_path = "${this.getDir("temp", Context.MODE_PRIVATE).path}/"
        // The same file name is reused for every capture, so each photo overwrites the last one
        // until checkAndResize deletes it.
        mFileTemp = File(assert_path +"capture_temp.jpg")
        if ( mFileTemp!=null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra("android.intent.extras.CAMERA_FACING",1)
            // The authority passed here is the package name, so it must match the FileProvider
            // authority declared in the manifest.
            val photoURI = FileProvider.getUriForFile(context,context.packageName, mFileTemp!!.absoluteFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            intent.putExtra("return-data",true)
            // Returns false without launching anything when no app can handle the capture intent.
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
                return true
            }
        }
        return false
    }
    /**
     * Width and height are scaled separately, so the aspect ratio changes unless the targets keep
     * it: 1000x500 resized to 500x250 gives scales 0.5 and 0.5.
     */
    fun resizeImage(image:Bitmap, maxWidth:Int, maxHeight:Int):Bitmap {
        val width = image.width
        val height = image.height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        val scaleWidth = (maxWidth /width.toFloat())
        val scaleHeight = (maxHeight/height.toFloat())
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(image, 0, 0, width, height, matrix, false)
    }

    /**
     * Decodes the captured file and writes it to save_path as a JPEG at quality 100. When the file
     * is larger than EnterActivity.MAX_IMAGE_SIZE bytes, both sides are first multiplied by
     * MAX_IMAGE_SIZE divided by the file's byte length. Returns false only when no capture file
     * was set.
     */
    protected fun checkAndResize(save_path: String):Boolean {
        if (mFileTemp != null) {
            val bitmap = BitmapFactory.decodeFile(mFileTemp!!.absoluteFile.toString())
            val size = mFileTemp!!.length()
            if (size > EnterActivity.MAX_IMAGE_SIZE) {
                 val percent = EnterActivity.MAX_IMAGE_SIZE / size
                val width = (bitmap.width * percent).toInt()
                val height = (bitmap.height * percent).toInt()
                val resizeBitmap = resizeImage(bitmap, width, height)
                val sFile = File(save_path)
                val fOut = FileOutputStream(sFile)
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG,100, fOut)
                fOut.flush()
                fOut.close()
            } else {
                val sFile = File(save_path)
                val fOut = FileOutputStream(sFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.flush()
                fOut.close()
            }
            // Removes the camera's temp file once the JPEG is written, leaving only the copy at
            // save_path.
            mFileTemp!!.delete()
            return true
        }
        return false
    }

    fun isTabletDevice(context: Context):Boolean {
        // Only extra-large screens with one of the listed densities count as tablets, so any other
        // density returns false.
        val xlarge = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
        if (xlarge) {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true
            }
        }
        return false
    }

    /**
     * Reads the dpi from the default display metrics, the same source isTabletDevice uses.
     */
    protected fun getDensity():Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.densityDpi
    }
    protected fun getDisplaySizeType():Int {
        // Yields one of the Configuration.SCREENLAYOUT_SIZE_* values.
        return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    }
}
