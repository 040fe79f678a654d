/*
 * Builds a PDF of JPEG-encoded bitmaps with iText and shares it through a send intent. Call open
 * first, then add for each bitmap, which does nothing while document is null, then close so the
 * file is finished before sendEmail. destory resets the count and drops the document without
 * closing it.
 */
package kr.melbevik.tatpsupervisor.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.content.FileProvider

import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Image
import com.itextpdf.text.pdf.PdfWriter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class PrintManager(val context: Context, val file: File) {
    var document: Document? = null
    private var nowNumber = 0
    /**
     * Number of images per page.
     */
    var divideNumber = 6

    @Throws(DocumentException::class, FileNotFoundException::class)
    fun open() {
        document = Document().also {
            PdfWriter.getInstance(it, FileOutputStream(file))
            it.open()
        }
    }

    fun close() {
        document?.close()
    }

    fun destory() {
        nowNumber = 0
        document = null
    }

    fun size():Int {
        return nowNumber
    }

    @Throws(DocumentException::class, IOException::class)
    fun add(bitmap: Bitmap) {
        document?.let {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val image = Image.getInstance(baos.toByteArray())
            // start a new page after every divideNumber images
            if (nowNumber > 0 && nowNumber % divideNumber == 0) {
                it.newPage()
            }
            it.add(image)
            nowNumber++
        }
    }

    fun sendEmail() {
        val uri = FileProvider.getUriForFile(context, context.packageName, file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/pdf"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without holding storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
