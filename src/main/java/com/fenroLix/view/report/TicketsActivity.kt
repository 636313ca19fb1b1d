/*
 * Hosts the ticket list and ticket detail fragments in R.id.container. It passes the selected
 * ticket between them through a ReportViewModel scoped to this activity. As TicketsListener, a
 * ticket click stores the ticket and stacks the detail fragment over the list. A reply click
 * re-runs onResume on the visible detail fragment, and Back does the same for the list after
 * popping.
 */
package com.fenroLix.view.report

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Tickets

class TicketsActivity : AppCompatActivity(R.layout.activity_tickets), TicketsListener {

    lateinit var modelView: ReportViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so fragments that ask for ReportViewModel with this activity as
        // owner get the same selectedTicket.
        modelView = ViewModelProvider(this).get(ReportViewModel::class.java)
        initToolbar()
        initTicketsList()

    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After the pop, checks the first fragment in the manager's list. If it is the visible
        // TicketsFragment, calling onResume makes it refresh.
        if (supportFragmentManager.fragments.size > 0) {
            var lastFragment = supportFragmentManager.fragments.get(0)
            if (lastFragment != null && lastFragment is TicketsFragment) {
                if (lastFragment.isVisible)
                    lastFragment.onResume()
            }
        }

    }

    private fun initTicketsList() {
        var fragmentTickets = TicketsFragment()
        supportFragmentManager.beginTransaction().add(R.id.container, fragmentTickets, "LIST").commit()
    }

    private fun initTicketsDetail() {
        var fragmentDetails = TicketsDetailFragment()
        // Adds the detail view on top of the list rather than replacing it. The back-stack entry
        // lets Back remove only the detail view.
        supportFragmentManager.beginTransaction().add(R.id.container, fragmentDetails, "DETAIL")
                .setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit)
                .addToBackStack("LIST")
                .commit()
    }


    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolBarHistory)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }

    override fun onClickTicket(tickets: Tickets) {
        // Set before the detail fragment is added, so the ticket is already in the ViewModel when
        // the detail view starts.
        modelView.selectedTicket.value = tickets
        initTicketsDetail()

    }

    override fun onClickReplyTicket() {
        if (supportFragmentManager.fragments.size > 0) {
            for (fragment in supportFragmentManager.fragments) {

                // Calls onResume directly so a visible detail view reloads after a reply.
                if (fragment != null && fragment is TicketsDetailFragment) {
                    if (fragment.isVisible) {
                        fragment.onResume()
                    }
                }
            }
        }

    }
}
