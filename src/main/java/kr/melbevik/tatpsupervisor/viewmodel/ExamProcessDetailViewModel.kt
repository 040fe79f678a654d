package kr.melbevik.tatpsupervisor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kr.melbevik.tatpsupervisor.model.ExamProcessDetail

class ExamProcessDetailViewModel : ViewModel() {
    val checkerList = MutableLiveData<ArrayList<ExamProcessDetail>>()

    /**
     * Posts a copy: the observer clears the list it was given before adding the posted one back.
     */
    fun refresh(list: ArrayList<ExamProcessDetail>) {
        checkerList.postValue(ArrayList(list))
    }
}
