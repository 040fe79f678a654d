/*
 * Holds a numbered set of captured images with a completion flag and an index. It converts to and
 * from JSON, using the CaptureImage methods for each item.
 */
package kr.melbevik.tatpsupervisor.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Photo(
        var number:Int,
        var complete: Boolean = false,
        var index:Int,
        var photolist:ArrayList<CaptureImage> = arrayListOf()
) {
    companion object {

        /**
         * Only number is required; a missing complete or index falls back to false or 0. Items for
         * which CaptureImage.parse returns null are skipped, and a JSON error inside the array
         * stops reading but keeps the items already added.
         */
        fun parse(json: JSONObject): Photo {
            val number = json.getInt("number")
            val complete = try{
                json.getBoolean("complete")
            } catch (err: JSONException){
                false
            }
            val index = try{
                json.getInt("index")
            }catch (err: JSONException) {
                0
            }
            val photos = ArrayList<CaptureImage>()
            try{
                val arr = json.getJSONArray("images")
                for (i in 0 until arr.length()) {
                    CaptureImage.parse(arr.getJSONObject(i))?.let {
                        photos.add(it)
                    }
                }
            } catch (err: JSONException) { }

            return Photo(number, complete, index, photos)
        }
    }
    fun getJSONObject() : JSONObject {
        val json = JSONObject()
        json.put("number",number)
        json.put("complete",complete)
        json.put("index",index)
        // An empty list writes no images key, and parse reads that back as an empty list.
        if(photolist.size > 0) {
            val array = JSONArray()
            photolist.forEach {
                array.put(it.getJSONObject())
            }
            json.put("images",array)
        }
        return json
    }
}
