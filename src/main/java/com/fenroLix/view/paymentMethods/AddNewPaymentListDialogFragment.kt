/*
 * Shows the payment methods the user can add, in a bottom sheet that opens fully expanded. The
 * list comes from the paymentsToAdd LiveData of a PaymentsMethodModelView shared with the host
 * activity. The fragment subscribes in onCreate, and the adapter is built later in onViewCreated
 * over the same arrayMethods list. Until then, results land in that list without a redraw. Tapping
 * a row passes the Payment to the listener found in onAttach and then closes the sheet.
 */
package com.fenroLix.view.paymentMethods

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.PaymentToAddAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AddNewPaymentListDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so a row tap only reaches a host that is still
     * attached.
     */
    private var mOnPaymentSelectedListener: OnPaymentSelectedListener? = null
    var adapter: PaymentToAddAdapter? = null
    lateinit var modelView: PaymentsMethodModelView
    /**
     * This same list object backs the adapter, so appending here and calling notifyDataSetChanged
     * is how new rows appear.
     */
    var arrayMethods = ArrayList<Payment>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet's FrameLayout only exists once the dialog is shown, so the behaviour is set up
        // here. skipCollapsed makes a downward drag hide the sheet instead of stopping at a peek
        // height.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(
                R.id.design_bottom_sheet
            )

            //set behaviour as expanded
            val bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet!!)
            bottomSheetBehaviour.skipCollapsed = true
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED

        }

        return dialog
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        // Scoped to the activity, so this is the same instance PaymentMethodsActivity creates,
        // with its extras and location already passed in.
        modelView = ViewModelProviders.of(activity!!).get(PaymentsMethodModelView::class.java)
        modelView.paymentsToAdd.observe(this, androidx.lifecycle.Observer {
            // Runs on every emission, error or success, so any loading indicator ends once any
            // result arrives.
            adapter?.loading = false
            if (it != null && it.status == Resource.Status.SUCCESS && it.data != null) {
                if (it.data.payments.isNotEmpty()) {
                    // Each successful, non-empty emission is appended to the list rather than
                    // replacing it.
                    arrayMethods.addAll(it.data.payments)
                }
            }
            adapter?.notifyDataSetChanged()
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_paymenttoadd_list_dialog, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.textView26), 26f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.textView28), 20f)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<Button>(R.id.buttonCancelDialog), 22f)

        requireView().findViewById<RecyclerView>(R.id.recyclerPayments).layoutManager = LinearLayoutManager(context)
        // The click callback forwards the selection first and then dismisses the sheet.
        adapter = PaymentToAddAdapter(arrayMethods) { selected ->
            mOnPaymentSelectedListener?.onPaymentToAddClicked(selected)
            dismiss()
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerPayments).adapter = adapter
        val dividerItemDecoration =
                DividerItemDecoration(
                        requireView().findViewById<RecyclerView>(R.id.recyclerPayments).context,
                        DividerItemDecoration.VERTICAL
                )
        requireView().findViewById<RecyclerView>(R.id.recyclerPayments)
                .addItemDecoration(dividerItemDecoration)

        requireView().findViewById<Button>(R.id.buttonCancelDialog).setOnClickListener { dismiss() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val parent = parentFragment
        // A parent fragment takes precedence over the host context. Whichever is chosen must
        // implement OnPaymentSelectedListener, or the cast throws.
        mOnPaymentSelectedListener = if (parent != null) {
            parent as OnPaymentSelectedListener?
        } else {
            context as OnPaymentSelectedListener?
        }
    }

    override fun onDetach() {
        mOnPaymentSelectedListener = null
        super.onDetach()
    }

    interface OnPaymentSelectedListener {
        fun onPaymentToAddClicked(selected: Payment)
    }

}
