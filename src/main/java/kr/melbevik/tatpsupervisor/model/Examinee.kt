/*
 * Models one examinee record that is read from a server JSON object. It also holds the device and
 * app-version report kept in padInfo, and it can be written back as JSON or shown as a QR code.
 * The companion parse fills the constructor fields and then the body properties. parsePadInfo must
 * be called with the expected version codes before getAppVersion, getDeviceInfo or isAppVerCorrect
 * return anything beyond their initial values.
 */
package kr.melbevik.tatpsupervisor.model

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

data class Examinee(
        var number : String,
        var name : String,
        var _testType : String,
        var location : String,
        var imageUrl : String = "",
        var phone : String = "",
        var file_upload_complete : Boolean = false
) {
    companion object {
        /**
         * Shared blank marker: the blank defaults and the installed and time checks compare
         * against this value, and getTEXT_CLEAR exposes it because the field itself is private.
         */
        private var TEXT_CLEAR = ""
        fun getTEXT_CLEAR() : String = TEXT_CLEAR

        /**
         * Only a positive millisecond value is formatted, in the default time zone; 0 and the -1
         * unset marker both return the blank marker.
         */
        fun getTimeFormatString(l:Long) : String {
            if (l > 0L){
                val date = Date(l)
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                return dateFormat.format(date)
            }
            return getTEXT_CLEAR()
        }

        /**
         * Inverse of getTimeFormatString: the input must match the same pattern, or parse throws
         * ParseException.
         */
        fun convertDateToLong(date: String): Long {
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return df.parse(date).time
        }

        /**
         * Every key read here is required, and a missing one throws JSONException. Dates arrive as
         * formatted strings, with "-1" meaning unset, and become millis or -1L. testType needs at
         * least five characters because only its first five are kept. file_upload_complete is true
         * only when sb2_exit and answer_exit are both true and a submit date exists; for example,
         * both flags true with submitDate "-1" gives false.
         */
        fun parse(json: JSONObject): Examinee {
            val test_type = json.getString("testType")
            val number = json.getString("number")
            val name = json.getString("name")
            val location = json.getString("location")
            val photo_url = json.getString("imageUrl").replace("\\","")
            val pad_info = json.getString("padInfo")
            val phone = json.getString("phone")
            val loginDate_str = json.getString("loginDate")
            val is_sb2_exit = json.getBoolean("sb2_exit")
            val is_answer_exit = json.getBoolean("answer_exit")

            val loginDate = if(loginDate_str.compareTo("-1")!=0) convertDateToLong(loginDate_str) else -1L
            val submitDate_str = json.getString("submitDate")
            val submitDate = if(submitDate_str.compareTo("-1")!=0) convertDateToLong(submitDate_str) else -1L

            val testType_code = test_type.substring(0, 5)
            val is_submit_files = is_sb2_exit && is_answer_exit && (submitDate != -1L)

            val examinee = Examinee(number, name, testType_code, location, photo_url)
            examinee.padInfo = pad_info
            examinee.logInDate = loginDate
            examinee.submitDate = submitDate
            examinee.phone = phone
            examinee.file_upload_complete = is_submit_files
            return examinee
        }
    }

    /**
     * Declared in the body, so it is left out of the data class equals, hashCode, copy and
     * toString; it starts from the constructor's _testType.
     */
    var testType = _testType

    var padInfo : String = TEXT_CLEAR
    var logInDate: Long = -1L
    var submitDate: Long = -1L
    var scratchAppVer: String = TEXT_CLEAR
    var tatpAppVer: String = TEXT_CLEAR
    var scratchAppVerCode: Int = 0
    var tatpAppVerCode: Int = 0
    var pad_info: String = TEXT_CLEAR
    var ver_info: String = TEXT_CLEAR
    var isTatpApp : Boolean = false
    var isPlayScratchApp : Boolean = false

    fun isTestInstalled() = (padInfo != TEXT_CLEAR && padInfo != "null")
    fun isTestSubmitted() = submitDate != -1L
    fun isLoggedIn() = logInDate != -1L

    fun getAppVersion() = ver_info
    fun getDeviceInfo() = pad_info

    /**
     * Reads padInfo as JSON and sets pad_info to "model|mac_address". It stores each app's version
     * and version_code and builds a two-line status per app in ver_info: code 0 means not
     * installed, a code equal to the expected argument sets that app's flag, and any other code
     * means a different version. For example, expected codes 12 and 7 against reported codes 12
     * and 5 set only isPlayScratchApp.
     */
    fun parsePadInfo(scratch_app_code: Int, tatp_app_code: Int) {
        if (padInfo == TEXT_CLEAR)
            return
        try {
            val json: JSONObject = JSONObject(padInfo)
            // The value is unused; this call only makes a missing display key throw and take the
            // catch path.
            json.getString("display")
            val mac_address = json.getString("mac_address")
            val model = json.getString("model")

            pad_info = model + "|" + mac_address

            var scratclAppJson = json.getJSONObject("playscratchApp")
            if (scratclAppJson != null) {
                scratchAppVer = scratclAppJson.getString("version")
                if (scratchAppVer == "null")
                    scratchAppVer = TEXT_CLEAR
                scratchAppVerCode = scratclAppJson.getInt("version_code")
            }

            var tatpAppJson = json.getJSONObject("tatpApp")
            if (tatpAppJson != null) {
                tatpAppVer = tatpAppJson.getString("version")
                if (tatpAppVer == "null")
                    tatpAppVer = TEXT_CLEAR
                tatpAppVerCode = tatpAppJson.getInt("version_code")
            }

            ver_info = TEXT_CLEAR

            if (scratchAppVerCode == 0) {
                //Not installed
                ver_info +=(""  +
                        "1. Scratch\n" +
                        "  (설치안됨)\n")
            } else if (scratch_app_code == scratchAppVerCode) {
                ver_info +=(""  +
                        "1. Scratch\n" +
                        "  (정상)\n")
                isPlayScratchApp = true
            } else {
                ver_info +=(""  +
                        "1. Scratch\n" +
                        "  (버전이다름)\n")
            }

            if (tatpAppVerCode == 0) {
                //Not installed
                ver_info +=(""  +
                        "2. TATP\n" +
                        "  (설치안됨)")
            } else if (tatpAppVerCode == tatp_app_code) {
                ver_info +=(""  +
                        "2. TATP\n" +
                        "  (정상)")
                isTatpApp = true
            } else {
                ver_info +=(""  +
                        "2. TATP\n" +
                        "  (버전이다름)")
            }
        } catch (err : JSONException){
            // On malformed or incomplete JSON, the raw padInfo becomes the device text, and values
            // stored before the failing key keep their new contents.
            ver_info = "NONE"
            pad_info = padInfo
        }
    }
    fun isAppVerCorrect() : Boolean =  (isPlayScratchApp && isTatpApp)
    fun isSubmitted() : Boolean = true // TODO: 체크 로직 넣어야 함
    fun isSB2File() : Boolean = file_upload_complete

    /**
     * Encodes "s-<number>-<phone>" as a 200 by 200 QR code; for example, number 1001 and phone
     * 5550100 give the text "s-1001-5550100".
     */
    fun getNumberBitmap(): Bitmap {
        val multiFormatWriter = MultiFormatWriter()
        val bitMatrix : BitMatrix  = multiFormatWriter.encode("s-$number-${phone}", BarcodeFormat.QR_CODE, 200,200)
        val barcodeEncoder = BarcodeEncoder()
        return barcodeEncoder.createBitmap(bitMatrix)
    }

    /**
     * Writes the login and submit dates as millisecond numbers, and leaves out
     * file_upload_complete and the version fields.
     */
    fun getJSONObject() : JSONObject {
        val json = JSONObject()
        json.put("number",number)
        json.put("name",name)
        json.put("imageUrl",imageUrl)
        json.put("testType",testType)
        json.put("location",location)
        json.put("padInfo",padInfo)
        json.put("loginDate",logInDate)
        json.put("submitDate",submitDate)
        json.put("phone",phone)
        return json
    }

}
