/*
 * Sends a password-reminder request for an email and gives the caller the result as LiveData. The
 * repository call gets the email and the permalink from UtilsFunction, and the result is a
 * Resource-wrapped ResponseModel.
 */
package com.fenroLix.view.rememberpass

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.RememberPassRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.utils.UtilsFunction

class RememberPassModelView : ViewModel() {

    private var rememberPass: LiveData<Resource<ResponseModel>>? = null
    private val rememberPassRepository = RememberPassRepository()


    fun rememberPassword(email: String): LiveData<Resource<ResponseModel>>{
        if (rememberPass == null)
            rememberPass = MutableLiveData()


        // Each call replaces the held LiveData with the new one the repository returns, so every
        // request has its own stream.
        rememberPass = rememberPassRepository.rememberPass(email, UtilsFunction.getPermalink())

        return rememberPass!!
    }
}
