/*
 * Maps the repository's privacy-acceptance result to the activity class to open next.
 */
package com.fenroLix.view.newPrivacy

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.fenroLix.apijson.repository.ConfigurationRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.view.main.MainActivity

class RenewPrivacyModelView () : ViewModel()  {

    private val repository = ConfigurationRepository()

    fun putPrivacy(): LiveData<Class<*>> {
        // switchMap builds a fresh LiveData for each Resource. Only SUCCESS gives it a value
        // (MainActivity). Any other status leaves it empty, so observers receive nothing.
        return Transformations.switchMap(repository.putPrivacy(),
            Function<Resource<ResponseModel>, LiveData<Class<*>>> { resource ->
                val data = MutableLiveData<Class<*>>()
                when (resource.status) {
                    Resource.Status.SUCCESS -> data.value = MainActivity::class.java
                    else -> {}
                }
                data
            })
    }
}
