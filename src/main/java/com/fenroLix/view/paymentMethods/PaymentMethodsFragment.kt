/*
 * Shows the customer's payment methods and lets the user add one, delete one or mark one as
 * default. Every server call goes through a PaymentsMethodModelView that is shared with the host
 * activity, and the fragment observes the LiveData it returns. Each result is written into
 * arrayMethods, the list the adapter also holds, and then the adapter is refreshed with
 * notifyDataSetChanged. New methods are added either directly through the view model or by
 * starting DisclaimerActivity with request code 1. In the second case, onActivityResult rebuilds
 * the list when that activity returns.
 */
package com.fenroLix.view.paymentMethods

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.show
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.adapter.PaymentMethodsAdapter
import com.fenroLix.view.redsys.CardDataActivity
import com.wang.avi.AVLoadingIndicatorView

class PaymentMethodsFragment : Fragment() {

    private lateinit var iconEdition: MenuItem
    private lateinit var iconDone: MenuItem
    private var paymentMethodsAdapter: PaymentMethodsAdapter? = null
    /**
     * The adapter keeps this same list instance, so it is only changed in place and never
     * reassigned. Each mutation must be followed by notifyDataSetChanged.
     */
    private val arrayMethods = arrayListOf<Payment>()

    private lateinit var modelView: PaymentsMethodModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The view model is scoped to the activity, so it outlives this fragment's view and is
        // shared with anything else in that activity.
        modelView = ViewModelProvider(activity!!).get(PaymentsMethodModelView::class.java)
        // The subscription is made before any view exists. LiveData only delivers once the
        // fragment is at least started, which comes after onViewCreated, so requireView inside the
        // observer finds the view.
        getPayments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_methods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading indicator stays visible until the first paymentsAvailables result hides it.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.progressBarUserPayments).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.emptyTextView).visibility = View.GONE
        // This must run before results arrive, or paymentMethodsAdapter is still null and the
        // safe-call refreshes do nothing.
        initRecycler()
        init()
        setupFont()
    }

    private fun setupFont() {
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.textView24),20f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.emptyTextView),20f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.nameMethod),20f)
    }

    private fun init() {
        requireView().findViewById<Button>(R.id.btn_add_credit_card).setOnClickListener {

            requireView().findViewById<ProgressBar>(R.id.progressBarPayment).show()
            UtilsFunction.hide(requireView().findViewById<TextView>(R.id.nameMethod))

            // Each button press attaches an observer. If paymentsToAdd already holds a value, the
            // observer runs at once with it.
            modelView.paymentsToAdd.observe(viewLifecycleOwner, Observer { result->

                UtilsFunction.hide(requireView().findViewById<ProgressBar>(R.id.progressBarPayment))
                requireView().findViewById<TextView>(R.id.nameMethod).show()

                // Only the first offered method whose className is "redsys" is considered. For
                // example, for [cash, redsys] it picks the redsys entry.
                val paymentToAdd = result?.data?.payments?.find {
                    it.className == "redsys"
                }

                // If there is no "redsys" entry, or the request failed, the user gets the
                // not_credit_card toast and nothing is added.
                if(result?.status == Resource.Status.SUCCESS && result.data != null && paymentToAdd != null) {
                    addPayment(paymentToAdd)
                } else {
                    context?.let { UtilsFunction.longToast(it,R.string.not_credit_card) }
                }
            })
        }
    }

    private fun getPayments() {
        // This appends to arrayMethods without clearing it. updateFromRecharge and launchWebview
        // empty the list first so entries are not duplicated.
        modelView.paymentsAvailables.observe(this, Observer { result ->
            requireView().findViewById<AVLoadingIndicatorView>(R.id.progressBarUserPayments).visibility = View.GONE
            if (result?.status == Resource.Status.SUCCESS && result.data != null) {
                requireView().findViewById<RecyclerView>(R.id.recyclerPaymentMethods).visibility = View.VISIBLE
                // A successful but empty result shows an empty recycler, and emptyTextView stays
                // hidden. That text is only shown on failure.
                if(result.data.payments.isNotEmpty()) {
                    arrayMethods.addAll(result.data.payments)
                    paymentMethodsAdapter?.notifyDataSetChanged()
                }
            } else {
                context?.let {  UtilsFunction.longToast(it,result?.error?.message ?: "Error") }
                requireView().findViewById<TextView>(R.id.emptyTextView).visibility = View.VISIBLE
            }
        })
    }

    private fun initRecycler() {
        // Both actions flag the row with isProcess before the asynchronous work, so the adapter
        // can draw it as busy.
        paymentMethodsAdapter = PaymentMethodsAdapter(arrayMethods) { payment, typeAction ->
            if (typeAction == PaymentMethodsAdapter.DELETE) {
                payment.isProcess = true
                paymentMethodsAdapter?.notifyDataSetChanged()
                deleteMethod(payment)
            } else if (typeAction == PaymentMethodsAdapter.MARK_DEFAULT) {
                payment.isProcess = true
                paymentMethodsAdapter?.notifyDataSetChanged()
                markMethodAsDefault(payment)
                // The prepaid and cash alerts open right away, while the default request is still
                // pending. Other classes get no dialog.
                when(payment.className) {
                    "prepaid" ->
                        UtilsFunction.showDialogAlert(context,getString(R.string.menu_main_payment),getString(R.string.payment_method_alert_wallet))
                    "cash" ->
                        UtilsFunction.showDialogAlert(context,getString(R.string.title_dialog_payment_cash),getString(R.string.message_dialog_payment_cash))
                }
            }
        }
        val mLinearLayoutManager = LinearLayoutManager(context)
        mLinearLayoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.recyclerPaymentMethods).layoutManager = mLinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerPaymentMethods).adapter = paymentMethodsAdapter
    }

    private fun deleteMethod(payment: Payment) {
        context?.run {
            // Nothing is deleted unless the confirm button is pressed. Cancelling takes the row
            // out of progress again.
            UtilsFunction.showDialogAlert(this , getString(R.string.paymets_fragment_delete_title),getString(R.string.paymets_fragment_delete_content) + payment.name , true, requireContext().getString(R.string.dialog_button_cancel),getString(R.string.paymets_fragment_delete_button) , {
                // Cancelling the dialog clears isProcess on the row.
                payment.isProcess = false
                paymentMethodsAdapter?.notifyDataSetChanged()
            } ) {
                // Only the confirm button issues the delete request. Its response replaces the
                // whole list through updateMethodArray.
                modelView.deleteMethodPaymentDefault(payment).observe(viewLifecycleOwner, Observer { result ->
                    updateMethodArray(result)
                })
            }
        }
    }

    /**
     * Empties the rows and reloads the list from the view model.
     */
    fun updateFromRecharge() {
        arrayMethods.clear()
        paymentMethodsAdapter?.notifyDataSetChanged()
        getPayments()
    }

    /**
     * On success, the returned payments replace the list entirely, so flagged rows are swapped for
     * the server's entries. On failure or a null result, a toast is shown and the list is left as
     * it was.
     */
    fun updateMethodArray(result: Resource<PaymentsAvailableForCustomer>?) {
        if(result != null && result.status == Resource.Status.SUCCESS && result.data != null) {
            arrayMethods.clear()
            if(result.data.payments.isNotEmpty()) {
                arrayMethods.addAll(result.data.payments)
            }
            paymentMethodsAdapter?.notifyDataSetChanged()
        } else {
            context?.let {  UtilsFunction.longToast(it,result?.error?.message ?: "Error") }
        }
    }

    private fun markMethodAsDefault(payment: Payment) {
        // The response from the default-setting call replaces the list, in the same way as a
        // delete.
        modelView.setMethodPaymentDefault(payment).observe( viewLifecycleOwner, Observer{ result ->
            updateMethodArray(result)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_payment_methods, menu)
        iconEdition = menu.findItem(R.id.action_edit_payments)
        iconDone = menu.findItem(R.id.action_done_payments)
        // Edit and done take turns. Only edit is visible at first, and onOptionsItemSelected swaps
        // them.
        iconDone.setVisible(false)
        ColorUtil.setColorMenuItem(iconEdition.icon,resources)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit_payments -> {
                iconEdition.setVisible(false)
                iconDone.setVisible(true)
                // Edit mode is held by the adapter. The full refresh redraws every row with or
                // without its edit controls.
                paymentMethodsAdapter?.isEditedMode = true
                paymentMethodsAdapter?.notifyDataSetChanged()
                true
            }
            R.id.action_done_payments -> {
                iconDone.setVisible(false)
                iconEdition.setVisible(true)
                paymentMethodsAdapter?.isEditedMode = false
                paymentMethodsAdapter?.notifyDataSetChanged()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun addPayment(payment: Payment) {
        // The "prepaid", "cash" and "suscriber" classes are added directly through the view model.
        // "redsys" and every other className, for example "paypal", open DisclaimerActivity
        // instead.
        when(payment.className){
            "redsys" -> launchWebview(payment)
            "prepaid" -> addPaymentToUser(payment)
            "cash" -> addPaymentToUser(payment)
            "suscriber" -> addPaymentToUser(payment)
            else -> launchWebview(payment)
        }
    }

    private fun launchRedsysActivity(selectedPayment: Payment) {
        val intent = Intent(context, CardDataActivity::class.java)
        intent.putExtra("payment",selectedPayment)
        startActivityForResult(intent, 1)
    }

    private fun launchWebview(selectedPayment: Payment) {
        // Rows are cleared before leaving, so onActivityResult can refill the list without
        // duplicates.
        arrayMethods.clear()
        paymentMethodsAdapter?.notifyDataSetChanged()
        val intent = Intent(context, DisclaimerActivity::class.java)
        intent.putExtra("title",selectedPayment.name)
        intent.putExtra("url_conditions",selectedPayment.url)
        intent.putExtra("needs_token",true)
        startActivityForResult(intent, 1)
    }

    private fun showErrorAddingPayment() { UtilsFunction.showDialogAlert(context,"","No se ha podido añadir el método de pago seleccionado")
    }

    private fun addPaymentToUser(selectedPayment: Payment) {
        // The response replaces the list through updateMethodArray, in the same way as a delete or
        // default change.
        modelView.addMethodPaymentDefault(selectedPayment).observe( viewLifecycleOwner, Observer{ result ->
            updateMethodArray(result)
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the code used when starting DisclaimerActivity.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // If RESULT_OK comes with a non-empty "PAYMENT_RESULT" list, that list replaces
                // the rows directly. If the list is missing or empty, a full reload runs instead.
                val result = data?.getParcelableArrayListExtra<Payment>("PAYMENT_RESULT")
                if( result != null && result.isNotEmpty()) {
                    arrayMethods.clear()
                    arrayMethods.addAll(result)
                    paymentMethodsAdapter?.notifyDataSetChanged()
                } else {
                    updateFromRecharge()
                }
            } else {
                // A cancelled or failed return reloads without clearing. launchWebview has already
                // emptied the list.
                getPayments()
            }
        }
    }

}
