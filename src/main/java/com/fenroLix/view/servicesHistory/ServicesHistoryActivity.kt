/*
 * Hosts the service history screens in one container, showing either the history list or the
 * detail of one service. On first creation it opens the detail directly when the launching intent
 * carried an id, and the list otherwise. Picking a service in the list stores it in the
 * activity-scoped view model and pushes the detail on top. The back button and the toolbar's up
 * arrow share one path, which returns to SplashActivity for screens opened with an id.
 */
package com.fenroLix.view.servicesHistory

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.view.splash.SplashActivity

class ServicesHistoryActivity : AppCompatActivity(), ServicesHistoryFragment.OnClickServiceHistory {
    lateinit var modelView: ServiceHistoryModelView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The view model gets the intent extras before the fragment choice below, which reads
        // idExtraPayService.
        modelView = ViewModelProviders.of(this).get(ServiceHistoryModelView::class.java)
        modelView.setExtras(intent.extras)
        setContentView(R.layout.activity_services_history)
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            if (modelView.idExtraPayService != null)
                initServiceDetail()
            else
                initServiceListHistory()
        }

        initToolbar()
    }

    private fun initServiceListHistory() {
        val fragment = ServicesHistoryFragment()
        supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment, "LIST")
                .commit()
    }

    private fun initToolbar() {
        val toolbar = findViewById<View>(R.id.toolBarHistory) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {

        // When opened for a given service, leaving starts SplashActivity and closes this activity
        // instead of the normal back handling.
        if (modelView.idExtraPayService != null) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        } else
            super.onBackPressed()
    }

    /**
     * The selection is stored before the detail fragment is added.
     */
    override fun onClickService(service: Service) {
        modelView.setSelectedService(service)
        initServiceDetail()
    }

    /**
     * Added on top of the list rather than replacing it, and put on the back stack, so pressing
     * back from the detail pops it and shows the list again.
     */
    private fun initServiceDetail() {
        val fragment = ServiceDetailFragment()
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.container, fragment, "DETAIL")
                .addToBackStack("LIST")
                .commit()
    }
}
