/*
 * Presents the configured cancellation reasons in a bottom sheet. When one is tapped, it passes
 * the reason to a host listener and asks the activity-scoped MainModelView to cancel the service.
 * onAttach resolves the listener before the view exists, and onCreate fetches the shared view
 * model. onViewCreated then builds the list, whose click callback uses both. A tap on a reason or
 * on the continue button dismisses the sheet.
 */
package com.fenroLix.view.serviceWaitingTaxi

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.CancelationAdapter
import com.fenroLix.view.main.MainModelView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CancelationReasonDialogFragment : BottomSheetDialogFragment() {

    /**
     * Commits the add itself and catches IllegalStateException, which a commit after the host's
     * state has been saved raises, so a late show is logged instead of crashing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commit()
        } catch (ise: IllegalStateException) {
            Log.d("ABSDIALOGFRAG", "Exception", ise);
        }
    }

    private var mListener: ListenerCancelationReason? = null
    private lateinit var modelView: MainModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so this is the same MainModelView instance that the host and
            // SearchingTaxiFragment get.
            modelView = ViewModelProvider(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cancelation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerReasons).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerReasons).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )


        // A null configuration or null list leaves the RecyclerView without an adapter, so only
        // the continue button responds.
        val reasons = FenrolixApplication.configurationApp?.cancellationReasons
        reasons?.let {
            // The adapter may hand back null; then neither the listener nor cancelService is
            // called, but the sheet is still dismissed. For a real reason the listener is told
            // first, then the cancel request starts.
            requireView().findViewById<RecyclerView>(R.id.recyclerReasons).adapter = CancelationAdapter(it) { reason ->
                reason?.let { nonNullReason ->

                    mListener?.onCancelationClicked(nonNullReason)
                    modelView.cancelService(nonNullReason).observe(viewLifecycleOwner, Observer {
                        Log.d("+cancelService A", "$it")
                    })
                }
                dismiss()
            }
        }

        requireView().findViewById<Button>(R.id.buttonContinueWithService).setOnClickListener {
            dismiss()
        }

        UtilsFunction.fontAlsaRegular(requireView().findViewById<Button>(R.id.buttonContinueWithService), 22F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById<TextView>(R.id.textView), 20F)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Prefers a parent fragment that implements the interface; otherwise the context must
        // implement it, or the cast throws ClassCastException.
        mListener =  when {
            parentFragment is ListenerCancelationReason -> parentFragment as ListenerCancelationReason
            else -> context as ListenerCancelationReason
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface ListenerCancelationReason {
        fun onCancelationClicked(cancelation: Extra)
    }
}
