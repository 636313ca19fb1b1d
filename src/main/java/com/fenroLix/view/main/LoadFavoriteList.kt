/*
 * Suspends while the repository fetches the favorite list and, when the response is successful and
 * has a body, sets it as a success resource on favoryLive; errors leave it untouched.
 */
package com.fenroLix.view.main

import androidx.lifecycle.MutableLiveData

import com.fenroLix.apijson.repository.FavoriteRepository
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.Resource

suspend fun loadFavoriteList(favoriteRepository: FavoriteRepository,
                             favoryLive: MutableLiveData<Resource<ArrayList<Favorite>>>
) {
    var response = try {
        favoriteRepository.getFavorites()
    } catch (e: Throwable) {
        return
    }
    try {
        if (response != null && response.isSuccessful) {
            if (response.body() != null) {
                val favoriteList = response.body()!!
                // Assigning value calls setValue, which LiveData allows only on the main thread.
                favoryLive.value = Resource.success(favoriteList)
            }
        }
    } catch (e: Throwable) {
        // Failures leave the favorite list unchanged.
    }
}
