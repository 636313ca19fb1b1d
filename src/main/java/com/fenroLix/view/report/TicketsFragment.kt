/*
 * Shows a paged list of tickets filtered by the status chosen in a spinner, loading each page
 * through a ReportViewModel shared with the host activity. Picking a status clears the list and
 * requests offset "0", and scrolling to the end requests the next page, using the current list
 * size as the offset. Each result appends to a list that the adapter also holds, clears the
 * loading flags, and switches between the list and an empty-state panel. Coming back from
 * ReportActivity, opened to add a ticket, reloads from the start, and ticket clicks go to the host
 * when it implements TicketsListener.
 */
package com.fenroLix.view.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Tickets
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.getEmptyMessageStateTicket
import com.fenroLix.utils.getStatusTicket
import com.fenroLix.view.adapter.TicketsAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton

class TicketsFragment : Fragment(R.layout.fragment_tickets) {

    /**
     * Scoped to the activity, so it is shared with the activity's other users. It is set only in
     * onCreate and must be set before getTickets runs.
     */
    private lateinit var modelView: ReportViewModel
    /**
     * The same list instance is given to TicketsAdapter, so adding to it here changes what the
     * adapter shows after a notify.
     */
    private val listTickets: ArrayList<Tickets> = arrayListOf()
    private var adapterTickets: TicketsAdapter? = null
    /**
     * Blocks scroll-triggered loads while a page request is in flight. Both result branches set it
     * back to false.
     */
    private var isLoadingData = false
    /**
     * Set to false when a page comes back empty, which stops scroll loads until getTickets()
     * starts over.
     */
    private var moreData = true
    private var status = ""
    private var listener: TicketsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement TicketsListener, listener stays null and ticket clicks do
        // nothing.
        if (context is TicketsListener) {
            listener = context
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(ReportViewModel::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler()
        initSpinner()
        requireView().findViewById<FloatingActionButton>(R.id.btn_add_ticket)
            .setOnClickListener {
                openReportActivity()
            }
    }

    private fun openReportActivity() {
        val intent = Intent(context, ReportActivity::class.java)
        intent.putExtra("mode", "new_ticket")
        // Request code 100 is what onActivityResult checks to trigger a reload.
        startActivityForResult(intent, 100)
    }

    /**
     * Starts paging over for the current status: clears both lists, re-enables more pages and asks
     * for offset "0".
     */
    private fun getTickets() {
        moreData = true
        listTickets.clear()
        adapterTickets?.clear()
        getTickets("0")
    }

    private fun initSpinner() {
        requireView().findViewById<Spinner>(R.id.spinner_ticket)
            .onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The first load in this fragment comes only from here. onViewCreated sets up the
                // views but requests nothing itself.
                status = position.getStatusTicket()
                getTickets()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
    }

    private fun initRecycler() {
        adapterTickets = TicketsAdapter(listTickets) {
            listener?.onClickTicket(it)
        }

        val manager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerTickets)
            .apply {
                layoutManager = manager
                adapter = adapterTickets
                recycledViewPool.clear()
            }
        // Loads the next page once the end of the list is reached
        requireView().findViewById<RecyclerView>(R.id.recyclerTickets)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Example: with 20 items the total is 19, and if position 18 is the last one
                    // visible this gives 19. Since 19 <= 19, a page is requested at offset "20".
                    val totalItemCount = manager.itemCount - 1
                    val lastVisibleItem = manager.findLastVisibleItemPosition() + 1
                    if (!isLoadingData && moreData && totalItemCount <= lastVisibleItem) {
                        isLoadingData = true
                        getTickets(listTickets.size.toString())
                    }
                }
            })
    }

    private fun getTickets(offset: String) {
        // Set before every request and cleared in both branches of the observer.
        adapterTickets?.isLoading = true
        adapterTickets?.notifyDataSetChanged()

        // Each call observes a fresh LiveData tied to the view's lifecycle, so observers end when
        // the view is destroyed. A page of a status no longer chosen is dropped.
        val requestedStatus = status
        modelView.getTickets(offset, status).observe(viewLifecycleOwner, Observer {
            if (requestedStatus != status) return@Observer
            if (it.status == Resource.Status.SUCCESS && it.data != null) {
                adapterTickets?.isLoading = false
                isLoadingData = false
                // An empty page marks the end of the data for this status.
                if (it.data.isEmpty())
                    moreData = false
                else {
                    listTickets.addAll(it.data)
                }
                adapterTickets?.notifyDataSetChanged()
                // The empty state appears only when no tickets are held at all, such as when the
                // first page of a status is empty.
                if (listTickets.size == 0) {
                    UtilsFunction.show(requireView().findViewById<LinearLayout>(R.id.empty_tickets))
                    UtilsFunction.hide(requireView().findViewById<RecyclerView>(R.id.recyclerTickets))
                    requireView().findViewById<TextView>(R.id.text_empty_tickets).text =
                        context?.getEmptyMessageStateTicket(status)
                } else {
                    UtilsFunction.hide(requireView().findViewById<LinearLayout>(R.id.empty_tickets))
                    UtilsFunction.show(requireView().findViewById<RecyclerView>(R.id.recyclerTickets))
                }
            } else {
                // On failure moreData is left as it is, so the next scroll to the end asks for the
                // same offset again.
                isLoadingData = false
                adapterTickets?.isLoading = false
                adapterTickets?.notifyDataSetChanged()
                context?.let { ctx ->
                    UtilsFunction.longToast(ctx, it?.error?.message ?: "Error")
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so the list reloads even when the new-ticket screen is
        // cancelled.
        if (requestCode == 100) {
            getTickets()
        }
    }
}
