/*
 * Hosts the address search screen: it fills the shared SearchAddresModelView with the search model
 * and favorite flag from the launching intent, then sets up the toolbar. Fragments report the
 * outcome through OnSearchAddressFragment, and both callbacks return the possibly updated model
 * with result code 85 and finish.
 */
package com.fenroLix.view.searchAddress

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import com.fenroLix.R
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.utils.ViewUtils

class SelectionAddressActivity : AppCompatActivity(), OnSearchAddressFragment {

    private lateinit var modelView: SearchAddresModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so fragments asking for it with this activity share the same
        // instance, and it survives configuration changes.
        modelView = ViewModelProviders.of(this ).get(SearchAddresModelView::class.java)
        // Filled before setContentView, so fragments created from the layout can already read the
        // model.
        if (intent.extras != null) {
            modelView.searchOptionsModel = intent.getParcelableExtra<SearchAddressModel>("SEARCHMODEL_EXTRA")
            modelView.isFavorite = intent.getBooleanExtra("EXTRA_SEARCHMODEL_FAVORITE",false)
        }
        setContentView(R.layout.activity_search_address)
        initToolBar()
    }

    private fun initToolBar(){
        val toolbar = findViewById<Toolbar>(R.id.toolbarSearch)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        ViewUtils.hideSoftKeyboard(this)
        // With more than one back stack entry, only the top fragment is removed; otherwise the
        // screen closes.
        if (fragmentManager.backStackEntryCount > 1) {
            fragmentManager.popBackStack()
        }else{
            onBackPressed()
        }

        return false
    }

    override fun onSearchInMapButton() {
        val result = Intent()
        result.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
        // Both callbacks use result code 85; this flag tells the caller that the user chose to
        // search on the map.
        result.putExtra("SEARCHMODEL_EXTRA_IN_MAP", true)
        setResult(85, result)
        finish()
    }

    override fun onSuggestionClick() {
        val result = Intent()
        result.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
        setResult(85, result)
        finish()
    }

}
