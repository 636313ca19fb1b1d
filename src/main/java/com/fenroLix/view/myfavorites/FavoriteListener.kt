/*
 * Callbacks to pick, add or refresh a favorite.
 */
package com.fenroLix.view.myfavorites

import com.fenroLix.datamodel.Favorite

interface FavoriteListener {
    fun onClickFavorite(favorite: Favorite)
    fun onNewFavorite()
    fun onRefreshFavorite()
}
