/*
 * Shows the waiting state of a service request and lets the user cancel it with a slide gesture.
 * On view creation it applies the current raw status from the activity-scoped MainModelView to the
 * title and slider. It reports every layout pass and each resume to the OnViewHasChanged host. A
 * completed slide either cancels at once with the fixed reason other_causes or opens
 * CancelationReasonDialogFragment, depending on the agrupation flag and the configured reasons
 * list.
 */
package com.fenroLix.view.serviceWaitingTaxi

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.main.OnViewHasChanged
import com.ncorti.slidetoact.SlideToActView

class SearchingTaxiFragment : Fragment(), SlideToActView.OnSlideCompleteListener {

    private var mListener: OnViewHasChanged? = null
    private var mCancelListener: CancelationReasonDialogFragment.ListenerCancelationReason? = null
    private lateinit var modelView: MainModelView
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { mListener?.viewHasChange() }

    override fun onSlideComplete(view: SlideToActView) {
        showFragmentReasons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProviders.of(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_searching_taxi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCancelButton()

        // Reads the status once; later changes to serviceInProcess are not observed here and reach
        // the UI only through calls to updateUI.
        val status = modelView.serviceInProcess?.value?.data?.rawStatus

        status?.let { updateUI(it) }

        // This fires on every layout pass of the container, so the host is told about each change,
        // not just the first. It lands on the window's observer and is removed in onDestroyView.
        requireView().findViewById<ConstraintLayout>(R.id.frameLayout5).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDestroyView() {
        // The view may already be out of the window here; the window's observer holds the listener.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun initCancelButton() {
        requireView().findViewById<SlideToActView>(R.id.buttonCancelService).onSlideCompleteListener = this
    }

    private fun showFragmentReasons() {

        // Puts the slider back at its start so it can be slid again if the dialog is dismissed
        // without cancelling.
        if  (isVisible) {
            requireView().findViewById<SlideToActView>(R.id.buttonCancelService)?.resetSlider()
        }

        //si no se requiere justificación de cancelación
        if (modelView.serviceInProcess?.value?.data?.agrupation?.cancellationReasonRequired == false) {
            cancelServiceWithoutMotive()
            return
        }

        //si no hay justificaciones en la lista
        if (FenrolixApplication.configurationApp?.cancellationReasons?.isEmpty() ?: false) {
            cancelServiceWithoutMotive()
            return
        }

        // Passing a transaction calls DialogFragment's show(FragmentTransaction, String), not the
        // FragmentManager override with its try/catch; with no fragmentManager nothing is shown.
        fragmentManager?.beginTransaction()?.let {
            CancelationReasonDialogFragment().show(it, "dialogCancelation")
        }
    }

    private fun cancelServiceWithoutMotive(){
        val emptyReason = Extra("other_causes")
        // The listener hears first, then the request starts; the empty observer ignores every
        // result and lives only as long as this view.
        mCancelListener?.onCancelationClicked(emptyReason)
        modelView.cancelService(emptyReason).observe(viewLifecycleOwner, Observer { })
    }

    /**
     * Only statuses 1, 2 and 15 change the UI, and any other value leaves the title and slider as
     * they were. Status 1 hides the slider but keeps its space (INVISIBLE), 2 shows it, and 15
     * removes it from the layout (GONE).
     */
    fun updateUI(status: Int) {
        when (status) {
            1 -> {
                requireView().findViewById<TextView>(R.id.titleServiceState)?.text = getString(R.string.waiting_searching_taxi_state)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<SlideToActView>(R.id.buttonCancelService), View.INVISIBLE)
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.titleServiceState)?.text = getString(R.string.waiting_state_two)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<SlideToActView>(R.id.buttonCancelService), View.VISIBLE)
            }
            15 -> {
                requireView().findViewById<TextView>(R.id.titleServiceState).text = getString(R.string.waiting_state_cancelation_in_process)
                ViewUtils.setvisibility(requireContext(), requireView().findViewById<SlideToActView>(R.id.buttonCancelService), View.GONE)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mListener?.viewHasChange()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cancel listener is optional, but a context without OnViewHasChanged throws, so the
        // host activity must implement it.
        if (context is CancelationReasonDialogFragment.ListenerCancelationReason) {
            mCancelListener = context
        }
        if (context is OnViewHasChanged) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnSearchingTaxiListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
        mCancelListener = null
    }
}
