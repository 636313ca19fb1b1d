/*
 * Shows the detail of one past service: a route map, fare breakdowns, driver data, the customer
 * rating and buttons to pay, report and open a receipt. On view creation it observes the
 * activity-scoped view model. A successful detail result, or the selected service when that result
 * is EMPTY, is stored in service and passed to initViewDetail and getPositions. initViewDetail
 * fills the views and then asks for the full detail, which only controls the receipt row. The map
 * loads asynchronously, so onMapReady and updateMap can run in either order; the service and
 * positions fields let whichever comes last draw the route. The view model flags isPayNow and
 * isPayProcess connect the payment flow with onResume.
 */
package com.fenroLix.view.servicesHistory

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Breakdown
import com.fenroLix.datamodel.CustomerRate
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.maps.PositionsResponse
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaBold
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaRegular
import com.fenroLix.utils.UtilsFunction.Companion.getRateTitle
import com.fenroLix.utils.UtilsFunction.Companion.getStringFormattedCurrency
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.showProgressDialog
import com.fenroLix.utils.ViewUtils
import com.fenroLix.utils.inflateLayout
import com.fenroLix.utils.show
import com.fenroLix.view.dialogs.DialogPayments
import com.fenroLix.view.report.ReportActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class ServiceDetailFragment : Fragment(), OnMapReadyCallback {
    /**
     * Assigned in onCreate only when the fragment has an activity. Reading it before that
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var modelView: ServiceHistoryModelView
    /**
     * Stays null until onMapReady runs. Every map call goes through ?., so drawing before the map
     * is ready only updates the stored positions.
     */
    private var mMap: GoogleMap? = null
    /**
     * Set by getDetailService, dismissed when that request first answers or when the view is
     * destroyed.
     */
    var progressDialog: MaterialDialog? = null
    /**
     * One map fragment per view: created in addMapFragment and cleared in onDestroyView, so a
     * recreated view builds a new one.
     */
    private var mapFragment: SupportMapFragment? = null
    /**
     * The service currently shown. onMapReady reads it to redraw positions that arrived earlier.
     */
    var service: Service? = null
    // The last positions drawn, kept for a map that becomes ready after they arrive.
    private var positions: PositionsResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so every fragment of the same activity gets the same view
            // model instance and its flags.
            modelView = ViewModelProvider(it).get(ServiceHistoryModelView::class.java)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_service_history_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFont()
        // This image is hidden each time the view is created, whatever service is shown.
        requireView().findViewById<ImageView>(R.id.imageView18).hide()
        addMapFragment()
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // callback never touches a view that is gone.
        modelView.isShowDetailService().observe(viewLifecycleOwner, Observer { resource ->
            resource?.let { result ->
                if (result.status == Resource.Status.SUCCESS
                        && result.data != null) {
                    this.service = result.data
                    // The payment is started before the views are filled. For a non-cash method,
                    // paymentMethod also finishes the activity.
                    if (modelView.isPayNow) {
                        // service was assigned from result.data just above, after result.data was
                        // checked for null.
                        paymentMethod(this.service!!)
                    }
                    this.service?.let {
                        initViewDetail(it)
                        getPositions(this.service)
                    }
                } else if (result.status == Resource.Status.EMPTY) {
                    // No detail loaded: fall back to the service selected in the list
                    modelView.selectedService.observe(viewLifecycleOwner, Observer {
                        it?.let {
                            this.service = it
                            // Debug log marking that the fallback path supplied the service.
                            Log.d("++selectedService", "AA")
                            initViewDetail(it)
                            getPositions(this.service)
                        }
                    })
                }
            }
        })
    }

    /**
     * Bold is used for the permalink (16) and the total (18). Labels and amounts use regular at
     * 20, and the two addresses use regular at 18.
     */
    private fun setupFont() {
        requireView().findViewById<TextView>(R.id.servicePermalink).fontAlsaBold(size = 16f)
        requireView().findViewById<TextView>(R.id.textView27).fontAlsaBold(size = 18f)
        requireView().findViewById<TextView>(R.id.totalPayAmount).fontAlsaBold(size = 18f)


        requireView().findViewById<TextView>(R.id.textView13).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView18).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.titleRateServiceDetail).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView9).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.driverName).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView10).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.licenseDriver).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView15).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.carDriver).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView17).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.amountText).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView19).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.amountGateway).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView20).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.tollAmount).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textView22).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.tipAmount).fontAlsaRegular(size = 20f)

        requireView().findViewById<TextView>(R.id.textView30).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.amountWithoutTip).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textPay).fontAlsaRegular(size = 20f)
        requireView().findViewById<TextView>(R.id.textReport).fontAlsaRegular(size = 20f)

        requireView().findViewById<TextView>(R.id.originUnFolded).fontAlsaRegular(size = 18f)
        requireView().findViewById<TextView>(R.id.destinationUnfolded).fontAlsaRegular(size = 18f)
    }

    /**
     * The null check keeps a second map fragment from being added while one exists for this view.
     */
    private fun addMapFragment() {
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            // The callback comes later through onMapReady, possibly after positions have already
            // arrived.
            mapFragment?.getMapAsync(this)
            val fm = childFragmentManager
            // The fragment is placed in the R.id.map container through the child manager, so it
            // lives and dies with this fragment.
            fm.beginTransaction().replace(R.id.map, mapFragment!!).commit()
        }
    }

    /**
     * Loads the route for a service with a non-null id and draws it with updateMap. A null service
     * does nothing.
     */
    fun getPositions(service: Service?) {
        service?.let { result ->
            modelView.getPositions(result.id!!).observe(viewLifecycleOwner, Observer { response ->
                if (response.status == Resource.Status.SUCCESS
                        && response.data != null) {
                    updateMap(result, response.data)
                } else {
                    // Any non-success result is drawn as an empty route. Markers and camera
                    // framing still happen; only the polyline input is empty.
                    updateMap(result, PositionsResponse(ArrayList()))
                }
            })
        }
    }


    /**
     * Removes the child map fragment before the view goes away. Whatever the removal throws, the
     * error is logged and the reference is still cleared, so the next view builds a new map.
     */
    override fun onDestroyView() {
        try {
            if (mapFragment != null) {
                childFragmentManager.beginTransaction().remove(mapFragment!!).commit()
                mapFragment = null
            }
        } catch (e: Throwable) {
            mapFragment = null
            Log.e("ServiceDetailFragment", e.message.toString())
        }


        // A progress dialog still open from getDetailService is closed so it does not outlive the
        // view.
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        super.onDestroyView()
    }

    /**
     * Offers payment choices for a service that has an id while the fragment has a context. The
     * dialog gets the numeric amounts and currency, and its callback sets isPayProcess when it
     * reports true, so onResume refreshes.
     */
    private fun showPayments(service: Service) {
        service.id?.let {
            context?.let { context ->

                DialogPayments(activity!!, service.numericAmounts, service.currency, {
                    if (it) modelView.isPayProcess = true
                }).run {
                    // Inside run, it is still service.id from the outer let, and this is the
                    // DialogPayments instance.
                    modelView.getPaymentAvailable(it)
                            .observe(viewLifecycleOwner, Observer {
                                if (it?.status == Resource.Status.SUCCESS
                                        && it.data != null) {

                                    // showPaymentsDialog is called on the DialogPayments receiver
                                    // of run, with the available methods and the raw status.
                                    showPaymentsDialog(it.data, service.rawStatus)

                                } else {
                                    // The fragment is named explicitly because this inside run is
                                    // the dialog. The server error message is preferred, with a
                                    // fixed string as the fallback.
                                    UtilsFunction.showDialogAlert(this@ServiceDetailFragment.context, "",
                                            it?.error?.message
                                                    ?: getString(R.string.service_finished_error_getting_payments))
                                }
                            })
                }
            }


        }

    }


    /**
     * Fills every part of the detail screen from one service. It is called from both the success
     * path and the fallback path, so each call clears the dynamic rows and starts a new receipt
     * request.
     */
    fun initViewDetail(service: Service) {
        val taxi = service.taxi
        setRating(service)

        val breakDown: List<Breakdown>? = service.calculated_fare?.breakdown
        addBreakDown(breakDown)

        val otherAmountBreakDown: List<Breakdown>? = service.otherAmountBreakdown
        addOtherAmountBreakDown(otherAmountBreakDown)


        // The street is preferred; the name is used only when the street is null, and both may
        // leave the text empty.
        val oOrigin = service.address?.street ?: service.address?.name
        requireView().findViewById<TextView>(R.id.originUnFolded).text = oOrigin
        val oDestination = service.destination?.street ?: service.destination?.name
        requireView().findViewById<TextView>(R.id.destinationUnfolded).text = oDestination


        requireView().findViewById<TextView>(R.id.servicePermalink).text = service.permalink

        if (taxi != null) {

            requireView().findViewById<TextView>(R.id.driverName).text = taxi.name
            // An empty or null plate or model shows the not-available string instead of a blank.
            if (TextUtils.isEmpty(taxi.plate)) {
                requireView().findViewById<TextView>(R.id.licenseDriver).text = context?.getString(R.string.not_abailable_info)
            } else {
                requireView().findViewById<TextView>(R.id.licenseDriver).text = taxi.plate
            }

            if (TextUtils.isEmpty(taxi.model)) {
                requireView().findViewById<TextView>(R.id.carDriver).text = context?.getString(R.string.not_abailable_info)
            } else {
                requireView().findViewById<TextView>(R.id.carDriver).text = taxi.model
            }

            val rating = taxi.rating

            // The rating views appear only for a positive rating, shown as a double, so a rating
            // of 4 reads "4.0". Views not made visible here keep their layout state.
            if (rating != null && rating > 0) {
                requireView().findViewById<ImageView>(R.id.imgDriverRate).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textDriverRating).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textDriverRating).text = rating.toDouble().toString()
            }

            if (!TextUtils.isEmpty(taxi.avatar)) {
                // The avatar loads asynchronously. A failed load shows the launcher icon in its
                // place.
                Picasso.get()
                        .load(taxi.avatar)
                        .error(R.mipmap.ic_launcher_round)
                        .into(requireView().findViewById<CircleImageView>(R.id.imageAvatarDriver))
            }
        }

        val amount = service.numericAmounts
        val amounts = service.amounts
        // The text fields come from the preformatted amounts, while row visibility is decided
        // below from the numeric amounts.
        if (amounts != null) {
            requireView().findViewById<TextView>(R.id.amountText).text = amounts.amount
            requireView().findViewById<TextView>(R.id.amountGateway).text = amounts.gateway
            requireView().findViewById<TextView>(R.id.tollAmount).text = amounts.toll
            requireView().findViewById<TextView>(R.id.tipAmount).text = amounts.tip
            requireView().findViewById<TextView>(R.id.amountWithoutTip).text = amounts.total_amount_without_tip
            requireView().findViewById<TextView>(R.id.totalPayAmount).text = amounts.total
        }
        if (amount != null) {
            // Rows are hidden only when the value is exactly 0f. Nothing in this method shows them
            // again.
            if (amount.numericGateway == 0f)
                requireView().findViewById<RelativeLayout>(R.id.lyGateway).hide()
            if (amount.numeriToll == 0f)
                requireView().findViewById<RelativeLayout>(R.id.lyToll).hide()
            if (amount.numericTip == 0f) {
                requireView().findViewById<RelativeLayout>(R.id.lyTip).hide()
            }
        }


        if (service.canBePaid) {
            requireView().findViewById<LinearLayout>(R.id.buttonPayBig).visibility = View.VISIBLE
            // The pay button passes this service to paymentMethod, so the same path is used as
            // when isPayNow is set.
            requireView().findViewById<LinearLayout>(R.id.buttonPayBig).setOnClickListener {

                paymentMethod(service)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.buttonPayBig).visibility = View.GONE
        }


        // Emptied first so showing the service again does not duplicate the extra rows.
        requireView().findViewById<LinearLayout>(R.id.lyEtras).removeAllViews()
        if (amount != null) {
            val nExtras = amount.extras
            // Only extras with a value above zero get a row. For example, extras of 0 and 2.5
            // produce a single row for 2.5, formatted with the service currency, which must be
            // non-null for that row.
            if (nExtras != null && nExtras.isNotEmpty()) {
                for (numeric in nExtras) {
                    if (numeric.value > 0) {
                        val view = View.inflate(context, R.layout.item_import_extra, null)
                        val viewValue = view.findViewById<TextView>(R.id.valueText)
                        viewValue.text = getStringFormattedCurrency(service.currency!!, numeric.value)
                        val viewLabel = view.findViewById<TextView>(R.id.labelText)
                        viewLabel.text = numeric.label

                        requireView().findViewById<LinearLayout>(R.id.lyEtras).addView(view)
                    }
                }
            }

        }

        // Opens the report screen with the service id, permalink and the mode "service_report" as
        // extras.
        requireView().findViewById<LinearLayout>(R.id.buttonReport).setOnClickListener {
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra("serviceId", service.id)
            intent.putExtra("permalink", service.permalink)
            intent.putExtra("mode", "service_report")
            startActivity(intent)
        }


        val serviceId = service.id
        // A null or empty id skips the detail request, so the receipt row keeps its layout state.
        if (serviceId != null && service.id != "") {
            getDetailService(serviceId)
        }
    }


    /**
     * Shows a loading dialog, fetches the full detail and uses it only to decide the receipt row.
     * The dialog is dismissed on the first answer of any status.
     */
    private fun getDetailService(serviceId: String) {
        progressDialog = showProgressDialog(context, getString(R.string.loading))
        modelView.getServiceDetail(serviceId)
                .observe(viewLifecycleOwner, Observer {
                    progressDialog?.dismiss()
                    if (it?.status == Resource.Status.SUCCESS && it.data != null) {
                        val detailResponse = it.data
                        // A null or empty ticket PDF URL hides the receipt row. Otherwise the row
                        // is shown and its button opens the URL through UtilsFunction.openBrowser.
                        if (detailResponse.ticketPdfUrl == null
                                || detailResponse.ticketPdfUrl == "") {
                            requireView().findViewById<LinearLayout>(R.id.linearReceipt).hide()
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.linearReceipt).show()
                            requireView().findViewById<LinearLayout>(R.id.buttonReceipt).setOnClickListener {
                                activity?.let { it1 -> UtilsFunction.openBrowser(it1, detailResponse.ticketPdfUrl) }
                            }
                        }
                    }
                })
    }

    /**
     * Rebuilds the fare breakdown list from scratch. Every item is inflated and styled, but only
     * items with a non-null label are added, so an unlabeled cost never appears.
     */
    private fun addBreakDown(breakDown: List<Breakdown>?) {
        requireView().findViewById<LinearLayout>(R.id.linearItemBreakdown).removeAllViews()
        if (breakDown != null) {

            for (cost in breakDown) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_breakdown_detail, null, false)
                val idLabelBreakdown = view.findViewById<TextView>(R.id.idLabelBreakdown)
                val idValueBreakdown = view.findViewById<TextView>(R.id.idValueBreakdown)

                idLabelBreakdown.fontAlsaRegular(size = 20f)
                idValueBreakdown.fontAlsaRegular(size = 20f)

                idLabelBreakdown.text = cost.label ?: ""
                idValueBreakdown.text = cost.value
                if (cost.label != null) {
                    requireView().findViewById<LinearLayout>(R.id.linearItemBreakdown).addView(view)
                }
            }
        }
    }


    /**
     * Same rule as addBreakDown, using the extra-item layout. It needs the fragment attached,
     * because it dereferences context.
     */
    private fun addOtherAmountBreakDown(otherAmountBreakDown: List<Breakdown>?) {
        requireView().findViewById<LinearLayout>(R.id.lyOtherAmountBreakdown).removeAllViews()

        if (otherAmountBreakDown != null) {

            for (cost in otherAmountBreakDown) {
                val view = context!!.inflateLayout(R.layout.item_import_extra).apply {

                    val idLabelBreakdown = findViewById<TextView>(R.id.labelText)
                    val idValueBreakdown = findViewById<TextView>(R.id.valueText)

                    idLabelBreakdown.text = cost.label ?: ""
                    idValueBreakdown.text = cost.value
                }

                if (cost.label != null) {
                    requireView().findViewById<LinearLayout>(R.id.lyOtherAmountBreakdown).addView(view)
                }
            }
        }
    }

    fun paymentMethod(service: Service) {
        // Any payment method other than "cash" goes through PaymentUtil, with the tip taken from
        // numericAmounts or 0f when absent. A null method or cash goes to showPayments.
        if ((service.paymentMethod != null) && service.paymentMethod?.className != "cash") {
            PaymentUtil(activity!!).launchPayment(service.paymentMethod,
                    service.numericAmounts?.numericTip ?: 0f, service.numericAmounts, service.currency)

            // The flag is set before the activity finishes, so the shared view model can refresh
            // when the flow returns through onResume.
            modelView.isPayProcess = true
            activity?.finish()
        } else {
            showPayments(service)
        }
    }

    /**
     * Shows the customer's rating, or lets the customer rate once when none exists. The stored
     * rate is converted with toInt, so a missing or non-positive value counts as unrated.
     */
    private fun setRating(service: Service) {
        var rating = 0
        val rate: CustomerRate? = service.rateCustomer
        if (rate != null) {
            rating = rate.rate.toInt()
        }
        requireView().findViewById<TextView>(R.id.titleRateServiceDetail).text = getRateTitle(context, rating, true)
        if (rating <= 0) {
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setIsIndicator(false)
            // The listener sends only ratings above zero. Resetting the bar to 0 after a failure
            // fires it again, but that pass sends nothing.
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setOnRatingBarChangeListener { ratingBar, _, _ ->
                if (ratingBar.rating > 0) {
                    // The bar's rating is read back and truncated with toInt, so a selected 3.5 is
                    // sent as 3.
                    val newRating = requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).rating.toInt()
                    requireView().findViewById<TextView>(R.id.titleRateServiceDetail).text = getRateTitle(context, newRating, true)
                    modelView.sendRating(
                            newRating,
                            service
                    ).observe(viewLifecycleOwner, Observer {
                        if (it?.status == Resource.Status.SUCCESS) {
                            // On success the bar is locked and update(true) is called on the view
                            // model. On failure the bar goes back to 0 and stays editable so the
                            // customer can retry.
                            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setIsIndicator(true)
                            modelView.update(true)
                        } else {
                            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).rating = 0f
                            Toast.makeText(context, getString(R.string.service_detail_rate_error), Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        } else {
            // An existing rating is shown and the bar locked, so it cannot be changed from here.
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).rating = rating.toFloat()
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setIsIndicator(true)
        }
    }


    override fun onMapReady(googleMap: GoogleMap) {
        this.mMap = googleMap
        // Zoom and scroll are disabled so the map only frames the route and cannot be moved by the
        // user.
        mMap?.uiSettings?.isZoomControlsEnabled = false
        mMap?.uiSettings?.isZoomGesturesEnabled = false
        mMap?.uiSettings?.isScrollGesturesEnabled = false
        // Positions that arrived before the map are drawn now.
        service?.let { s -> positions?.let { updateMap(s, it) } }
    }

    /**
     * Stores the response for a later onMapReady, then redraws everything. Clearing first keeps
     * markers and lines from stacking when it runs twice.
     */
    private fun updateMap(service: Service, response: PositionsResponse) {
        positions = response
        mMap?.clear()
        val points = ArrayList<LatLng>()
        for (position in response.positions) {
            val pos = position.split(",").toTypedArray()
            val lat = pos[0].toDouble()
            val lng = pos[1].toDouble()
            points.add(LatLng(lat, lng))
        }
        // Markers are placed and the camera framed before the polyline is added. The polyline is
        // drawn only when MapsUtils returns options for the points.
        addMarkers(service)
        val polyLineOptions = MapsUtils.addPolyLine(context!!, points)
        if (polyLineOptions != null) {
            mMap?.addPolyline(polyLineOptions)
        }
    }

    /**
     * Frames the camera on origin and destination and marks both. A missing coordinate becomes
     * 0.0; it is still included in the bounds, but no marker is drawn for it.
     */
    private fun addMarkers(service: Service?) {
        if (service != null) {
            val from = LatLng(service.address?.latitude?.toDouble() ?: 0.0, service.address?.longitude?.toDouble() ?: 0.0)
            val to = LatLng(service.destination?.latitude?.toDouble()
                    ?: 0.0, service.destination?.longitude?.toDouble() ?: 0.0)
            val builder = LatLngBounds.Builder()
            builder.include(from)
            builder.include(to)
            addMarker(from, false)
            addMarker(to, true)
            // The map's loading overlay is hidden here, after markers are requested, even when the
            // map is not ready yet.
            requireView().findViewById<RelativeLayout>(R.id.progress_map).visibility = View.GONE
            // newLatLngBounds keeps 60 pixels of padding around the two points.
            mMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60))
        }
    }

    /**
     * Builds a marker icon from a layout with its text hidden. The tint is primary for the origin
     * and secondary for the destination.
     */
    private fun addMarker(latLng: LatLng, isDestination: Boolean) {
        val view = layoutInflater.inflate(R.layout.marker_client, null, false)
        val background = view.findViewById<ImageView>(R.id.backgroundMarker)
        val textMarker = view.findViewById<TextView>(R.id.textMarker)
        textMarker.visibility = View.GONE
        background.setColorFilter(ContextCompat.getColor(context!!, if (isDestination) R.color.colorSecondary else R.color.colorPrimary))
        addMarkerToMapView(latLng, ViewUtils.getIconFactory(context!!, view))
    }

    private fun addMarkerToMapView(latLng: LatLng?, iconFactory: IconGenerator) {
        // A point with either coordinate exactly 0.0 is skipped, so the 0.0 defaults from
        // addMarkers place no marker.
        if (latLng != null && latLng.latitude != 0.0 && latLng.longitude != 0.0) {
            // The anchor comes from the icon generator, so the icon sits on the point the same way
            // the generated bitmap expects.
            val marker = mMap?.addMarker(MarkerOptions().position(latLng).anchor(iconFactory.anchorU, iconFactory.anchorV))
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
        }
    }

    override fun onResume() {
        super.onResume()
        // When a payment flow was started, update(true) is called on the view model on return so
        // the screen can reload.
        if (modelView.isPayProcess) {
            modelView.update(true)
        }
    }

}

// Runs f once, as soon as the view has a non-zero measured size.
fun <T : View> T.afterMeasured(f: T.() -> Unit) {
    // The listener removes itself before calling f, so a layout caused by f does not run f again.
    // Passes with a zero width or height are ignored and the listener stays attached.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}
