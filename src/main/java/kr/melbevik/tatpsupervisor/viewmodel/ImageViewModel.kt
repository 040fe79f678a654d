package kr.melbevik.tatpsupervisor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kr.melbevik.tatpsupervisor.model.CaptureImage

class ImageViewModel : ViewModel() {
    val imageList = MutableLiveData<ArrayList<CaptureImage>>()

    /**
     * Posts, so it may be called from any thread.
     */
    fun refresh(list: ArrayList<CaptureImage>) {
        imageList.postValue(list)
    }
}
