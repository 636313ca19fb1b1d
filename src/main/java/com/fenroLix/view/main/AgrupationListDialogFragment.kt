/*
 * Bottom sheet that lists the agrupations found for a locator and lets the user pick one. When its
 * view is created it looks up agrupations for the locator held in the activity-scoped
 * MainModelView. The locator button opens a dialog for a new locator, which runs the same lookup.
 * Results refill one shared list that backs the adapter. Tapping a row's config area expands only
 * that row; tapping an agrupation either stores it in the model and notifies the listener, or, if
 * it cannot pay, offers to open PaymentMethodsActivity.
 */
package com.fenroLix.view.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaBold
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaRegular
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.utils.inflateLayout
import com.fenroLix.view.adapter.AgrupationAdapter
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_agrupation_dialog.*

class AgrupationListDialogFragment : BottomSheetDialogFragment() {

    private var viewAdapter: AgrupationAdapter? = null
    private var dialog: MaterialDialog? = null
    // Handed to AgrupationAdapter by reference, so it is cleared and refilled in place rather than
    // replaced; the adapter then sees new results after notifyDataSetChanged.
    private val relatedAgrupationsList = ArrayList<Agrupation>()
    var mListener: OnAgrupationSelectedListener? = null
    // Assigned in onCreate only when an activity is present; reading it before that throws because
    // the lateinit property is uninitialized.
    lateinit var modelView: MainModelView


    /** Fragment Callback Methods */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoping to the activity shares the locator, the selected agrupation and the origin
            // address with the activity and anything else fetching the same model.
            modelView = ViewModelProviders.of(it).get(MainModelView::class.java)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_agrupation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
        initRecyclerAgrupations()
        // Starts with the locator saved in the model, which may be null on first open.
        getAgrupations(modelView.locator)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        // back lives in the companion, so every instance shares it; onBack fires only when it is
        // true at detach time.
        if (back) {
            mListener?.onBack()
        }
        super.onDetach()
        // Cleared after detaching so the listener is not kept beyond this attachment.
        mListener = null
    }

    /** Init in Views */
    private fun init() {
        list_agrupations_empty.fontAlsaRegular(22f)
        if (modelView.locator != null) {
            btn_locator_alsa.text = modelView.locator
            btn_locator_alsa.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black))
            btn_locator_alsa.fontAlsaBold(20f)
        } else {
            btn_locator_alsa.fontAlsaRegular(20f)
        }
        btn_locator_alsa.setOnClickListener {
            showDialogLocator()
        }
    }

    /** Show Dialog Locator ALSA */
    private fun showDialogLocator() {
        val v = context?.inflateLayout(R.layout.dialog_locator_alsa)
        dialog = UtilsFunction.showDialogAlert(context, v)
        val locator = v?.findViewById<EditText>(R.id.edt_locator)
        v?.findViewById<Button>(com.libercab.alsa.customer.R.id.btn_cancel)?.setOnClickListener {
            dialog?.dismiss()
        }
        v?.findViewById<Button>(com.libercab.alsa.customer.R.id.btn_accept)?.setOnClickListener {
            // Empty input sets an error and leaves the dialog open; if the EditText is missing,
            // the else branch runs and the lookup gets a null locator.
            if (locator != null && locator.text?.isEmpty() == true) {
                locator.error = getString(R.string.no_empty)
            } else {
                dialog?.dismiss()
                getAgrupations(locator?.text?.toString())
            }
        }
    }

    /** Get related Agrupations for the given locator */
    private fun getAgrupations(locator: String?) {
        // Hides the button, the list and the empty message while loading; the observer below
        // decides which of them come back.
        progress_agrupations.show()
        btn_locator_alsa.hide()
        listAgrupation.hide()
        list_agrupations_empty.hide()
        // Each call adds a new observer, tied to the view lifecycle so it stops when the view is
        // destroyed.
        modelView.getRelatedAgrupations(locator, true).observe(
                viewLifecycleOwner, Observer {
            progress_agrupations.hide()
            val list = it?.data
            when {
                it != null && it.status == Resource.Status.SUCCESS && list != null -> {
                    if (list.size > 0) {
                        relatedAgrupationsList.clear()
                        relatedAgrupationsList.addAll(list)
                        btn_locator_alsa.show()
                        // The model's locator is replaced only after a non-empty success, so an
                        // empty or failed lookup keeps the previous one.
                        if (locator != null) {
                            modelView.locator = locator
                            btn_locator_alsa.text = locator
                            btn_locator_alsa.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black))
                            btn_locator_alsa.fontAlsaBold(20f)
                        }
                        listAgrupation.show()
                        list_agrupations_empty.hide()
                        viewAdapter?.notifyDataSetChanged()
                    } else {
                        btn_locator_alsa.hide()
                        listAgrupation.hide()
                        list_agrupations_empty.show()
                        list_agrupations_empty.text = getString(R.string.agrupation_error_no_service)

                    }
                }
                // A 422 error keeps the previous button and list visible and only shows a toast,
                // so earlier results stay usable.
                it?.error?.code == 422 -> {
                    btn_locator_alsa.show()
                    listAgrupation.show()
                    list_agrupations_empty.hide()
                    context?.longToast(it.error.message ?: "Error")
                }
                else -> {
                    btn_locator_alsa.hide()
                    listAgrupation.hide()
                    list_agrupations_empty.show()
                    // Any other outcome, including a null resource or a null data list, shows the
                    // error message or, failing that, a connection-failure text.
                    list_agrupations_empty.text = it?.error?.message ?: getString(R.string.failed_conexion)
                }
            }
        })
    }


    /** Initialization RecyclerView */
    private fun initRecyclerAgrupations() {
        val viewManager = LinearLayoutManager(context)
        viewManager.orientation = RecyclerView.VERTICAL
        // The callback receives the tapped agrupation, whether the config area was tapped, and the
        // row position.
        viewAdapter = AgrupationAdapter(relatedAgrupationsList) { agrupation, isConfig, position ->
            if (isConfig) {
                for (i in 0 until relatedAgrupationsList.size) {
                    // Only the tapped row expands; for example, position 2 of 4 sets isExpand true
                    // for index 2 and false for indexes 0, 1 and 3.
                    relatedAgrupationsList[i].isExpand = i == position
                }
                viewAdapter?.notifyDataSetChanged()
            } else {
                if (agrupation.canPaycustomerPayment) {
                    // Cleared before dismiss so the following onDetach does not report a back
                    // navigation.
                    back = false
                    modelView.setAgrupationSelected(agrupation)
                    mListener?.onAgrupationClicked()
                    dismiss()

                } else {
                    var message = getString(R.string.destination_selection_alert_no_valid_payment)
                    // Builds the alert text from the two string resources, with the agrupation
                    // name inserted after each.
                    message += agrupation.name + getString(R.string.destination_selection_add_valid_method_payment) + " " + agrupation.name
                    UtilsFunction.showDialogAlert(context, "", message, true) {
                        val intent = Intent(activity, PaymentMethodsActivity::class.java)
                        Log.d("++service apli", "-${modelView.serviceApplication}")
                        intent.putExtra("service_application", modelView.serviceApplication)

                        // Reads the current decoded origin address; if none has been loaded yet,
                        // the extra is null.
                        val addres = modelView.addresOriginDecode.value
                        intent.putExtra("extra_origin", addres?.data)
                        startActivity(intent)
                    }
                }
            }
        }
        listAgrupation.layoutManager = viewManager
        listAgrupation.adapter = viewAdapter
    }


    /**
     * Callback for agrupation selection and back navigation
     */
    interface OnAgrupationSelectedListener {
        fun onAgrupationClicked()
        fun onBack()
    }

    companion object {
        /**
         * Shared across instances and read in onDetach to decide whether to call onBack.
         */
        var back = false
    }
}
