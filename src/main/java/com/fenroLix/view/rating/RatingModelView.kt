/*
 * Holds the service being rated and forwards a rate for it to the rating repository, logging the
 * service id first. service should be set before sendRating, since a null service is passed on
 * unchanged.
 */
package com.fenroLix.view.rating

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.RatingRepository
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

class RatingModelView : ViewModel() {
    var service: Service? = null
    private var repository = RatingRepository()

    fun sendRating(rate: Int): LiveData<Resource<Message>> {
        // The Log.d result serves only as the receiver of run. The method returns the repository's
        // LiveData.
        return Log.d("+sendRating","ser${service?.id}").run {
            repository.setRating(service, rate)
        }
    }
}
