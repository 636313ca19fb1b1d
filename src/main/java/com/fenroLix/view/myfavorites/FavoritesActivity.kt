/*
 * Hosts the favorites screens in one container, starting with the list and replacing it with the
 * create or detail fragment. Those two are pushed on back-stack entries named LIST_FAVORITE, so
 * Back returns to the list. As the FavoriteListener, it turns list callbacks into these
 * transactions and, on refresh, pops back and reloads the visible list. The toolbar's up arrow and
 * Back both go through onBackPressed, which first shows a hidden action bar.
 */
package com.fenroLix.view.myfavorites

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.fenroLix.R
import com.fenroLix.datamodel.Favorite
import com.fenroLix.view.myfavorites.createFavorite.CreateFavoriteFragment

class FavoritesActivity : AppCompatActivity(), FavoriteListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        initToolbar()
        initFragmentFavoriteList()

    }

    /**
     * Not added to the back stack, so the list is the bottom screen and Back from it falls through
     * to the activity's default handling.
     */
    private fun initFragmentFavoriteList() {
        val fragment = FavoriteListFragment()
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(R.id.containerFavorite, fragment, "LIST_FAVORITE")
            .commit()
    }

    private fun initToolbar() {
        val toolbar = findViewById<View>(R.id.toolbarFavorites) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * The up arrow behaves exactly like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun initFragmentCreateFavorite() {
        val fragment = CreateFavoriteFragment()
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(R.id.containerFavorite, fragment, "CREATE_FAVORITE")
            .addToBackStack("LIST_FAVORITE")
            .commit()
    }

    override fun onClickFavorite(favorite: Favorite) {
        initFragmentDetail()
    }

    private fun initFragmentDetail() {
        // Does nothing if a detail fragment is already present, so repeated clicks do not push
        // duplicates.
        val fragment = supportFragmentManager.findFragmentByTag("DETAIL_FRAGMENT") as DetailFavoriteFragment?
        if (fragment == null) {
            val fragment = DetailFavoriteFragment()
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.containerFavorite, fragment, "DETAIL_FRAGMENT")
                .addToBackStack("LIST_FAVORITE")
                .commit()
        }
    }

    override fun onNewFavorite() {
        initFragmentCreateFavorite()
    }

    /**
     * Pops the current screen, then calls onResume on any visible list fragment so that it reloads
     * from its model.
     */
    override fun onRefreshFavorite() {
        onBackPressed()
        if (supportFragmentManager.fragments.size > 0) {
            for (fragment in supportFragmentManager.fragments) {
                if (fragment != null) if (fragment is FavoriteListFragment) {
                    if (fragment.isVisible) {
                        fragment.onResume()
                    }

                }
            }
        }
    }


    /**
     * A hidden action bar is shown again before the normal back handling runs.
     */
    override fun onBackPressed() {
        if (supportActionBar != null && !supportActionBar!!.isShowing) {
            supportActionBar?.show()
        }
        super.onBackPressed()
    }
}
