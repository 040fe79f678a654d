package kr.melbevik.tatpsupervisor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kr.melbevik.tatpsupervisor.model.Examinee

class ExamineeViewModel : ViewModel() {
    val examineeList = MutableLiveData<ArrayList<Examinee>>()

    /**
     * Posts, so the server's worker thread may call it.
     */
    fun refresh(list: ArrayList<Examinee>) {
        examineeList.postValue(list)
    }
}
