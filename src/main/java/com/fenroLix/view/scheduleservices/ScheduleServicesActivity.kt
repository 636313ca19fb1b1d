/*
 * Hosts the scheduled services screen: a list fragment in R.id.container with a detail fragment
 * layered above it. A tap on a service stores it in the shared ScheduleServicesModelView and then
 * adds DetailScheduledFragment on the back stack, so back returns to the list. The two other list
 * callbacks end the activity with RESULT_OK and an "ACTION" extra for the caller.
 */
package com.fenroLix.view.scheduleservices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Service

class ScheduleServicesActivity : AppCompatActivity(), ScheduleServicesFragment.OnClickScheduled {

    /**
     * The same activity-scoped instance that DetailScheduledFragment gets through
     * ViewModelProvider(activity).
     */
    private lateinit var modelView: ScheduleServicesModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_services_schedule)

        modelView = ViewModelProvider(this).get(ScheduleServicesModelView::class.java)

        initToolbar()
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) initServiceListScheduled()
    }

    private fun initToolbar() {
        val toolbar = findViewById<View>(R.id.toolBarHistory) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun initServiceListScheduled() {
        val servicesScheduled = ScheduleServicesFragment()
        supportFragmentManager.beginTransaction().add(R.id.container, servicesScheduled, "LIST").commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts like back. It pops the detail fragment if one is stacked, and
        // otherwise leaves the activity.
        onBackPressed()
        return true
    }

    override fun onClickScheduled(service: Service) {
        // Set before the fragment is added. The detail's observer then gets this value as soon as
        // it starts observing.
        modelView.selectedScheduled.value = service
        initScheduledDetail()
    }

    private fun initScheduledDetail() {
        val detailFragment = DetailScheduledFragment()

        // add keeps the list fragment underneath. The back stack entry lets back remove the detail
        // and show the list again.
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.container, detailFragment, "DETAIL")
                .addToBackStack("LIST")
                .commit()
    }

    override fun onClickNewScheduled() {
        val intent = Intent()
        // The caller tells the two results apart by this extra: "newScheduled" here,
        // "serviceInProgress" below.
        intent.putExtra("ACTION", "newScheduled")
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    override fun onClickOpenServiceInProgress(service: Service) {
        val intent = Intent()
        intent.putExtra("ACTION", "serviceInProgress")
        // The tapped service travels back to the caller under "SERVICE", next to the "ACTION"
        // extra.
        intent.putExtra("SERVICE", service)
        setResult(Activity.RESULT_OK, intent)

        finish()
    }
}
