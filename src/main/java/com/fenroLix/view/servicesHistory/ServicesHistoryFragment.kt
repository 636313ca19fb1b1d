/*
 * Shows a paged list of services in a RecyclerView, backed by a ServiceHistoryModelView shared at
 * activity scope, and sends each tap either to the host activity or into a payment flow. onCreate
 * must obtain the view model before onViewCreated builds the recycler, requests the first page
 * with offset "0" and registers its observers. Pages build up in arrayService, which the adapter
 * reads directly, so changes to that list are followed by notifyDataSetChanged. Choosing a payment
 * in the dialog sets isPayProcess; onResume then calls update(true), and the observer on
 * isUpdateInfo swaps the refreshed service into the list and clears both flags.
 */
package com.fenroLix.view.servicesHistory

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.ServiceHistoryAdapter
import com.fenroLix.view.dialogs.DialogPayments

@Suppress("PrivatePropertyName")
class ServicesHistoryFragment : Fragment() {

    /**
     * Assigned only in onCreate when an activity is present; reading it before then throws because
     * it is lateinit.
     */
    private lateinit var modelView: ServiceHistoryModelView
    private var adapter: ServiceHistoryAdapter? = null
    /**
     * Stops overlapping page requests from scroll events; it is cleared only when a page with
     * items arrives, so after an empty page scrolling requests nothing more.
     */
    private var isLoadingData = false
    private var mListener: OnClickServiceHistory? = null

    /**
     * The adapter is given this same list, so adding or replacing items here changes what it
     * displays.
     */
    private val arrayService = ArrayList<Service>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            // Because the view model is scoped to the activity, isPayProcess and the selected
            // service live as long as the activity rather than this fragment's view.
            modelView = ViewModelProviders.of(it).get(ServiceHistoryModelView::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_services_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler()
        setupFont()
        getServiceHistory("0")

        modelView.isShowDetailService().observe(this, Observer<Resource<Service>> {
            if (it != null) {
                if (it.status == Resource.Status.SUCCESS) {

                    val id = it.data?.id

                    Log.d("+isShowDetailService","++isShowDetailService")

                    // The total is formatted only when the status is SUCCESS, the id is non-empty
                    // and a currency is present.
                    if (!TextUtils.isEmpty(id)) {

                        if (it.data?.currency != null) {
                            val currencyCode = it.data.currency
                            val numericAmount = it.data.numericAmounts
                            val serviceFee = numericAmount?.numericTotal
                            UtilsFunction.getStringFormattedCurrency(currencyCode, serviceFee)
                        }

                    }

                }

            }

        })

        modelView.isUpdateInfo().observe(viewLifecycleOwner, Observer {
            if (it == true) {


                // Each true emission of isUpdateInfo registers another observer on
                // updateService().
                modelView.updateService().observe(viewLifecycleOwner, Observer<Resource<Service>> { result ->

                    if (result != null) {
                        if (result.status == Resource.Status.SUCCESS) {
                            if (result.data != null) {

                                // Replace the cached entry with the refreshed service
                                for (service in arrayService){
                                    if (service.id == result.data.id){
                                        val index = arrayService.indexOf(service)
                                        arrayService.remove(service)
                                        // Inserting at the old index keeps the order: a service
                                        // found at index 3 is removed and its refreshed copy is
                                        // put back at index 3.
                                        arrayService.add(index, result.data)
                                        adapter?.notifyDataSetChanged()
                                        // Clearing both flags keeps the next onResume from asking
                                        // for another refresh.
                                        modelView.update(false)
                                        modelView.isPayProcess = false
                                        break
                                    }
                                }

                            }

                        }

                    }

                })
            }

        })
    }

    private fun setupFont() {
        val text = view!!.findViewById<TextView>(R.id.textViewLegacy)
        UtilsFunction.fontAlsaRegular(text, 20f)

    }

    /**
     * The offset is the number of services already loaded, passed as a string.
     */
    private fun getServiceHistory(offset: String) {

        modelView.getServiceList(offset).observe(viewLifecycleOwner, Observer<Resource<ArrayList<Service>>> {
            if (it?.status == Resource.Status.SUCCESS && it.data != null) {
                // An empty page only hides the loading indicator and leaves isLoadingData true,
                // which ends paging.
                if (it.data.size == 0) {
                    adapter?.isLoading = false
                } else {
                    arrayService.addAll(it.data)
                    adapter?.notifyDataSetChanged()
                    isLoadingData = false
                }

                // The empty view is chosen from the whole accumulated list, not from the page that
                // just arrived.
                if (arrayService.size == 0) {
                    view!!.findViewById<View>(R.id.emptyServices).visibility = View.VISIBLE
                    view!!.findViewById<RecyclerView>(R.id.recyclerService).visibility = View.GONE
                } else {
                    view!!.findViewById<View>(R.id.emptyServices).visibility = View.GONE
                    view!!.findViewById<RecyclerView>(R.id.recyclerService).visibility = View.VISIBLE
                }
            } else {
                // A failed or null result hides the loading row and shows the error message as a
                // toast.
                adapter?.isLoading = false
                adapter?.notifyDataSetChanged()
                Toast.makeText(context, it?.error?.message, Toast.LENGTH_SHORT).show()
            }

        })
    }

    private fun initRecycler() {
        // The adapter callback's isPay flag picks between the payment flow and the host activity's
        // listener.
        adapter = ServiceHistoryAdapter(context!!, arrayService) { service, isPay ->

            if (isPay) {
                paymentMethod(service)
            } else {
                mListener?.onClickService(service)
            }

        }
        val manager = LinearLayoutManager(context)
        manager.orientation = RecyclerView.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.recyclerService).layoutManager = manager
        view!!.findViewById<RecyclerView>(R.id.recyclerService).adapter = adapter

        // Load the next page once the last item becomes visible
        view!!.findViewById<RecyclerView>(R.id.recyclerService)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        val totalItemCount = recyclerView.layoutManager?.itemCount
                        if (!isLoadingData) {
                            // itemCount is a nullable Int, so a missing layout manager never
                            // matches; with 20 items and last visible position 19, 19 + 1 equals
                            // 20 and the next page is requested with offset "20".
                            if (totalItemCount == manager.findLastVisibleItemPosition() + 1) {
                                isLoadingData = true
                                val offset = arrayService.size.toString()
                                adapter?.isLoading = true
                                getServiceHistory(offset)
                            }
                        }

                    }
                })
    }

     private fun paymentMethod(service: Service) {
         // A non-null method whose className is not "cash" launches payment straight away, with
         // the tip defaulting to 0f; cash or no method opens the payments dialog.
         if (service.paymentMethod != null && service.paymentMethod.className != "cash" ) {
             PaymentUtil(activity!!).launchPayment(service.paymentMethod, service.numericAmounts?.numericTip ?: 0f, service.numericAmounts, service.currency)
         }else{
             showPayments(service)
         }
     }

    private fun showPayments(service: Service) {
        val id = service.id
        if (context != null) {
            if (id != null) {
                // When the dialog reports true, the service is stored as selected and isPayProcess
                // is set so that onResume asks for a refresh.
                val dialogPay = DialogPayments(activity!!, service.numericAmounts, service.currency) { isEnable ->
                    if (isEnable){
                        modelView.setSelectedService(service)
                        modelView.isPayProcess = true
                    }
                }

                // The dialog is shown only after the available payments load; on failure an alert
                // shows the server message, or a fallback string when that message is null.
                modelView.getPaymentAvailable(id).observe(viewLifecycleOwner, Observer<Resource<PaymentsAvailable>> {

                    if (it?.status == Resource.Status.SUCCESS && it.data != null) {

                        dialogPay.showPaymentsDialog(it.data, service.rawStatus)

                    } else {

                        var errorMessage = getString(R.string.service_finished_error_getting_payments)
                        if (it?.error?.message != null) errorMessage = it.error.message

                        UtilsFunction.showDialogAlert(context, "", errorMessage)

                    }

                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // After a payment screen closes, update(true) fires the isUpdateInfo observer registered
        // in onViewCreated.
        if (modelView.isPayProcess){
            modelView.update(true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnClickServiceHistory; if it doesn't, attaching fails
        // with a RuntimeException.
        if (context !is OnClickServiceHistory) {
            throw RuntimeException("$context must implement OnClickServiceHistory")
        } else {
            mListener = context
        }
    }

    interface OnClickServiceHistory {
        fun onClickService(service: Service)
    }

}
