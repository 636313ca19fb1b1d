package com.fenroLix.view.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.prepaid.PrePaidFragment
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.fenroLix.view.serviceWaitingTaxi.SearchingTaxiFragment
import com.fenroLix.view.taxiAcceptedService.TaxiComingFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

// This file is an excerpt of MainActivity: the fragment-switching helpers, the listener
// callbacks, the resume and destroy handling, and the broadcast receiver. Members used here
// that are declared in other parts:
//   private fun getNumScheduled()
//   private fun reStartView()
class MainActivity : AppCompatActivity(), OnMapReadyCallback,
		SelectionOriginDestinationFragment.OnSelectionDirectionFragment,
		OrderNowFragment.OnOrderNowFragmentListener, CancelationReasonDialogFragment.ListenerCancelationReason,
		OnViewHasChanged, ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated,
		GoogleMap.OnMarkerClickListener, InfoTaxiFragment.OnTaxiInfoListener, GoogleMap.OnMapClickListener {

	private var broadCastUpdate: UpdateServiceBroadCast? = null
	private var markerTaxiSelected: Marker? = null

	private var dialogCreditCard: MaterialDialog? = null

	private lateinit var modelView: MainModelView

	// Fragment tags, assigned in other parts of the class
	private val TAG_FRAGMENTSEARCHTAXI: String
	private val TAG_FRAGMENTSEARCHING: String
	private val TAG_FRAGMENT_TAXICOMING: String
	private val TAG_FRAGMENT_RATE: String
	private val TAG_FRAGMENT_INFOTAXI: String

	private fun updatePrepaidFragment(status: Int, canBePaid: Boolean) {

		// PrePaidFragment and SearchingTaxiFragment share TAG_FRAGMENTSEARCHING, so either one
		// showing in container_selector is the one found by this tag.
		val mFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENTSEARCHING) as PrePaidFragment?

		if (mFragment != null && mFragment.isAdded) {
			// An added fragment is updated in place, so it is not recreated or re-animated on each
			// status change.
			mFragment.updateUI(status, canBePaid)
		} else {
			// creamos la instancia del fragmento y lo mostramos
			val frag = PrePaidFragment()

			// The transaction is pushed under the name TAG_FRAGMENTSEARCHTAXI, so popping that
			// name returns to the screen shown before this one.
			supportFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
					.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENTSEARCHING)
					.addToBackStack(TAG_FRAGMENTSEARCHTAXI)
					.commit()
		}
	}

	private fun updateWaitingFragment(status: Int) {

		val mFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENTSEARCHING) as SearchingTaxiFragment?

		if (mFragment != null && mFragment.isAdded) {
			mFragment.updateUI(status)
		} else {
			// creamos la instancia del fragmento y lo mostramos
			val frag = SearchingTaxiFragment()

			supportFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
					.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENTSEARCHING)
					.addToBackStack(TAG_FRAGMENTSEARCHTAXI)
					.commit()
		}
	}


	private fun updateServiceInProcessFragment(status: Int) {

		val mFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_TAXICOMING) as TaxiComingFragment?

		if (mFragment != null && mFragment.isAdded) {
			mFragment.updateUI(status)
		} else {
			val frag = TaxiComingFragment()
			// This replace is not added to the back stack, unlike the searching and prepaid
			// screens, so Back cannot bring back the fragment it replaces.
			supportFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
					.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENT_TAXICOMING)
					.commit()
		}
	}

	override fun onFinishServiceButton() {
		modelView.removeCallback()
		showRatingFragment()
	}

	override fun onServiceFinisgRating() {
		// The in-process service is cleared before reStartView runs.
		modelView.serviceInProcess?.value = null
		reStartView()
	}

	override fun onTaxiSelected(confirm: Boolean) {

		if (confirm) {

			findViewById<View>(R.id.lyTaxiSelected).setVisibility(View.VISIBLE)
			findViewById<TextView>(R.id.textLicenseSelected).text = modelView.taxi?.value?.license

			// The avatar is loaded unless it is an empty string
			if (modelView.taxi?.value?.avatar?.isEmpty() != true) {
				Picasso.get().load(modelView.taxi?.value?.avatar).
						error(R.drawable.com_facebook_profile_picture_blank_portrait)
						.into(findViewById<CircleImageView>(R.id.imageAvatarDriverSelected))
			}
		}

		// The info fragment is removed whether or not the taxi was confirmed, and the marker's
		// info window is closed only when that fragment existed.
		val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_INFOTAXI)
		if (fragment != null) {
			supportFragmentManager.beginTransaction().remove(fragment!!).commit()
			markerTaxiSelected?.hideInfoWindow()
			markerTaxiSelected = null
		}
	}

	private fun showRatingFragment() {

		val frag = RateServiceFragment()
		supportFragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
				.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENT_RATE)
				.commit()
	}


	override fun viewHasChange() {


	}

	override fun onResume() {
		super.onResume()
		broadCastUpdate = UpdateServiceBroadCast()
		val filterUpdateService = IntentFilter()
		filterUpdateService.addAction("update_service")
		filterUpdateService.addAction("update_num_scheduled")
		registerReceiver(broadCastUpdate, filterUpdateService)

		// The scheduled count is refreshed on every resume, not only when an update_num_scheduled
		// broadcast arrives.
		getNumScheduled()
	}

	override fun onDestroy() {

		// The dialog is dismissed before super.onDestroy so it is not left showing over the
		// destroyed activity.
		if (dialogCreditCard != null && dialogCreditCard!!.isShowing) {
			dialogCreditCard?.dismiss()
		}

		super.onDestroy()
		broadCastUpdate?.let { unregisterReceiver(it) }
	}

	private fun buildLocationSettingsRequest() {
	}

	override fun onViewHeigthChanged() {

	}


	inner class UpdateServiceBroadCast : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {

			// An intent has a single action, so at most one of these branches runs.
			if (intent.action == "update_service") {
				modelView.updateNowServiceStatus()
			}

			if (intent.action == "update_num_scheduled") {
				getNumScheduled()
			}
		}
	}
}
