/*
 * Robolectric tests cover verification-card printing, from the status board's print dialog to a
 * PDF in the print directory. They check the PDF's card images and their QR codes, the share
 * intent that carries the file, and PrintManager's page breaks. cardCodes walks the PDF's first
 * page and decodes each image with decodeQr, so the expected list checks both card order and
 * padding.
 */
package kr.melbevik.tatpsupervisor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.StrictMode
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.ImageRenderInfo
import com.itextpdf.text.pdf.parser.PdfReaderContentParser
import com.itextpdf.text.pdf.parser.RenderListener
import com.itextpdf.text.pdf.parser.TextRenderInfo

import java.io.File

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import kr.melbevik.tatpsupervisor.activity.TATPMainFrameActivity
import kr.melbevik.tatpsupervisor.util.AccountSave
import kr.melbevik.tatpsupervisor.util.PrintManager

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    val server = StubServer()

    @After
    fun tearDown() = server.close()

    /** The QR code read off each card image on the PDF's first page. */
    fun cardCodes(pdf: File): List<String> {
        val codes = ArrayList<String>()
        // Only page 1 is parsed. The listener collects images in drawing order and ignores text.
        PdfReaderContentParser(PdfReader(pdf.path)).processContent(1, object : RenderListener {
            override fun renderImage(info: ImageRenderInfo) {
                val bytes = info.image.imageAsBytes
                codes.add(decodeQr(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)))
            }
            override fun beginTextBlock() {}
            override fun renderText(info: TextRenderInfo) {}
            override fun endTextBlock() {}
        })
        return codes
    }

    fun decodeQr(bitmap: Bitmap): String {
        // RGBLuminanceSource takes packed ARGB ints, one per pixel, row by row with a stride equal
        // to the width.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // decode throws when no code is found, which fails the test.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /** Verification cards from the status board: one card per examinee, padded to four, sent as a PDF. */
    @Test
    fun verificationCardsArePrintedAndSent() {
        // A device's file-URI rule for a target of 24 or more.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build())
        // Under the policy set above, exposing a file URI would throw, so the share below must use
        // a content URI.
        val frame = next(signIn("sup1", "pass1"), TATPMainFrameActivity::class.java)
        waitFor { frame.findViewById<RecyclerView>(R.id.rcv_examinee).childCount == 3 }
        frame.findViewById<View>(R.id.btn_print).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        val pdf = File(frame.getDir("print", 0), "verifications.pdf")

        val account = AccountSave.account
        // With no account set, the process button writes no PDF.
        AccountSave.account = null
        dialog.findViewById<View>(R.id.bottom_btn_process).performClick()
        assertFalse(pdf.exists())

        AccountSave.account = account
        dialog.findViewById<View>(R.id.bottom_btn_process).performClick()
        // Three examinees give three cards. The fourth slot repeats the last examinee's code to
        // pad the page to four.
        val codes = listOf("s-1201-01011112222", "s-1202-01033334444", "s-1203-01055556666", "s-1203-01055556666")
        assertEquals(codes, cardCodes(pdf))
        val send = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must use this app's own content authority, and reading it must yield the
        // PDF's exact bytes.
        assertEquals(listOf("content", frame.packageName), listOf(uri.scheme, uri.authority))
        assertArrayEquals(pdf.readBytes(), frame.contentResolver.openInputStream(uri)!!.readBytes())

        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals("TATP 자격 검정 시험 [제12회]", text(R.id.tv_title))
        // The dialog shows the last examinee, with the logo drawable where a profile photo would
        // go.
        assertEquals(listOf("최시험", "1203", "서울 제1고사장", "ADVAN"), listOf(R.id.tv_name, R.id.tv_number, R.id.tv_location, R.id.tv_test_type).map { text(it) })
        val qr = (dialog.findViewById<ImageView>(R.id.iv_qr).drawable as BitmapDrawable).bitmap
        assertEquals("s-1203-01055556666", decodeQr(qr))
        assertEquals(R.drawable.img_tatp_logo, shadowOf(dialog.findViewById<ImageView>(R.id.iv_profile).drawable).createdFromResId)
    }

    @Test
    fun printManagerStartsAPageAfterEverySixthImage() {
        val context = RuntimeEnvironment.getApplication()
        // Six images fit on one page, and a seventh starts a second page.
        for ((count, pages) in listOf(6 to 1, 7 to 2)) {
            val pdf = File(context.cacheDir, "$count.pdf")
            PrintManager(context, pdf).apply {
                open()
                // The bitmaps are blank 40 by 40, because only their count matters.
                repeat(count) { add(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) }
                close()
            }
            assertEquals(pages, PdfReader(pdf.path).numberOfPages)
        }
    }
}
