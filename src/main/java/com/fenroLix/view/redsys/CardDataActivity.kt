/*
 * Hosts the card data screen: it sets up a toolbar with an up arrow, obtains the activity-scoped
 * CardViewModel and hands it the launching intent's extras, leaving amount and payment handling to
 * the view model.
 */
package com.fenroLix.view.redsys

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R

class CardDataActivity : AppCompatActivity() {
    lateinit var modelViewModel: CardViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_datas)
        initToolbar()
        // Must run before getExtraData, which calls into this field.
        modelViewModel = ViewModelProviders.of(this).get(CardViewModel::class.java)
        getExtraData()
    }
    private fun getExtraData() {
        modelViewModel.initExtas(intent.extras)
    }
    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
