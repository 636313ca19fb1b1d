/*
 * Shows the user's scheduled services in a list, using a view model shared across the activity,
 * and sends each row action to cancellation, payment or the host activity. After the view is
 * created, the adapter is bound to arrayService, and getServices observes the model's LiveData.
 * Each emission refills that same list and switches between the empty placeholder and the
 * recycler. Deleting a service shows a progress dialog and observes the list again, and the next
 * emission dismisses the dialog. On the first non-empty load, checkStatusServices may start a
 * countdown that reloads the list each time it finishes, until onPause cancels it.
 */
package com.fenroLix.view.scheduleservices

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.ScheduleServiceAdapter
import com.fenroLix.view.dialogs.DialogPayments
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.TimeUnit

class ScheduleServicesFragment: Fragment() {
    private lateinit var modelView: ScheduleServicesModelView
    /**
     * The adapter holds this exact list, so it is cleared and refilled in place; assigning a new
     * list would leave the adapter showing old rows.
     */
    private val arrayService = ArrayList<Service>()
    private var isLoadingData = false
    private var adapter: ScheduleServiceAdapter? = null
    private var mListener: OnClickScheduled? = null
    private var progress: MaterialDialog? = null
    private var timer: CountDownTimer? = null
    /**
     * Cleared by checkStatusServices, so the near-start check runs only on the first non-empty
     * emission for this fragment instance.
     */
    private var isFirstTime = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // The view model is scoped to the activity, so other fragments of that activity share
            // it. modelView is assigned only when an activity exists, and every later use assumes
            // it was.
            modelView = ViewModelProvider(it).get(ScheduleServicesModelView::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_services_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRecycler must run before getServices, because the observer updates through adapter?.
        // and would skip every refresh if the adapter were still null.
        initRecycler()
        setupFont()
        getServices()
        view.findViewById<FloatingActionButton>(R.id.btn_add_scheduled).setOnClickListener {
            mListener?.onClickNewScheduled()
        }
    }

    private fun setupFont() {
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.textViewLegacy), 20f)
    }

    private fun getServices() {
        // Each call registers another observer on the LiveData that getScheduleServices returns,
        // tied to viewLifecycleOwner. deleteService and the timer both call this again.
        modelView.getScheduleServices().observe(viewLifecycleOwner, { list ->
            dismissProgress()
            // A null emission leaves the rows as they are and only clears the adapter's loading
            // flag. An empty list clears the rows and shows the placeholder.
            list?.let {
                if (it.isNotEmpty()) {
                    adapter?.isLoading = false
                    arrayService.clear()
                    arrayService.addAll(it)
                    adapter?.notifyDataSetChanged()
                    isLoadingData = false
                    if (isFirstTime) {
                        checkStatusServices()
                    }
                } else {
                    adapter?.isLoading = false
                    arrayService.clear()
                    adapter?.notifyDataSetChanged()
                }
                // Visibility follows arrayService, which an empty emission empties.
                if (arrayService.size == 0) {
                    requireView().findViewById<View>(R.id.emptyServices).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerService).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.emptyServices).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerService).visibility = View.VISIBLE
                }
            } ?: run {
                adapter?.isLoading = false
                adapter?.notifyDataSetChanged()
            }
        })
    }

    private fun initRecycler() {
        // Action types: 1 cancel, 2 pay, 3 open schedule, 4 open service in progress
        adapter = ScheduleServiceAdapter(requireContext(), arrayService) { service, type ->
            when(type) {
                ScheduleServiceAdapter.OPTION.DELETE -> showAlertCancellation(service)
                ScheduleServiceAdapter.OPTION.PAY -> paymentMethod(service)
                ScheduleServiceAdapter.OPTION.OPEN -> mListener?.onClickScheduled(service)
                ScheduleServiceAdapter.OPTION.PROGRESS -> mListener?.onClickOpenServiceInProgress(service)
            }
        }
        // The recycler is found through requireView, so this only works from onViewCreated or
        // later.
        val manager = LinearLayoutManager(requireContext()).apply { orientation = LinearLayoutManager.VERTICAL }
        requireView().findViewById<RecyclerView>(R.id.recyclerService).apply {
            layoutManager = manager
            // The qualified this is needed because inside apply a bare adapter refers to the
            // RecyclerView's own property.
            adapter = this@ScheduleServicesFragment.adapter
        }
    }

    /**
     * The penalty warning appears only when has_penalty is set and the amount parses to a float
     * above zero. For example, "0", "abc" or a null amount goes straight to the delete
     * confirmation. Accepting the warning then opens that same confirmation, so a penalised cancel
     * needs two dialogs.
     */
    private fun showAlertCancellation(service: Service) {
        var show = false
        val has_penalty = service.has_penalty
        val penaltyAmount = service.penalty
        val amount = penaltyAmount?.amount
        val currency = penaltyAmount?.currency
        if (has_penalty) {
            if (!amount.isNullOrEmpty()) {
                val number = amount.toFloatOrNull()
                number?.run {
                    if (this > 0) {
                        show = true
                        val message =  getString(R.string.taxi_comming_penalty_alert_part1) +
                                " $amount $currency" +
                                getString(R.string.taxi_comming_penalty_alert_part2)
                        UtilsFunction.showDialogAlert(context, "", message, true) {
                            showDialogDelete(service)
                        }
                    }
                }
            }
        }
        if (!show) {
            showDialogDelete(service)
        }
    }

    private fun showDialogDelete(service: Service) {
        val message = getString(R.string.schedule_service_question_delete)
        // deleteService runs only from the second callback, which is passed after the yes label;
        // the first callback does nothing.
        UtilsFunction.showDialogAlert(context, "", message, true, getString(R.string.no), getString(R.string.yes), {},
                { deleteService(service.id) })
    }

    /**
     * A null payment method counts as cash. Only a className other than "cash" goes to
     * PaymentUtil, with the tip as the value, or 0f when numericAmounts is null.
     */
    private fun paymentMethod(service: Service) {
        var cash = true
        val payMethod = service.paymentMethod
        payMethod?.let {
            if (it.className != "cash") {
                cash = false
            }
        }
        if (cash) {
            showPayments(service)
        } else {
            val paymentUtil = PaymentUtil(requireActivity())
            var value = 0f
            service.numericAmounts?.let {
                value = it.numericTip
            }
            paymentUtil.launchPayment(service.paymentMethod, value, service.numericAmounts, service.currency)
        }
    }

    private fun showPayments(service: Service) {
        val id = service.id
        // If there is no context or no service id, nothing happens.
        if (context != null && id != null) {
            val dialogPayments = DialogPayments(requireActivity(), service.numericAmounts, service.currency) { }
            modelView.getPaymentAvailable(id).observe(viewLifecycleOwner, Observer { result ->
                if (result != null && result.status === Resource.Status.SUCCESS && result.data != null) {
                    dialogPayments.showPaymentsDialog(result.data, service.rawStatus)
                } else {
                    // Any result that is not SUCCESS with data shows an error, using the result's
                    // error message when there is one and otherwise the generic string.
                    var error = getString(R.string.service_finished_error_getting_payments)
                    result?.error?.message?.let {
                        error = it
                    }
                    UtilsFunction.showDialogAlert(context, "", error)
                }
            })
        }
    }

    private fun deleteService(id: String?) {
        id?.run {
            // Only a SUCCESS result reloads the list, and other results are ignored. The progress
            // dialog opens before getServices, so the next list emission closes it.
            modelView.deleteService(this).observe(viewLifecycleOwner, Observer { result ->
                result?.let {
                    if (it.status === Resource.Status.SUCCESS) {
                        showProgress()
                        getServices()
                    }
                }
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnClickScheduled, or attaching throws, so mListener is non-null
        // for any attached fragment.
        if (context is OnClickScheduled) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnClickServiceScheduled")
        }
    }

    interface OnClickScheduled {
        fun onClickNewScheduled()
        fun onClickScheduled(service: Service)
        fun onClickOpenServiceInProgress(service: Service)
    }

    private fun showProgress() {
        val message = getString(R.string.loading)
        // Each call replaces the stored reference, so dismissProgress can close only the most
        // recent dialog.
        progress = UtilsFunction.showProgressDialog(context, message)
    }

    private fun dismissProgress() {
        progress?.run { this.dismiss() }
    }

    private fun startTimer() {
        // The finish callback reloads the list and restarts the same timer, so polling repeats
        // until stopTimer cancels it.
        timer = UtilsFunction.getCountDownTimer(30) {
            showProgress()
            getServices()
            timer?.start()
        }
        timer?.start()
    }

    private fun stopTimer() {
        timer?.cancel()
    }

    override fun onPause() {
        // isFirstTime is already false by now, so later emissions never call checkStatusServices,
        // and polling stays off after a pause.
        stopTimer()
        super.onPause()
    }

    private fun checkStatusServices() {
        isFirstTime = false
        val now = System.currentTimeMillis()
        for (item in arrayService) {
            // Only items with rawStatus 13 are compared against the current time.
            if (item.rawStatus == 13) {
                // These non-null assertions throw if a matching item lacks a schedule, a date or a
                // time.
                val date = item.schedule?.date!!
                val time = item.schedule.time!!
                val msTime = UtilsFunction.getDate(date, time)
                val diffTime = msTime - now
                val diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diffTime)
                // A negative difference, meaning a time already passed, also counts. For example,
                // a time 10 minutes ahead gives 10 and starts the timer, while 45 minutes ahead
                // does not.
                if (diffMinutes < 30) {
                    startTimer()
                    // The loop stops at the first match, so at most one timer starts however many
                    // items qualify.
                    break
                }
            }
        }
    }
}
