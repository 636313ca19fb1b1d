/*
 * Shows the driver-on-the-way screen for the service held in the activity-scoped MainModelView. It
 * fills in the driver and car details, and sets the status title and the cancel slider from the
 * raw status. It also runs a blinking chat button that sounds when the pending message count
 * grows. Completing the slide leads either to a penalty confirmation or straight to the reason
 * step, which then cancels with "other_causes" or opens CancelationReasonDialogFragment. The host
 * activity must implement OnViewHasChanged; it is notified on resume and on every global layout
 * pass. modelView is assigned in onCreate and read by every later step, so the activity must exist
 * at that point.
 */
package com.fenroLix.view.taxiAcceptedService

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.Taxi
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.chat.ChatListActivity
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.main.OnViewHasChanged
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.facebook.FacebookSdk
import com.ncorti.slidetoact.SlideToActView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class TaxiComingFragment : Fragment(), SlideToActView.OnSlideCompleteListener {
    /**
     * Obtained with the activity as owner, so serviceInProcess and lastPendingMessages are shared
     * with the host and outlive this fragment's recreation; if activity is null in onCreate it
     * stays unset and the first read throws.
     */
    private lateinit var modelView: MainModelView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.run {
            modelView =
                ViewModelProvider(this).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_taxi_coming, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initButtons()

        // The status UI is applied only when a raw status exists; otherwise the layout's default
        // title and slider remain.
        modelView.serviceInProcess?.value?.data?.rawStatus?.let {
            updateUI(it)
        }

        // A null taxi leaves every driver field as the layout defines it.
        initTaxiInfo(modelView.serviceInProcess?.value?.data?.taxi)
        // Fires on every layout pass, not once, so the host is told about each size or visibility
        // change. It lands on the window's observer and is removed in onDestroyView.
        requireView().findViewById<ConstraintLayout>(R.id.frameLayoutTaxiComing)
            .viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDestroyView() {
        // The view may already be out of the window here; the window's observer holds the listener.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun initTaxiInfo(taxi: Taxi?) {
        taxi?.let { taxi ->
            if (!TextUtils.isEmpty(taxi.name)) {
                requireView().findViewById<TextView>(R.id.taxiNameTextV)
                    .text = taxi.name
            } else {
                requireView().findViewById<TextView>(R.id.taxiNameTextV)
                    .text = getString(R.string.not_abailable_info)
            }

            if (!TextUtils.isEmpty(taxi.model)) {
                requireView().findViewById<TextView>(R.id.taxiCarTextV)
                    .text =
                    taxi.model
            } else {
                requireView().findViewById<TextView>(R.id.taxiCarTextV)
                    .text = getString(R.string.not_abailable_info)
            }

            if (!TextUtils.isEmpty(taxi.plate)) {
                requireView().findViewById<TextView>(R.id.taxiCarRegistrationTextV)
                    .text = taxi.plate
            } else {
                requireView().findViewById<TextView>(R.id.taxiCarRegistrationTextV)
                    .text = getString(R.string.not_abailable_info)
            }

            if (!TextUtils.isEmpty(taxi.avatar)) {
                Picasso.get().load(taxi.avatar).error(R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(requireView().findViewById<CircleImageView>(R.id.imageAvatarDriver))
            }
            if (taxi.rating != null) {
                requireView().findViewById<ImageView>(R.id.ratingStar).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV).text =
                    taxi.rating.toDouble().toString()
            } else {
                requireView().findViewById<ImageView>(R.id.ratingStar).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV).visibility =
                    View.INVISIBLE
            }
        }
    }

    /**
     * Builds a plain-text share of the URL generated from the service id and wraps it in a
     * chooser; with no id, nothing is started.
     */
    private fun shareService() {
        Intent().apply {
            action = Intent.ACTION_SEND
            modelView.serviceInProcess?.value?.data?.id?.let {
                putExtra(
                    Intent.EXTRA_TEXT,
                    UtilsFunction.generateShareUrl(it)
                )
                type = "text/plain"
                val shareIntent = Intent.createChooser(this, getString(R.string.taxicoming_share))
                startActivity(shareIntent)
            }
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so layout callbacks after detach reach no one.
     */
    private var mListener: OnViewHasChanged? = null
    /**
     * Kept as a single field instance because removeOnGlobalLayoutListener matches by identity; a
     * new lambda at removal time would leave this one registered.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { mListener?.viewHasChange() }
    /**
     * Optional: stays null when the host does not implement ListenerCancelationReason, and the
     * notification is then skipped.
     */
    private var mCancelListener: CancelationReasonDialogFragment.ListenerCancelationReason? = null


    /**
     * The penalty path needs has_penalty true and an amount that parses above zero, e.g. "2.50"
     * gives 2.5 and shows the penalty alert, while "0" or an unparsable "abc" (read as 0f) goes
     * straight to the reasons.
     */
    override fun onSlideComplete(view: SlideToActView) {
        if (modelView.serviceInProcess?.value?.data?.has_penalty == true &&
            modelView.serviceInProcess?.value?.data?.penalty?.amount != null &&
            (modelView.serviceInProcess?.value?.data?.penalty?.amount?.toFloatOrNull() ?: 0f) > 0
        ) {
            modelView.serviceInProcess?.value?.data?.penalty?.amount!!.let { penalty ->
                modelView.serviceInProcess?.value?.data?.penalty?.currency!!.let { currency ->
                    showCancelationPenalty(penalty, currency)
                }
            }
        } else {
            showFragmentReasons()
        }
    }


    /**
     * The message is part1, a space, the amount, a space, the currency, then part2 joined
     * directly, e.g. "2.50" and "EUR" give part1 + " 2.50 EUR" + part2. The first callback resets
     * the slider so the user can slide again; the second continues to showFragmentReasons.
     */
    private fun showCancelationPenalty(penalty: String, currency: String) {
        UtilsFunction.showDialogAlert(
            context,
            "", getString(R.string.taxi_comming_penalty_alert_part1) + " " + penalty + " " + currency + getString(
                R.string.taxi_comming_penalty_alert_part2
            ), true,
            context!!.getString(R.string.dialog_button_cancel), context!!.getString(R.string.alert_dialog_accept_button),
            {
                requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState)
                    .resetSlider()
            },
            {
                showFragmentReasons()
            })
    }

    private fun initButtons() {
        // This fragment receives the slide completion and routes it through onSlideComplete.
        requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState)
            .onSlideCompleteListener = this
        UtilsFunction.hide(requireView().findViewById<ImageButton>(R.id.buttonShare))

        requireView().findViewById<ImageButton>(R.id.buttonShare)
            .setOnClickListener { shareService() }

        if (modelView.serviceInProcess?.value?.data?.isUvrToCallTaxi == true) {
            requireView().findViewById<ImageButton>(R.id.buttonContact).visibility = View.VISIBLE
        } else {
            if (TextUtils.isEmpty(modelView.serviceInProcess?.value?.data?.taxi?.telephone))
                requireView().findViewById<ImageButton>(R.id.buttonContact).visibility =
                    View.INVISIBLE
            else
                requireView().findViewById<ImageButton>(R.id.buttonContact).visibility =
                    View.VISIBLE
        }

        // Zeroing lastPendingMessages means any later nonzero pending count is again greater and
        // will sound in updateButtonChat.
        requireView().findViewById<ImageButton>(R.id.buttonChat).setOnClickListener {
            starChatActivity()
            modelView.lastPendingMessages = 0
        }

        // Applies the current pending count once at setup, before any status update arrives.
        updateButtonChat()

        // The contact button opens the same chat as the chat button and resets the seen count the
        // same way.
        requireView().findViewById<ImageButton>(R.id.buttonContact).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.buttonContact).setOnClickListener {
            starChatActivity()
            modelView.lastPendingMessages = 0
        }
    }

    /**
     * Passes the whole current service data under "service_application". It zeroes the local
     * pending count so the next updateButtonChat takes the hidden branch, and hides the chat
     * button right away.
     */
    private fun starChatActivity() {
        var intent =
            Intent(getActivity(), ChatListActivity::class.java).apply {
                putExtra(
                    "service_application",
                    modelView.serviceInProcess?.value?.data
                )
            }
        startActivity(intent)
        modelView.serviceInProcess?.value?.data?.chat?.pending_messages = 0 //mark as read
        requireView().findViewById<ImageButton>(R.id.buttonChat).visibility = View.GONE
    }

    /**
     * The guard avoids resetting the slider or committing a dialog transaction while the activity
     * finishes or after the fragment has paused or is being removed. Showing a DialogFragment
     * after state is saved throws. The slider is reset first, so it returns to the start on every
     * path below.
     */
    private fun showFragmentReasons() {
        if (activity?.isFinishing != true && isResumed && !isRemoving) {
            requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState)
                .resetSlider()

            // A grouping that does not require a reason cancels directly; a null grouping falls
            // through to the next check.
            modelView.serviceInProcess?.value?.data?.agrupation?.let {
                if (!it.cancellationReasonRequired) {
                    cancelServiceWithoutMotive()
                    return
                }
            }

            // An empty configured reason list also cancels directly, while a null configuration or
            // list falls through to the dialog.
            FenrolixApplication.configurationApp?.cancellationReasons?.let {
                if (it.isEmpty()) {
                    cancelServiceWithoutMotive()
                    return
                }
            }

            // fragmentManager is null when the fragment is not attached, and then no dialog is
            // shown.
            fragmentManager?.let {
                val ft = it.beginTransaction()
                CancelationReasonDialogFragment().show(ft, "dialogCancelation")
            }
        }
    }

    /**
     * The host listener, if any, is told about the fixed "other_causes" extra before the ViewModel
     * cancels. The result is observed with viewLifecycleOwner, so the observation ends when this
     * view is destroyed.
     */
    private fun cancelServiceWithoutMotive() {
        val extra = Extra("other_causes")
        mCancelListener?.onCancelationClicked(extra)
        modelView.cancelService(extra)
            .observe(
                viewLifecycleOwner,
                CancelServiceObserver
            )
    }

    /**
     * Public, so the host can push status changes, but requireView throws if called before
     * onViewCreated or after onDestroyView. Statuses 6, 10 and 11 show the cancel slider only when
     * cancellable is true, so 11 with a null cancellable hides it. 7 and 12 always hide it, and 11
     * also plays the notification tone. Other statuses change only the chat button, which is
     * refreshed for every status.
     */
    fun updateUI(status: Int) {
        when (status) {
            6, 10 -> {
                requireView().findViewById<TextView>(R.id.titleTaxiState)
                    ?.setText(
                        UtilsFunction.getTitleStatusService(
                            status,
                            context
                        )
                    )
                if (modelView.serviceInProcess?.value?.data?.cancellable == true) {
                    requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState).visibility =
                        View.GONE
                }
            }
            7, 12 -> {
                requireView().findViewById<TextView>(R.id.titleTaxiState)
                    ?.setText(
                        UtilsFunction.getTitleStatusService(
                            status,
                            context
                        )
                    )
                requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState).visibility =
                    View.GONE
            }
            11 -> {
                startSoundAlert()
                requireView().findViewById<TextView>(R.id.titleTaxiState)
                    ?.setText(
                        UtilsFunction.getTitleStatusService(
                            status,
                            context
                        )
                    )

                if (modelView.serviceInProcess?.value?.data?.cancellable == true) {
                    requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<SlideToActView>(R.id.buttonCancelServiceTaxiState).visibility =
                        View.GONE
                }
            }
        }
        updateButtonChat()
    }

    private fun updateButtonChat() {
        // Plain let rather than ?.let, so a null count reaches the block and takes the hiding
        // branch.
        modelView.serviceInProcess?.value?.data?.chat?.pending_messages.let {
            if (it != null && it > 0) {
                requireView().findViewById<ImageButton>(R.id.buttonChat).visibility = View.VISIBLE
                // Fading 1 to 0 and back with REVERSE and INFINITE repeats gives a blink of one
                // fade out plus one fade in every 2000 ms.
                val anim = AlphaAnimation(1.0f, 0.0f)
                anim.duration =
                    1000 //You can manage the blinking time with this parameter
                anim.interpolator = LinearInterpolator()
                anim.repeatCount = Animation.INFINITE
                anim.repeatMode = Animation.REVERSE
                requireView().findViewById<ImageButton>(R.id.buttonChat).startAnimation(anim)
                // Sounds only when the count grew since last seen. lastPendingMessages lives in the
                // ViewModel, so recreating the fragment with the same count stays silent.
                if (it > modelView.lastPendingMessages) {
                    startSoundAlert()
                }
                // Remembering the count keeps repeats silent: counts 2 then 3 sound once, and a
                // further 3 stays quiet.
                modelView.lastPendingMessages = it
            } else {
                // An INFINITE animation keeps running until cleared, so it is stopped as well as
                // hidden.
                requireView().findViewById<ImageButton>(R.id.buttonChat).clearAnimation()
                requireView().findViewById<ImageButton>(R.id.buttonChat).visibility = View.GONE
            }
        }
    }

    /**
     * Plays the default notification tone through the application context from FacebookSdk. Any
     * exception from the lookup or playback is printed and swallowed, so the UI update that
     * triggered it continues.
     */
    private fun startSoundAlert() {
        try {
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(
                FacebookSdk.getApplicationContext(),
                defaultSoundUri
            ).play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Tells the host on every resume, in addition to the layout callbacks, so it can react to
        // this view coming back.
        mListener?.viewHasChange()
    }

    override fun onPause() {
        super.onPause()
        // Hidden on pause; it reappears only when updateButtonChat later runs and finds pending
        // messages.
        requireView().findViewById<ImageButton>(R.id.buttonChat).visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cancel listener is optional, but OnViewHasChanged is required; a host without it
        // makes attachment throw a RuntimeException.
        if (context is CancelationReasonDialogFragment.ListenerCancelationReason) {
            mCancelListener = context
        }
        if (context is OnViewHasChanged) {
            mListener = context
        } else throw RuntimeException(context.toString() + " must implement OnSearchingTaxiListener")
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping both references prevents callbacks to, and retention of, the detached activity.
        mListener = null
        mCancelListener = null
    }
}
