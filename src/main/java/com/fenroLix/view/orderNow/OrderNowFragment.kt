/*
 * Shows the fare for the selected agrupation held in an activity-scoped MainModelView and lets the
 * user either order at once with a slide gesture or schedule a service. Scheduling runs in a
 * chain: scheduledService may first show a scheduled-fare notice, then checkScheduledAsArrivalTime
 * collects a date and the arrival-time choice. Next, setScheduledService rejects past times,
 * getSearchAgrupation asks the model for agrupations at that time, and validateFare settles the
 * fare before storing the agrupation, scheduling and notifying the host through
 * OnOrderNowFragmentListener. When a step in that chain fails, the date dialog opens again. State
 * shared across these steps is modelView, the last shown fareResponse (reused when the tip
 * changes) and scheduledAsArrivalTime (kept across dialog reopenings).
 */
package com.fenroLix.view.orderNow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.FareResponse
import com.fenroLix.datamodel.Info
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.TipView
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.orderNow.schedule.DatePickerDialog
import com.fenroLix.view.orderNow.schedule.ListenerSchedule
import com.fenroLix.view.orderNow.schedule.MyTimePickerDialog
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.ncorti.slidetoact.SlideToActView
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Acts as its own SlideToActView listener, registered in initButtons, and as the ListenerSchedule
 * target handed to the picker dialogs through setTargetFragment.
 */
class OrderNowFragment : Fragment(), ListenerSchedule, SlideToActView.OnSlideCompleteListener {
    /**
     * Set in onAttach from the host context and cleared in onDetach; every call on it uses ?. so
     * nothing is notified after detach.
     */
    private var mListenerOrderNow: OnOrderNowFragmentListener? = null
    /**
     * Holds only the dialog from the latest showProgress call, which is the one dismissProgress
     * closes.
     */
    private var progress: MaterialDialog? = null
    /**
     * Cached by setFareText only when it carries a non-null fare, so tip changes can re-render the
     * price without asking the model again.
     */
    private var fareResponse: FareResponse? = null
    /**
     * Mirrors the radio choice in the scheduling dialog; because it lives on the fragment, a
     * reopened dialog preselects the previous choice, and it is passed to scheduleSerice.
     */
    private var scheduledAsArrivalTime = false
    /**
     * Set in onCreate from the activity's ViewModelProvider, so this fragment shares selection,
     * fare, tip and driver message with the activity; any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var modelView: MainModelView
    /**
     * Read once in onViewCreated, so it must be set before the view is created for the showcase
     * bubble to appear.
     */
    var showTapTarget = false

    /**
     * onButtonOrderNow is called both after a completed slide and after a scheduled service has
     * been stored.
     */
    interface OnOrderNowFragmentListener {
        fun onButtonOrderNow()
    }

    private fun showProgress(resId: Int) {
        progress = UtilsFunction.showProgressDialog(context, getString(resId))
    }

    /**
     * Does nothing when no dialog was ever shown or the last one is already closed.
     */
    private fun dismissProgress() {
        if (progress != null && progress?.isShowing == true) {
            progress?.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_now, container, false)
    }

    /**
     * setFareText runs before initButtons, and both run before the tip view is restored, so the
     * TipView already has its step amount, currency and change listener when initTip is called.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        modelView.messageToDriver.observe(viewLifecycleOwner, Observer {

        })

        // The initial fare text is computed with a tip of 0.0f; a tip is added only when the
        // TipView reports a change.
        setFareText(modelView.fare, 0.0f)
        initButtons()
        // With tipIncentive true the incentive layout is shown, and a stored tip above zero is
        // restored into the TipView; any other value, including a null selection, hides the
        // layout.
        if (modelView.selectedAgrupation?.tipIncentive == true) {
            requireView().findViewById<LinearLayout>(R.id.incentivatorLayout).visibility = View.VISIBLE
            if (modelView.serviceApplication.tip > 0) {
                requireView().findViewById<TipView>(R.id.incentivatorView).initTip(modelView.serviceApplication.tip, true)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.incentivatorLayout).visibility = View.GONE
        }

        // The bubble points at whichever schedule button initButtons made visible, and tapping it
        // starts scheduling through bubbleListener.
        if (showTapTarget) {
            // activity!! and context!! throw if the fragment is detached when this runs.
            val bubbleShowCaseBuilder = BubbleShowCaseBuilder(this.activity!!) //Activity instance

                    .title(this.getString(R.string.message_tap_target_scheduled))
                    .backgroundColor(androidx.core.content.ContextCompat.getColor(this.context!!, R.color.colorAccent))
                    .arrowPosition(BubbleShowCase.ArrowPosition.BOTTOM)
                    .textColor(androidx.core.content.ContextCompat.getColor(this.context!!, R.color.white))
                    .titleTextSize(20)
                    .listener(bubbleListener)
            if (modelView.selectedAgrupation?.onlyScheduledServices == true) {
                bubbleShowCaseBuilder.targetView(requireView().findViewById<Button>(R.id.buttonScheduleOnly))
            } else {
                bubbleShowCaseBuilder.targetView(requireView().findViewById<ImageButton>(R.id.buttonSchedule))
            }
            bubbleShowCaseBuilder.show()
        }

    }

    /**
     * Rebuilds the info container: each Info becomes one item_info row whose background follows
     * its type, with "primary" also switching the text to white; any other type keeps the layout's
     * default colours. An empty list hides the container instead.
     */
    private fun addInfo(listInfo: ArrayList<Info>) {
        requireView().findViewById<LinearLayout>(R.id.linearInfo).removeAllViews()
        if (listInfo.size > 0) {
            for (info in listInfo) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_info, null, false)
                val tv = view.findViewById<TextView>(R.id.item_text_info)
                tv.text = info.value
                when (info.type) {
                    "success" -> tv.setBackgroundColor(ContextCompat.getColor(context!!, R.color.type_success))
                    "info" -> tv.setBackgroundColor(ContextCompat.getColor(context!!, R.color.type_info))
                    "danger" -> tv.setBackgroundColor(ContextCompat.getColor(context!!, R.color.type_danger))
                    "warning" -> tv.setBackgroundColor(ContextCompat.getColor(context!!, R.color.type_warning))
                    "primary" -> {
                        tv.setBackgroundColor(ContextCompat.getColor(context!!, R.color.type_primary))
                        tv.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                    }
                }
                requireView().findViewById<LinearLayout>(R.id.linearInfo).addView(view)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
        }
    }

    /**
     * A response with a fare shows the price with the given tip plus a " distance  - time" line,
     * for example " 5 km  - 12 min"; a missing distance or time shows the not-available text
     * instead. A null response or fare marks both texts not available and hides the info
     * container.
     */
    private fun setFareText(fareResponse: FareResponse?, tip: Float) {
        if (fareResponse != null && fareResponse.fare != null) {
            // Cached here so the onTipChanged listener can call back in with only the new tip.
            this.fareResponse = fareResponse
            requireView().findViewById<TextView>(R.id.textAbailableFare).text = UtilsFunction.getStringFare(context, fareResponse.fare!!, tip)
            if (TextUtils.isEmpty(fareResponse.time) || TextUtils.isEmpty(fareResponse.distance)) {
                requireView().findViewById<TextView>(R.id.texTime).text = getString(R.string.not_abailable_info)
            } else {
                requireView().findViewById<TextView>(R.id.texTime).text = " " + fareResponse.distance + "  - " + fareResponse.time
            }

        } else {
            requireView().findViewById<TextView>(R.id.textAbailableFare).text = getString(R.string.not_abailable_info)
            requireView().findViewById<TextView>(R.id.texTime).text = getString(R.string.not_abailable_info)
            requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE

        }
    }

    /**
     * Wires every button from the current model state. It is called from onViewCreated, so it runs
     * once per view.
     */
    private fun initButtons() {
        requireView().findViewById<ImageButton>(R.id.buttonMessageDriver).setOnClickListener {
            showMessageFragmentDialog()
        }
        // Registers the observer that disables the extras button while the model reports a taxi.
        disableButtonExtras()
        // INVISIBLE rather than GONE keeps the button's space in the layout when there are no
        // extras.
        if (modelView.getExtrasToShow().isEmpty()) {
            requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).setOnClickListener {
                // Uses the child fragment manager so the extras dialog is tied to this fragment's
                // lifecycle.
                val fragmentTransaction = childFragmentManager.beginTransaction()
                val dialog = ExtraOptionsListDialogFragment()
                dialog.show(fragmentTransaction, "dialog")
            }
        }
        requireView().findViewById<SlideToActView>(R.id.buttonOrderNow).onSlideCompleteListener = this

        // Schedule-only agrupations show just the full-width schedule button, with no slider.
        // Otherwise the slider and the schedule icon are shown.
        if (modelView.selectedAgrupation?.onlyScheduledServices == true) {
            requireView().findViewById<ImageButton>(R.id.buttonSchedule).hide()
            requireView().findViewById<Button>(R.id.buttonScheduleOnly).show()
            requireView().findViewById<SlideToActView>(R.id.buttonOrderNow).hide()
        } else {
            requireView().findViewById<Button>(R.id.buttonScheduleOnly).hide()
            requireView().findViewById<SlideToActView>(R.id.buttonOrderNow).show()
            // An agrupation whose id is the empty string hides the schedule icon; a null selection
            // makes the comparison false and shows it.
            if (modelView.selectedAgrupation?.id == "") requireView().findViewById<ImageButton>(R.id.buttonSchedule).hide()
            else requireView().findViewById<ImageButton>(R.id.buttonSchedule).show()
        }
        requireView().findViewById<Button>(R.id.buttonScheduleOnly).setOnClickListener { scheduledService() }
        requireView().findViewById<ImageButton>(R.id.buttonSchedule).setOnClickListener { scheduledService() }
        requireView().findViewById<ImageButton>(R.id.buttonIncentivatorInfo).setOnClickListener {
            showWebView()
        }
        // Step and currency are applied only when the step is above zero and a currency is
        // present; otherwise the TipView keeps its own settings.
        if (modelView.selectedAgrupation != null && modelView.selectedAgrupation!!.tipStep > 0 && !TextUtils.isEmpty(modelView.selectedAgrupation!!.currency)) {
            requireView().findViewById<TipView>(R.id.incentivatorView).setStepAmount(modelView.selectedAgrupation!!.tipStep)
            requireView().findViewById<TipView>(R.id.incentivatorView).setCurrency(modelView.selectedAgrupation!!.currency!!)
        }
        // Each tip change is stored in the model and the fare text is redrawn from the cached
        // response; with nothing cached, setFareText shows the not-available texts.
        requireView().findViewById<TipView>(R.id.incentivatorView).onTipChanged {
            modelView.setTip(it)
            setFareText(fareResponse, it)
        }
    }

    /**
     * When the selected fare has a scheduled amount, an alert is shown first and its callback
     * opens the date dialog; without one the date dialog opens directly. The alert text is the
     * fare info entry keyed "scheduled", or, when there is none, a fixed string followed by the
     * formatted scheduled amount.
     */
    private fun scheduledService() {
        if (modelView.selectedAgrupation?.fare?.scheduled != null) {
            var message: String? = modelView.selectedAgrupation?.fare?.info?.firstOrNull { it.key == "scheduled" }?.value
            if (message == null) {
                message = getString(R.string.ordernos_schedule_fare_dialog) + "  " + UtilsFunction.getStringFare(modelView.selectedAgrupation?.fare?.currency, modelView.selectedAgrupation?.fare?.scheduled?.toFloat())
            }
            UtilsFunction.showDialogAlert(context, "", message, true) {
                checkScheduledAsArrivalTime()
            }
        } else {
            checkScheduledAsArrivalTime()

        }
    }

    /**
     * The observer is bound to viewLifecycleOwner, so it is removed when the view is destroyed. A
     * null taxi re-enables the extras button.
     */
    private fun disableButtonExtras() {
        modelView.getTaxi().observe(viewLifecycleOwner, Observer {
            if (it != null) {
                requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).isEnabled = false
            } else {
                requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).isEnabled = true
            }
        })
    }

    /**
     * A null help link still becomes an "url_conditions" extra holding null.
     */
    private fun showWebView() {
        val intent = Intent(activity, DisclaimerActivity::class.java)
        intent.putExtra("title", getString(R.string.login_help))
        intent.putExtra("url_conditions", modelView.selectedAgrupation?.tipIncentiveHelpLink)
        startActivity(intent)
    }

    /**
     * Request codes 0 and 1 tell the date picker and the time picker apart when both target this
     * fragment.
     */
    private fun showDatePicker() {
        val dialog = DatePickerDialog()
        dialog.setTargetFragment(this, 0)
        dialog.show(fragmentManager!!, "Date picker")
    }

    private fun showTimePicker() {
        val dialog = MyTimePickerDialog()
        dialog.setTargetFragment(this, 1)
        dialog.show(fragmentManager!!, "Time picker")

    }

    /**
     * Shown full screen through the parent fragment manager, unlike the extras dialog, which uses
     * the child manager.
     */
    private fun showMessageFragmentDialog() {
        val fragmentTransaction = fragmentManager!!.beginTransaction()
        val dialog = MessageToDriverFragment()
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        dialog.show(fragmentTransaction, "dialog")
    }

    /**
     * A host that does not implement OnOrderNowFragmentListener fails here with a RuntimeException
     * rather than later on the first order.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnOrderNowFragmentListener) mListenerOrderNow = context else {
            throw RuntimeException(context.toString() + " must implement OnOrderNowFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListenerOrderNow = null
    }

    override fun setDate(year: Int, month: Int, day: Int) {
    }

    override fun setTime(hour: Int, minute: Int) {
    }

    /**
     * Builds the scheduling dialog. dateTime starts as the picker's current date, so pressing
     * accept without touching the picker schedules that value. Accept closes the dialog and hands
     * the date to setScheduledService; cancel only closes it.
     */
    private fun checkScheduledAsArrivalTime() {
        var dateTime: Date
        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_scheduled_as_arrival_time, null, false)
        // The two radio buttons are preset as opposites from scheduledAsArrivalTime, and each
        // listener only reacts to becoming checked.
        view.findViewById<RadioButton>(R.id.check_scheduled_now_time).isChecked = !scheduledAsArrivalTime
        view.findViewById<RadioButton>(R.id.check_scheduled_arrival_time).isChecked = scheduledAsArrivalTime
        view.findViewById<RadioButton>(R.id.check_scheduled_now_time).setOnCheckedChangeListener { _, b ->
            if (b) scheduledAsArrivalTime = false
        }
        view.findViewById<RadioButton>(R.id.check_scheduled_arrival_time).setOnCheckedChangeListener { _, b ->
            if (b) scheduledAsArrivalTime = true
        }
        val dateTimePicker: SingleDateAndTimePicker = view.findViewById(R.id.date_picker_scheduled_arrival_time)
        dateTime = dateTimePicker.date
        // The lambda writes to the captured local, which the accept button reads later.
        dateTimePicker.addOnDateChangedListener { displayed, date -> dateTime = date }
        // showDialogAlert may return null, in which case nothing is shown and the ?. calls below
        // do nothing.
        val alert = UtilsFunction.showDialogAlert(context, view)
        alert?.show()
        view.findViewById<Button>(R.id.btn_accept_scheduled).setOnClickListener {
            alert?.dismiss()
            setScheduledService(dateTime)
        }
        view.findViewById<Button>(R.id.btn_cancel_scheduled).setOnClickListener { alert?.dismiss() }
    }

    /**
     * Splits the chosen date into fields for getSearchAgrupation. Calendar.MONTH is zero-based, so
     * March arrives as 2; GregorianCalendar in getSearchAgrupation reads it the same way, so the
     * round trip keeps the month.
     */
    private fun setScheduledService(date: Date) {
        val now = Calendar.getInstance()
        val scheduleDate = Calendar.getInstance()
        scheduleDate.time = date
        val chosenMonth = scheduleDate.get(Calendar.MONTH)
        val chosenDay = scheduleDate.get(Calendar.DATE)
        val chosenYear = scheduleDate.get(Calendar.YEAR)
        val chosenHour = scheduleDate.get(Calendar.HOUR_OF_DAY)
        val chosenMinute = scheduleDate.get(Calendar.MINUTE)
        val scheduleTimeInMillis = scheduleDate.timeInMillis
        // Only a time strictly after now is accepted; a time equal to now or earlier shows a
        // toast, and the dialog is not reopened.
        if (scheduleTimeInMillis > now.timeInMillis) {
            getSearchAgrupation(chosenYear, chosenMonth, chosenDay, chosenHour, chosenMinute)

        } else {
            Toast.makeText(context, getString(R.string.time_picker_invalid_date), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Rebuilds the date and formats it as "yyyy-MM-dd HH:mm" with the default locale and time
     * zone; for example, month index 2, day 5, hour 9 and minute 7 become "-03-05 09:07" after the
     * year.
     */
    private fun getSearchAgrupation(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        showProgress(R.string.loading)
        val dateFormat = "yyyy-MM-dd HH:mm"
        val simpleDateFormat = SimpleDateFormat(dateFormat)
        val dateScheduled = GregorianCalendar(year, month, day, hour, minute)
        val date = simpleDateFormat.format(dateScheduled.time)
        // The progress dialog is closed on every emission. On success with data, the entry whose
        // id matches the current selection is passed on, or null if none matches. An empty list or
        // a failure shows a toast and reopens the date dialog.
        modelView.getRelatedAgrupationwithScheduled(date)
                .observe(viewLifecycleOwner, Observer {
                    dismissProgress()
                    if (it.status == Resource.Status.SUCCESS && it.data != null) {
                        if (it.data.isNotEmpty()) {
                            val agrupation = it.data.firstOrNull { agr ->
                                agr.id == modelView.selectedAgrupation?.id
                            }
                            validateFare(agrupation, year, month, day, hour, minute)
                        } else {
                            context?.let { ctx ->
                                UtilsFunction.longToast(ctx, R.string.message_error_not_service)
                            }
                            checkScheduledAsArrivalTime()
                        }
                    } else {
                        context?.let { ctx ->
                            UtilsFunction.longToast(ctx, it.error?.message
                                    ?: getString(R.string.failed_conexion))
                        }
                        checkScheduledAsArrivalTime()
                    }
                })
    }

    /**
     * The new fare is scheduledAmount when present, otherwise amount, and it is compared exactly
     * with the selected fare's amount. For example, a selected 10.0 against a scheduledAmount of
     * 12.5 asks the user to accept; declining reopens the date dialog. An equal or null amount
     * proceeds without asking.
     */
    private fun validateFare(agrupation: Agrupation?, year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        if (agrupation != null) {
            if (agrupation.fare != null) {
                var amount: Float? = agrupation.fare?.amount
                if (agrupation.fare?.scheduledAmount != null) {
                    amount = agrupation.fare?.scheduledAmount
                }
                if (amount != null && amount != modelView.selectedAgrupation?.fare?.amount) {
                    val strAmount = UtilsFunction.getStringFormattedCurrency(agrupation.fare?.currency, amount)
                    val message = getString(R.string.message_new_fare) + " " + strAmount + "\n " + getString(R.string.do_you_accept)
                    // Accepting runs the same three steps as the branch below: store the
                    // agrupation, schedule, then notify the host.
                    UtilsFunction.showDialogAlert(context, getString(R.string.taxicoming_message), message, true, onNegative = {
                        checkScheduledAsArrivalTime()
                    }, onPositive = {
                        modelView.setAgrupationSelected(agrupation)
                        modelView.scheduleSerice(year, month, day, hour, minute, scheduledAsArrivalTime)
                        mListenerOrderNow?.onButtonOrderNow()
                    })
                } else {
                    // The agrupation is stored before scheduleSerice runs, and the host is
                    // notified last.
                    modelView.setAgrupationSelected(agrupation)
                    modelView.scheduleSerice(year, month, day, hour, minute, scheduledAsArrivalTime)
                    mListenerOrderNow?.onButtonOrderNow()
                }
            } else {
                // A matching agrupation with no fare gets its own no-service-on-this-date toast
                // and reopens the date dialog.
                context?.let { ctx ->
                    UtilsFunction.longToast(ctx, R.string.no_service_available_date)
                }
                checkScheduledAsArrivalTime()

            }
        } else {
            // No matching agrupation shows the general no-service toast and reopens the date
            // dialog.
            context?.let { ctx ->
                UtilsFunction.longToast(ctx, R.string.message_error_not_service)
            }
            checkScheduledAsArrivalTime()
        }
    }

    /**
     * This observer uses the fragment itself as lifecycle owner, not viewLifecycleOwner. Only a
     * successful result with data reaches the payment button.
     */
    override fun onResume() {
        super.onResume()
        modelView.paymentsAvailablesForCustomer.observe(this, Observer {
            if (it?.status == Resource.Status.SUCCESS && it?.data != null) {
                run {
                    // Stops at the first payment flagged default: the button becomes visible and,
                    // when the image is non-empty, Picasso loads it, falling back to ic_coins on
                    // error. With no default, the button keeps its layout visibility.
                    for (payment in it.data.payments) {
                        if (payment.default) {
                            requireView().findViewById<ImageButton>(R.id.paymentMethodButton).visibility = View.VISIBLE
                            if ((payment.image != null) && (payment.image.isNotEmpty())) {
                                Picasso.get().load(payment.image)
                                        .error(R.drawable.ic_coins)
                                        .into(requireView().findViewById<ImageButton>(R.id.paymentMethodButton))
                            }
                            break
                        }
                    }
                }
                // The click listener is set on every successful result, even when no default
                // payment was found.
                requireView().findViewById<ImageButton>(R.id.paymentMethodButton).setOnClickListener { view ->
                    val intent = Intent(activity, PaymentMethodsActivity::class.java);
                    // Hands the model's service application to PaymentMethodsActivity as an intent
                    // extra.
                    intent.putExtra("service_application", modelView.serviceApplication)
                    startActivity(intent)
                }
            }
        })


    }

    override fun onSlideComplete(view: SlideToActView) {
        // When a reference is required, an empty driver message blocks the order. The slider is
        // reset and the method returns before the listener is notified.
        if (modelView.selectedAgrupation?.referenceRequired == true) {
            if (TextUtils.isEmpty(modelView.messageToDriver.value)){
                Toast.makeText(context, R.string.oreder_now_reference_required, Toast.LENGTH_SHORT).show();
                view.resetSlider()
                return
            }
        }
        // After the host is notified, the slider is reset so it can be slid again.
        mListenerOrderNow?.onButtonOrderNow()
        requireView().findViewById<SlideToActView>(R.id.buttonOrderNow).resetSlider()
    }

    /**
     * Tapping the bubble's target dismisses it and starts the same scheduling chain as the
     * schedule buttons; the close icon only dismisses it, and background or bubble clicks do
     * nothing.
     */
    private val bubbleListener = object : BubbleShowCaseListener {
        override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
            bubbleShowCase.dismiss()
            scheduledService()
        }

        override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
            bubbleShowCase.dismiss()
        }

        override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {

        }

        override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {

        }

    }
}
