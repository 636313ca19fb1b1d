/*
 * Holds the state of a ride request and of the service that follows it: origin and destination
 * positions, their decoded addresses, the chosen agrupation, extras, schedule, and the
 * ServiceApplication request built from them. Map positions enter through updateLocations into
 * locationOrigin and locationDestination; the addressOrigin and addressDestination getters attach
 * observers that turn them into addresOriginDecode and addresDestinationDecode, which then feed
 * agrupation queries, routes, favorites and setDirectionService. createNewService submits
 * serviceApplication and pipes the result into serviceInProcess. getServiceStatus switch-maps that
 * mediator, records taxi positions and reposts statusService on a Handler every 10 seconds until a
 * stopping status calls removeCallback. resetModelView returns the selection state to its start
 * values between requests.
 */
package com.fenroLix.view.main

import android.app.Application
import android.location.Location
import android.os.Handler
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.fenroLix.AddressOrigin
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.repository.AgrupationsRepository
import com.fenroLix.apijson.repository.FareRepository
import com.fenroLix.apijson.repository.FavoriteRepository
import com.fenroLix.apijson.repository.GeoCodeRepository
import com.fenroLix.apijson.repository.MapsRepository
import com.fenroLix.apijson.repository.PaymentsRepository
import com.fenroLix.apijson.repository.RatingRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.apijson.repository.TaxisRepository
import com.fenroLix.apijson.repository.TokenRepository
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.CHARGING_PROGRESS
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.NO_ADRRESS_SEARCH
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_DESTINATION
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.FareResponse
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.NearestTaxi
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.PositionDestination
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.ServiceDetail
import com.fenroLix.datamodel.TYPE
import com.fenroLix.datamodel.Taxi
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.fenroLix.firebaseCrashlytics
import com.fenroLix.prefs
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.UrlSigner
import com.fenroLix.utils.UtilsFunction
import com.facebook.login.LoginManager
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.URISyntaxException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * An AndroidViewModel so that string resources can be read through getApplication when building
 * extras and fare text.
 */
class MainModelView(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned only inside relatedAgrupations(); reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var relatedAgrupation : LiveData<Resource<ArrayList<Agrupation>>>
    private val agrupationsRepository: AgrupationsRepository
    internal val geoRepository: GeoCodeRepository
    private val mapsRepository: MapsRepository
    private val fareRepository: FareRepository
    internal val serviceRepository: ServiceRepository
    private val favoriteRepository: FavoriteRepository

    /**
     * Set to the latest successful in-progress service on each status tick and cleared to null by
     * removeCallback.
     */
    internal var serviceStatus : MutableLiveData<Resource<Service>>? =  MutableLiveData<Resource<Service>>()

    /**
     * Null until service, serviceInProcessList, createNewService or getServiceStatus creates it.
     * callTaxiUsingIVR and getPaymentAvailable read its id with !!, so they need a loaded service.
     */
    var serviceInProcess: MediatorLiveData<Resource<Service>>? = null

    private var taxiSelected : MutableLiveData<Taxi> = MutableLiveData<Taxi>()

    /**
     * Raw map positions, written with postValue; they reach the decoded addresses only through the
     * observers that the addressOrigin and addressDestination getters attach.
     */
    private val locationOrigin = MutableLiveData<Position>()
    private val locationDestination = MutableLiveData<Position>()

    /**
     * Snapshot taken by confirmDestination, so the decoded destination can keep changing while
     * this keeps the confirmed one.
     */
    var addresDestinationConfirmed: Address? = null

    /**
     * Replaced by a new mediator on every read of addressOrigin. relatedAgrupations switch-maps
     * whichever instance is current when it is called.
     */
    var addresOriginDecode: MediatorLiveData<Resource<Address>> = MediatorLiveData()
    var addresDestinationDecode: MediatorLiveData<Resource<Address>> = MediatorLiveData()

    /**
     * Created as an empty MutableLiveData the first time the matching address getter is read.
     */
    internal var geoCodeOrigin: LiveData<Resource<GeoResponse>>? = null
    internal var geoCode: LiveData<Resource<GeoResponse>>? = null

    var selectedAgrupation: Agrupation? = null

    private var targetAgrupation: Agrupation? = null

    /**
     * Current step, as one of the SELECIONMODE_, CHARGING_PROGRESS or NO_ADRRESS_SEARCH constants.
     * After the first fix it decides whether updateLocations moves the origin or the destination.
     */
    private val selecionMode = MutableLiveData<Int>()

    private val isRetry = MutableLiveData<Boolean>()

    /**
     * Whether an origin has been placed on the map yet; the main screen hides its address alert
     * until then.
     */
    class SelectedAddresOption(var isInitialState: Boolean = true, var isOriginFilleSetted: Boolean? = false)

    val selectedAddresOptionModelView = MutableLiveData(SelectedAddresOption())

    private var isMyLocationSelected = false

    /**
     * Track built from the taxi coordinates of polled services. It is cleared when a service
     * arrives without coordinates for a taxi other than idTaxi, and by removeCallback.
     */
    var taxiPostions = ArrayList<LatLng>()
    /**
     * Track built from device Location updates passed to updateArrayTaxiPosition(Location).
     */
    var taxiPositionsInProgress = ArrayList<LatLng>()
    /**
     * Permalink of the taxi last seen while rawStatus was 6 or 3, reset to empty at status 2; it
     * decides when the tracks are cleared.
     */
    private var idTaxi = ""

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the ViewModel, so
     * statusService runs on that thread.
     */
    private val handlerTimer = Handler()
    /**
     * Passed to agrupation queries and copied into serviceApplication.alsaLocator by
     * setAgrupationSelected.
     */
    var locator : String? = null

    var lastPendingMessages = 0

    var idLocation = ""

   /**
    * Makes the very first updateLocations call go to the origin whatever the mode. Assigning
    * searchOptionsModel also clears it.
    */
   private var isFirstTime : Boolean = true

    var mandatoryDestination = false

    /**
     * Request body sent by createNewService. initServiceAplication replaces the whole object, so
     * references taken before resetModelView keep pointing at the old one.
     */
    var serviceApplication : ServiceApplication

    // The setter only forwards the message to the origin address; the stored live data is kept
    var messageToDriver : MutableLiveData<String> = MutableLiveData()
        set(value) {
            serviceApplication.originDirection?.extraData = value.value
        }

    /**
     * Applies a model coming back from address search: it sets the mode, publishes the addresses
     * and fills the request's origin and destination. When the destination has no name, a label is
     * built from its parts. For example, street "Main", number "5", locality "Town" and an empty
     * province give "Main 5, Town".
     */
    var searchOptionsModel: SearchAddressModel = SearchAddressModel()
        set(value) {
            field = value
            isFirstTime = false
            setModeSelection(value.modeSelection)
            if (value.addressOrigin != null) {
                addresOriginDecode.value = Resource.success(value.addressOrigin)
                // Origin data for the request is converted here, so a service can be created
                // without calling setDirectionService.
                serviceApplication.originDirection = AddressOrigin.addressOrigin(value.addressOrigin!!)
            }
            if (value.addresDestination != null) {
                addresDestinationDecode.value = Resource.success(value.addresDestination)
                addresDestinationConfirmed = value.addresDestination

                if (addresDestinationDecode.value?.data?.name.isNullOrEmpty().not())
                    serviceApplication.destinationDirection = addresDestinationDecode.value?.data?.name
                else {
                    val name = StringBuilder()
                    if (addresDestinationDecode.value?.data?.street.isNullOrEmpty().not())
                        name.append(addresDestinationDecode.value?.data?.street)
                    if (addresDestinationDecode.value?.data?.number.isNullOrEmpty().not()) {
                        name.append(if (name.isEmpty()) addresDestinationDecode.value?.data?.number else " ${addresDestinationDecode.value?.data?.number}")
                    }
                    if (addresDestinationDecode.value?.data?.locality.isNullOrEmpty().not()) {
                        name.append(if (name.isEmpty()) addresDestinationDecode.value?.data?.locality else ", ${addresDestinationDecode.value?.data?.locality}")
                    }
                    if (addresDestinationDecode.value?.data?.province.isNullOrEmpty().not()) {
                        name.append(if (name.isEmpty()) addresDestinationDecode.value?.data?.province else ", ${addresDestinationDecode.value?.data?.province}")
                    }
                    serviceApplication.destinationDirection = name.toString()
                }

                val lat = addresDestinationDecode.value?.data?.latitude?.toDouble()
                val lng = addresDestinationDecode.value?.data?.longitude?.toDouble()
                serviceApplication.destination = PositionDestination(lat,lng)
            }
        }

    /**
     * Reassigned after a successful addNewFavorite, so isFavorite reads the new list once it has
     * loaded.
     */
    private var favorites : LiveData<Resource<ArrayList<Favorite>>>

    private val statusService = ServiceStatusRunnable(this)

    /**
     * Order matters here. mandatoryDestination must be set before initSelectionMode reads it:
     * optionalDestination true gives an origin-first flow, and false or a missing config gives
     * destination-first. The serviceApplication built here is then replaced by
     * initServiceAplication.
     */
    init {
        val config = FenrolixApplication.configurationApp
        mandatoryDestination = !(config?.optionalDestination ?: false)
        agrupationsRepository = AgrupationsRepository()
        geoRepository = GeoCodeRepository()
        mapsRepository = MapsRepository()
        fareRepository = FareRepository()
        serviceRepository = ServiceRepository()
        this.favoriteRepository = FavoriteRepository()
        serviceApplication = ServiceApplication()
        initSelectionMode()
        initServiceAplication()
        favorites = getFavoriteList()
    }

    /**
     * Returns the mutable instance itself, so getServiceStatus can set it to true.
     */
    fun isRetry() = isRetry

    /**
     * Writes the observable message and the origin's extraData together. If originDirection is
     * still null, the text stays only in messageToDriver until setDirectionService copies it.
     */
    fun setMessage(message: String) {
        messageToDriver.value = message
        serviceApplication.originDirection?.extraData = message
    }

    /**
     * With related agrupations enabled in the config, a new query is made only when the decoded
     * origin's locationId changes; otherwise the switchMap returns the same source again and keeps
     * it. For example, moving within locationId A makes no request, and moving to B queries once.
     * Loading or error emissions also keep the current source. Clearing idLocation, as
     * resetModelView and createNewService do, forces the next query.
     */
    fun relatedAgrupations() : LiveData<Resource<ArrayList<Agrupation>>> {
        val configurationApp = FenrolixApplication.configurationApp
        relatedAgrupation = if (configurationApp !=null && configurationApp.relatedAgrupations) {
            // Starts as the empty source, so until an origin with a locationId arrives the
            // observer sees the empty agrupations result.
            var ag: LiveData<Resource<java.util.ArrayList<Agrupation>>> =
                agrupationsRepository.emptyAgrupations()
            Transformations.switchMap(addresOriginDecode) {
                if (it.status == Resource.Status.SUCCESS) {
                    val address = it.data
                    address?.let {
                        val locationId = it.locationId
                        if (locationId != null) {
                            if (locationId != idLocation)
                                ag = getRelatedAgrupations(null)
                            idLocation = locationId
                        }
                    }
                }
                ag
            }
        } else {
            agrupationsRepository.emptyAgrupations()
        }
        return relatedAgrupation
    }

    /**
     * True only when the configured searchPolicy is exactly "direct_taxi_selection"; a missing
     * config gives false.
     */
    val isTaxiSelectionAvailable : Boolean
        get() {
            val config = FenrolixApplication.configurationApp
            return if ("direct_taxi_selection" == config?.searchPolicy) {
                true
            } else false
        }

    /**
     * Builds one flat list for display, each entry tagged by typeOfExtra. A traveler entry comes
     * first for company clients, then a passengers entry, then a header with the visible
     * agrupation extras, then a header with the taxi languages. For example, a company client and
     * an agrupation with two of three extras shown and no language flag give TRAVELER, HEADER,
     * OPTION, OPTION.
     */
    fun getExtrasToShow(): ArrayList<Extra> {
        val extras = ArrayList<Extra>()

        val client = FenrolixApplication.client
        if (client?.isCompany == true) {
            val option = Extra("", "", true)
            option.typeOfExtra = TYPE.TRAVELER
            option.description = getApplication<Application>().getString(R.string.extraoptions_options)
            extras.add(option)
        }

        if (selectedAgrupation?.showExtraPassenger == true) {
            val option = Extra("", "", true)
            option.typeOfExtra = TYPE.PASSENGERS
            option.description = getApplication<Application>().getString(R.string.extraoptions_passengers)
            extras.add(option)
        }

        val agrupation = selectedAgrupation
        if (agrupation!= null && agrupation.extras?.isNotEmpty() == true) {
            val extrasToShow = ArrayList<Extra>()
            // Sets typeOfExtra on the agrupation's own Extra objects, not on copies.
            for (extra in selectedAgrupation!!.extras!!) {
                if (extra.show) {
                    extra.typeOfExtra = TYPE.OPTION
                    extrasToShow.add(extra)
                }
            }

            // The header is added only when at least one extra has show set, so a list of hidden
            // extras adds nothing.
            if (extrasToShow.isNotEmpty()) {
                val option = Extra("", "", true)
                option.typeOfExtra = TYPE.HEADER
                option.description = getApplication<Application>().getString(R.string.extraoptions_options)
                extras.add(option)
                extras.addAll(extrasToShow)
            }
        }

        val config = FenrolixApplication.configurationApp
        val languages = config?.taxiLanguages

        if (selectedAgrupation?.showExtraLanguage == true && languages != null) {
            val option = Extra("", "", true)
            option.typeOfExtra = TYPE.HEADER
            option.description = getApplication<Application>().getString(R.string.estraoptions_languages)
            extras.add(option)
            // Language entries are added as the config holds them; their typeOfExtra is not set
            // here.
            extras.addAll(languages)
        }

        return extras
    }

    /**
     * Writes modeSelection straight into the current search model object. The searchOptionsModel
     * setter does not run, so isFirstTime is left alone.
     */
    private fun initSelectionMode() {
        if (mandatoryDestination)
            selecionMode.value = SELECIONMODE_DESTINATION
        else {
            selecionMode.value = SELECIONMODE_ORIGIN
        }
        searchOptionsModel.modeSelection = selecionMode.value!!
    }

    /**
     * Starts a fresh request with the fixed client id and the default agrupation id. Date, fare,
     * tip, preferred taxi and addresses from the old object are dropped.
     */
    private fun initServiceAplication() {
        serviceApplication = ServiceApplication()
        serviceApplication.appClientId = 3
        serviceApplication.agrupationId = UtilsFunction.getAgrupationID()
    }

    /**
     * Edits the street in place on the current Address without posting a new value, so observers
     * are not notified. The call does nothing if nothing has been decoded, and other modes are
     * ignored. A destination edit is also confirmed.
     */
    fun setEditedAddress(selectionMode: Int, addresEdited: String){
        when (selectionMode) {
            SELECIONMODE_ORIGIN -> addresOriginDecode.value?.data?.street = addresEdited
            SELECIONMODE_DESTINATION -> {
                addresDestinationDecode.value?.data?.street = addresEdited
                confirmDestination()
            }
        }

    }

    fun scheduleSerice(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        scheduledAsArrivalTime: Boolean
    ): String {
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR, hour)
        calendar.set(Calendar.MINUTE, minute)

        // Formats the calendar built from the given fields in the default time zone, so the string
        // is the wall-clock time passed in. The month uses Calendar's zero-based numbering, so a
        // month of 0 is written as "01", and the hour is read as hour of day in 24-hour form.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val cal = GregorianCalendar(year, month, day, hour, minute)

        serviceApplication.dateService = sdf.format(cal.time)
        serviceApplication.scheduledAsArrivalTime = scheduledAsArrivalTime
        return serviceApplication.dateService!!
    }

    /**
     * Assigning searchOptionsModel runs its setter, which clears isFirstTime and sets the new
     * model's mode; initSelectionMode then sets the mode from mandatoryDestination. The decoded
     * origin is kept, so the next request starts from the same pickup.
     */
    fun resetModelView() {
        addresDestinationConfirmed = null
        addresDestinationDecode.value = null
        locationDestination.value = null
        searchOptionsModel = SearchAddressModel()
        taxiSelected.value = null
        // Setting .value does not run the messageToDriver property setter, which only runs when
        // the property itself is assigned.
        messageToDriver.value = null
        idLocation = ""
        initSelectionMode()
        initServiceAplication()
        selectedAgrupation = null
        selectedAddresOptionModelView.value = SelectedAddresOption()
    }

    /**
     * True only when the pending notification's action is "retry" and it carries a service id;
     * with no notification it is false.
     */
    fun isRetryService(): LiveData<Boolean> {
        FenrolixApplication.notification?.run {
            isRetry.value = (action == "retry" && idService != null)
        }?: run {
            isRetry.value = false
        }
        return isRetry
    }

    /**
     * Unless isRetry is true or the notification qualifies, returns a live data that never emits.
     * The id comes from the notification, falling back to the service in process; !! throws if
     * both are null. The mapping runs only while the result is observed. On success it restores
     * the request, both addresses and the driver message from the server copy.
     */
    fun retryService(): LiveData<Resource<ServiceDetail>> {
        val data = MutableLiveData<Resource<ServiceDetail>>()
        if (isRetry.value != true) {
            if (FenrolixApplication.notification?.action != "retry")
                return data
            else if (FenrolixApplication.notification?.idService == null)
                return data
        }

        val idService = FenrolixApplication.notification?.idService
            ?: serviceInProcess?.value?.data?.id
        return Transformations.map(serviceRepository.getServiceStatusDetail(idService!!)) { resource->
            val service = resource.data
            if (resource.status == Resource.Status.SUCCESS && service != null) {
                serviceApplication.updateServiceApplication(service)
                addresOriginDecode.value = Resource.success(service.address)
                addresDestinationDecode.value = Resource.success(service.destination)
                // The destination is confirmed only when the service has one, so a retried service
                // without a destination leaves addresDestinationConfirmed unchanged.
                service.destination?.let { confirmDestination() }
                service.address?.run {
                    if (!TextUtils.isEmpty(extraData))
                        messageToDriver.value = service.address?.extraData
                }
            }
            resource
        }
    }

    /**
     * Takes the first breakdown entry keyed "time" and the first keyed "distance"; a missing entry
     * or breakdown gives an empty string.
     */
    val fare: FareResponse
        get() {
            val fare = FareResponse("", "", selectedAgrupation?.fare)
            val breakdown = selectedAgrupation?.fare?.breakdown
            val time = breakdown?.filter { it.key == "time" } ?: listOf()
            val distance = breakdown?.filter { it.key == "distance" } ?: listOf()

            fare.time = if (time.isNotEmpty()) time[0].value else ""
            fare.distance = if (distance.isNotEmpty()) distance[0].value else ""

            return fare
        }

    /**
     * Queries with the coordinates decoded at call time, so the result reflects the addresses as
     * they were then; the map passes each resource through unchanged.
     */
    fun getRelatedAgrupations(locator : String?, ignoreAvailable:Boolean? = null): LiveData<Resource<ArrayList<Agrupation>>> =
         Transformations.map(agrupationsRepository.agrupations(
            UtilsFunction.getPermalink(),
                addresOriginDecode.value?.data?.latitude,
                addresOriginDecode.value?.data?.longitude,
                addresDestinationDecode.value?.data?.latitude,
                addresDestinationDecode.value?.data?.longitude,
                false, locator, ignoreAvailable = ignoreAvailable)) { it }

    /**
     * Same query, plus the scheduled time `at` and the stored locator.
     */
    fun getRelatedAgrupationwithScheduled(at : String): LiveData<Resource<ArrayList<Agrupation>>> =  Transformations.map(agrupationsRepository.agrupations(
        UtilsFunction.getPermalink(),
        addresOriginDecode.value?.data?.latitude,
        addresOriginDecode.value?.data?.longitude,
        addresDestinationDecode.value?.data?.latitude,
        addresDestinationDecode.value?.data?.longitude,
        false,locator,at)) { it }

    /**
     * The first fix always sets the origin. After that, only destination mode moves the
     * destination and every other mode, CHARGING_PROGRESS included, moves the origin.
     */
    fun updateLocations(position: Position) {
        if (isFirstTime){
            updateOrigin(position)
            isFirstTime = false
        } else {
            val selection = selecionMode.value
            if (selection != SELECIONMODE_DESTINATION)
                updateOrigin(position)
            else
                updateDestination(position)
        }

    }

    /**
     * postValue applies the value later on the main thread, so reading locationOrigin.value right
     * after this call still gives the old position.
     */
    private fun updateOrigin(position: Position) = locationOrigin.postValue(position)

    private fun updateDestination(position: Position) = locationDestination.postValue(position)

    /**
     * Each read builds a new mediator wired to locationOrigin and stores it in addresOriginDecode.
     * Values set on the previous instance are not carried over; the new one gets data only once it
     * is observed and locationOrigin emits to it.
     */
    val addressOrigin: MediatorLiveData<Resource<Address>>
        get() {
            if (geoCodeOrigin == null) {
                geoCodeOrigin = MutableLiveData()
            }
            addresOriginDecode = MediatorLiveData()
            addresOriginDecode.addSource<Position>(locationOrigin, GeoReverseOriginObserver(this))
            return addresOriginDecode
        }

    val addressDestination: LiveData<Resource<Address>>
        get() {
            if (geoCode == null) {
                geoCode = MutableLiveData()
            }
            addresDestinationDecode = MediatorLiveData()
            addresDestinationDecode.addSource<Position>(
                locationDestination,
                GeoReverseDestinationObserver(this)
            )
            return addresDestinationDecode

        }

    /**
     * Only makes sure the mediator exists. The repository live data is returned without being
     * attached to serviceInProcess; serviceInProgress does that.
     */
    val service: LiveData<Resource<Service>>
        get() {
            if (serviceInProcess == null)
                serviceInProcess = MediatorLiveData()
            return serviceRepository.getServiceInProgress()
        }

    val serviceInProcessList: LiveData<Resource<List<Service>>>
        get() {
            if (serviceInProcess == null) {
                serviceInProcess = MediatorLiveData()
            }
            return serviceRepository.getServiceInProcessList()
        }

    /**
     * One-shot bridge: the first emission of the given source is copied into serviceInProcess,
     * tagged onto crash reports and added to the taxi track, and then the source is removed. A
     * null source becomes an empty one that never emits. If serviceInProcess is null, nothing is
     * attached and null is returned.
     */
    fun serviceInProgress(inProcess: LiveData<Resource<Service>>?): LiveData<Resource<Service>>? {
        val lv = inProcess ?: MutableLiveData()
        serviceInProcess?.addSource(lv, Observer { resource ->
            serviceInProcess?.value = resource
            serviceInProcess?.value?.data?.run {
                firebaseCrashlytics.setCustomKey(
                    "SERVICE_ID",
                    id ?: ""
                )
                firebaseCrashlytics.setCustomKey("SERVICE", toString())
                updateArrayTaxiPosition(this)
            }
            serviceInProcess?.removeSource(lv)
        })
        return serviceInProcess
    }

    fun setselectedAddresOptionModelView(option: SelectedAddresOption) {
        selectedAddresOptionModelView.value = option
    }

    fun setisMyLocationSelected(isMyLocationSelected: Boolean) {
        this.isMyLocationSelected = isMyLocationSelected
    }

    /**
     * A point tapped on the map becomes the address being chosen, but only while the origin (12)
     * or the destination (13) is being selected.
     */
    fun refreshAddressByCoordinates(latLng: LatLng?) {
        val selection = selecionMode.value
        if (latLng != null && (selection == SELECIONMODE_ORIGIN || selection == SELECIONMODE_DESTINATION))
            updateLocations(Position(latLng.latitude, latLng.longitude))
    }

    /**
     * The camera target in my-location mode is where the passenger stands, so it becomes the
     * origin whatever the selection mode.
     */
    fun getAddressbyCoordinates(latLng: LatLng) {
        updateOrigin(Position(latLng.latitude, latLng.longitude))
    }

    fun getSelectionMode(): LiveData<Int> {
        return selecionMode
    }

    /**
     * Clearing the agrupation makes getExtrasToShow and fare fall back to their empty cases until
     * one is chosen again.
     */
    fun editSelection() {
        selectedAgrupation = null
    }

    fun setModeSelection(selectionMode: Int) {
        selecionMode.value = selectionMode
    }

    /**
     * Copies the agrupation's id and fare, plus the current locator, into the request body.
     */
    fun setAgrupationSelected(agrupation: Agrupation) {
        selectedAgrupation = agrupation
        serviceApplication.agrupationId = (agrupation.id)
        serviceApplication.fare = agrupation.fare
        serviceApplication.alsaLocator = locator
    }

    /**
     * The mode is CHARGING_PROGRESS while the route loads and becomes NO_ADRRESS_SEARCH on each
     * emission of the result, including non-success ones. Coordinates are joined as "lat,lng";
     * missing data gives "null,null". The signature is computed over the URL built from the same
     * strings.
     */
    @Throws(IOException::class, URISyntaxException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun getRoute(): LiveData<Resource<DirectionsResponse>> {
        setModeSelection(CHARGING_PROGRESS)
        val origin = "${addresOriginDecode.value?.data?.latitude},${addresOriginDecode.value?.data?.longitude}"
        val destination = "${addresDestinationDecode.value?.data?.latitude},${addresDestinationDecode.value?.data?.longitude}"
        val url = MapsUtils.getUrlToSing(origin,destination)
        val sign = UrlSigner().signRequest(url)

        return Transformations.map(mapsRepository.getRoute(origin, destination,sign) as LiveData<Resource<DirectionsResponse>>) {
            setModeSelection(NO_ADRRESS_SEARCH)
            it
        }
    }

    @Throws(IOException::class, URISyntaxException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun getRouteToTaxi(): LiveData<Resource<DirectionsResponse>> {
        setModeSelection(CHARGING_PROGRESS)
        val taxi = serviceInProcess?.value?.data
        val origin: String
        val destination: String
        if (taxi == null || taxi.rawStatus != 7){
                origin = "${taxi?.address?.latitude},${taxi?.address?.longitude}"
                destination = "${taxi?.taxi?.latitude},${taxi?.taxi?.longitude}"
        } else {
            origin = "${taxi.taxi?.latitude},${taxi.taxi?.longitude}"
            destination = "${taxi.destination?.latitude},${taxi.destination?.longitude}"
        }
        val url = MapsUtils.getUrlToSing(destination, origin)
        val sign = UrlSigner().signRequest(url)

        return Transformations.map(mapsRepository.getRoute(destination, origin,sign) as LiveData<Resource<DirectionsResponse>>) {
            setModeSelection(NO_ADRRESS_SEARCH)
            it
        }
    }

    /**
     * Clearing idLocation makes the next related-agrupations query run even at the same location.
     * Every emission of the submission is copied into serviceInProcess, and this source is never
     * removed.
     */
    fun createNewService() {
        idLocation = ""
        isRetry.value = false
        if (serviceInProcess == null)
            serviceInProcess = MediatorLiveData()
        val serviceLv = serviceRepository.setNewService(this.serviceApplication)
        serviceInProcess?.addSource(serviceLv, Observer { resource ->
            serviceInProcess?.value = resource
        })
    }

    /**
     * Copies the current decoded destination, which may be null.
     */
    fun confirmDestination() {
        addresDestinationConfirmed = addresDestinationDecode.value?.data
    }

    /**
     * Leaves the request without a date, undoing scheduleSerice.
     */
    fun cancelSchedule() {
        serviceApplication.dateService = null
    }

    /**
     * Status loop. It reacts only while the returned live data is observed, and that live data
     * never gets a value. Each successful emission either stops the timer or records the taxi,
     * publishes serviceStatus and schedules the next tick 10 seconds later. Failed or empty
     * emissions just reschedule. For example, a paid service at 8 stops; 5, 4 and 9 stop; 13 stops
     * unless it is prepaid and can be paid; 15 keeps polling.
     */
    fun getServiceStatus(): LiveData<Resource<Service>> {
        if (serviceInProcess == null) {
            serviceInProcess = MediatorLiveData()
        }
        val serviceLv = MutableLiveData<Resource<Service>>()
        return Transformations.switchMap(this.serviceInProcess!!) {
            if (it != null && it.status == Resource.Status.SUCCESS && it.data != null) {

                if(it.data!!.rawStatus == 8 && it.data!!.paid) {
                    removeCallback()
                }
                // Final states stop polling, except a prepaid service in state 13 that can be paid
                else if ((it.data!!.rawStatus == 5
                            || it.data!!.rawStatus == 4
                            || it.data!!.rawStatus == 13
                            || it.data!!.rawStatus == 9)
                    && !(it.data!!.rawStatus == 13 && it.data!!.prepaid && it.data!!.canBePaid)) {
                    // At status 9 with no origin set in the request, the retry flag is raised
                    // before polling stops.
                    if (it.data!!.rawStatus == 9 && serviceApplication.originDirection == null){
                        isRetry().value = true
                    }
                    removeCallback()
                } else {
                    if (it.data!!.rawStatus == 6 || it.data!!.rawStatus == 3)
                        // Remembers the taxi at these statuses so that updateArrayTaxiPosition
                        // keeps its track while that same taxi briefly reports no coordinates.
                        this@MainModelView.idTaxi = it.data!!.taxi?.permalink ?: ""
                    else if (it.data!!.rawStatus == 2)
                        this@MainModelView.idTaxi = ""
                    updateArrayTaxiPosition(it.data!!)
                    serviceStatus?.setValue(serviceInProcess?.value)
                    setTimer()
                }
            } else {
                setTimer()
            }
            serviceLv
        }
    }

    private fun updateArrayTaxiPosition(data: Service) {
        if (!(data.taxi?.latitude.isNullOrEmpty()) && !(data.taxi?.longitude.isNullOrEmpty())){
            taxiPostions.add(LatLng(data.taxi?.latitude!!.toDouble(), data.taxi?.longitude!!.toDouble()))
        }else if(this.idTaxi != data.taxi?.permalink){
            taxiPostions.clear()
        }
    }

    /**
     * A null location clears the device track only when the current service's taxi permalink
     * differs from idTaxi.
     */
    fun updateArrayTaxiPosition(location: Location?) {
        location?.run {
            taxiPositionsInProgress.add(LatLng(latitude, longitude)) }?:run {
                if (this.idTaxi != serviceInProcess?.value?.data?.taxi?.permalink) {
                    taxiPositionsInProgress.clear()
                }
        }
    }

    /**
     * Removes any pending tick, empties both tracks and clears serviceStatus; the loop resumes
     * only when getServiceStatus reacts to a later emission.
     */
    fun removeCallback() {
        serviceStatus?.value = null
        handlerTimer.removeCallbacks(statusService)
        taxiPostions.clear()
        taxiPositionsInProgress.clear()
    }

    private fun setTimer() {
        handlerTimer.postDelayed(statusService, 10000)
    }

    /**
     * Removing first means the immediate post replaces the waiting tick instead of adding a second
     * one.
     */
    fun updateNowServiceStatus() {
        handlerTimer.removeCallbacks(statusService)
        handlerTimer.postDelayed(statusService, 0)
    }

    /**
     * Does nothing without a service id; the repository's result is not returned.
     */
    internal fun confirmService() {
        serviceInProcess?.value?.data?.id?.let { serviceRepository.confirmService(it) }
    }

    /**
     * Falls back to the permalink when no agrupation is set. A missing origin sends the text
     * "null" for both coordinates.
     */
    val paymentsAvailablesForCustomer: LiveData<Resource<PaymentsAvailableForCustomer>>
        get() {
            val repo = PaymentsRepository()
            val agrupationId = serviceApplication.agrupationId ?: UtilsFunction.getPermalink()
            val latitud = "${locationOrigin.value?.latitude}"
            val longitude = "${locationOrigin.value?.longitude}"

            return repo.getPaymentsForCustomer(agrupationId, latitud, longitude, false)
        }

    /**
     * extra.key must be non-null. On success, serviceInProcess is replaced by a blank Service with
     * rawStatus 4, which getServiceStatus treats as a stopping status.
     */
    fun cancelService(extra: Extra): LiveData<Resource<ServiceCacelated>> {
        val idService = serviceInProcess?.value?.data?.id
        firebaseCrashlytics.setCustomKey("CANCELATION_REASON", extra.toString())
        firebaseCrashlytics.setCustomKey("CANCELATION_ID", idService ?: "")
        val reason = extra.key!!
        return Transformations.map(serviceRepository.cancelService(idService, reason)) {
            if (it.status == Resource.Status.SUCCESS) {
                val service = Service()
                service.rawStatus = 4
                serviceInProcess?.value = Resource.success(service)
            }
            it
        }
    }

    /**
     * Needs a decoded origin (!! throws otherwise). It copies the origin and the driver message
     * into the request and adds the destination when there is one.
     */
    fun setDirectionService() {
        val sAddress = addresOriginDecode.value?.data!!
        serviceApplication.originDirection = AddressOrigin.addressOrigin(sAddress)
        serviceApplication.originDirection?.extraData = messageToDriver.value
        setDestinationAddresToRequest()
    }

    fun confirmServiceDirecction() {
        setDirectionService()
        setModeSelection(NO_ADRRESS_SEARCH)
    }

    /**
     * Uses the same label rules as the searchOptionsModel setter. Without destination data, the
     * request's earlier destination fields are left as they were.
     */
    private fun setDestinationAddresToRequest() {
        if (addresDestinationDecode.value?.data != null){
            if (addresDestinationDecode.value?.data?.name.isNullOrEmpty().not())
                serviceApplication.destinationDirection = addresDestinationDecode.value?.data?.name
            else {
                val name = StringBuilder()
                if (addresDestinationDecode.value?.data?.street.isNullOrEmpty().not())
                    name.append(addresDestinationDecode.value?.data?.street)
                if (addresDestinationDecode.value?.data?.number.isNullOrEmpty().not()) {
                    name.append(if (name.isEmpty()) addresDestinationDecode.value?.data?.number else " ${addresDestinationDecode.value?.data?.number}")
                }
                if (addresDestinationDecode.value?.data?.locality.isNullOrEmpty().not()) {
                    name.append(if (name.isEmpty()) addresDestinationDecode.value?.data?.locality else ", ${addresDestinationDecode.value?.data?.locality}")
                }
                if (addresDestinationDecode.value?.data?.province.isNullOrEmpty().not()) {
                    name.append(if (name.isEmpty()) addresDestinationDecode.value?.data?.province else ", ${addresDestinationDecode.value?.data?.province}")
                }
                serviceApplication.destinationDirection = name.toString()
            }
            val lat = addresDestinationDecode.value?.data?.latitude?.toDouble()
            val lng = addresDestinationDecode.value?.data?.longitude?.toDouble()
            serviceApplication.destination = PositionDestination(lat,lng)
        }
    }

    /**
     * Requires a service with an id in serviceInProcess; otherwise !! throws.
     */
    fun callTaxiUsingIVR(): LiveData<Resource<Message>> {
        val idService = serviceInProcess?.value?.data?.id
        return serviceRepository.callTaxiUsingIVR(idService!!)
    }

    fun getPaymentAvailable(): LiveData<Resource<PaymentsAvailable>> {
        val idService = serviceInProcess?.value?.data?.id
        return serviceRepository.getPaymentsAvailable(idService!!)
    }

    /**
     * Changes the status in place without posting a value, so observers are not notified. Status
     * 15 is not one of the statuses that stop getServiceStatus.
     */
    fun cancelingService() {
        val serv = serviceInProcess?.value?.data
        serv?.rawStatus = 15
    }

    /**
     * With no address to save, the JSON is empty and the returned live data never emits. On
     * success the favorites list is reloaded for isFavorite.
     */
    fun addNewFavorite(selectedMode: Int, alias: String): LiveData<Resource<Message>> {
        val favoriteJson = getJsonFavorite(selectedMode, alias)
        var addFavorite: LiveData<Resource<Message>> = MutableLiveData<Resource<Message>>()
        if (!TextUtils.isEmpty(favoriteJson)) {
            addFavorite = Transformations.map(favoriteRepository.createFavorite(favoriteJson)) {
                if (it.status == Resource.Status.SUCCESS) {
                    favorites = getFavoriteList()
                }
                it
            }
        }
        return addFavorite
    }

    /**
     * Returns the empty result unless near-taxi display or direct taxi selection is on. When
     * ordering now, it searches around the request's origin with its agrupation id, or the default
     * one if none is set; otherwise it searches around the current map origin with the default
     * agrupation.
     */
    fun getNearest(orderNow: Boolean): LiveData<Resource<NearestTaxi>> {
        val repo = TaxisRepository()
        val response = if (FenrolixApplication.configurationApp?.showNearTaxisCustomer == true || isTaxiSelectionAvailable) {
            if (orderNow)
                 repo.getTaxisNearest( if (serviceApplication.agrupationId != null )serviceApplication.agrupationId!!
                else UtilsFunction.getAgrupationID(),
                    serviceApplication.originDirection?.latitude?:"",
                    serviceApplication.originDirection?.longitude?:"")
            else
                repo.getTaxisNearest(UtilsFunction.getAgrupationID(),"${locationOrigin.value?.latitude}", "${locationOrigin.value?.longitude}")
        } else {
            repo.emptyNearest()
        }
        return response
    }

    /**
     * Saves the destination only in destination mode with decoded destination data; otherwise it
     * saves the origin, and with neither it returns "". The output has the form
     * {"favorito":{"alias":…,"direccion":…,"lat":…,"lng":…,"default_favorite":false}}.
     */
    private fun getJsonFavorite(selectedMode: Int, alias: String): String {
        val serviceJsonFavorite = JsonObject()
        val address: Address?
        val favoriteJson: String

        address = if (selectedMode != SELECIONMODE_DESTINATION
            || addresDestinationDecode.value?.data == null
        ) {
            if (addresOriginDecode.value?.data != null) addresOriginDecode.value?.data else null
        } else {
            addresDestinationDecode.value?.data
        }

        if (address != null) {
            serviceJsonFavorite.addProperty("alias", alias)
            serviceJsonFavorite.addProperty("direccion", address.name)
            serviceJsonFavorite.addProperty("lat", address.latitude)
            serviceJsonFavorite.addProperty("lng", address.longitude)
            serviceJsonFavorite.addProperty("default_favorite", false)

            val favoritbase = JsonObject()
            favoritbase.add("favorito", serviceJsonFavorite)

            favoriteJson = favoritbase.toString()
        } else {
            favoriteJson = ""
        }
        return favoriteJson
    }

    /**
     * Returns at once with no value; the load runs in viewModelScope and is cancelled if the
     * ViewModel is cleared first.
     */
    private fun getFavoriteList(): LiveData<Resource<ArrayList<Favorite>>> {
        val data = MutableLiveData<Resource<ArrayList<Favorite>>>()
        val repository = FavoriteRepository()
        viewModelScope.launch {
            loadFavoriteList(repository, data)
        }
        return data
    }

    /**
     * A match is any favorite within 20 metres of the address; for example, one 15 m away gives
     * true. A list that is not yet loaded or is empty gives false. Only the latitudes are checked
     * for emptiness before parsing.
     */
    fun isFavorite(address: Address): Boolean {
        val results = FloatArray(1)
        val favoritesList = favorites.value?.data ?: arrayListOf()
        for (fav in favoritesList) {
            if (!TextUtils.isEmpty(fav.address?.latitude) && !TextUtils.isEmpty(address.latitude)) {
                val lat1 = fav.address?.latitude!!.toDouble()
                val lng1 = fav.address?.longitude!!.toDouble()
                val lat2 = address.latitude!!.toDouble()
                val lng2 = address.longitude!!.toDouble()
                Location.distanceBetween(lat1, lng1, lat2, lng2, results)
                if (results[0] <= 20) return true
            }
        }
        return false
    }

    /**
     * Preferences are cleared at once; the token work runs in LogOutCompleteListener when the
     * Firebase token task completes, after this method has returned.
     */
    fun logOut() {
        prefs.clearPreferences()

        val tokenRepository = TokenRepository()
        FirebaseMessaging.getInstance().token.addOnCompleteListener(LogOutCompleteListener(tokenRepository))

        LoginManager.getInstance().logOut()
    }

    /**
     * Adds the tip to the numeric total before formatting: a total of 12.5 and a tip of 2 are
     * formatted as 14.5 in the service's currency. Without numeric amounts it returns the
     * not-available text.
     */
    fun getStringFare(service: Service, tip: Float) = if (service.numericAmounts != null)
        UtilsFunction.getStringFormattedCurrency(service.currency, service.numericAmounts!!.numericTotal.plus(tip))
    else getApplication<Application>().getString(R.string.not_abailable_info)

    /**
     * Changes only the search model, not selecionMode, so updateLocations routing is unaffected.
     */
    fun setModeSelectionSearch(selectionModeSearch: Int) {
        searchOptionsModel.modeSelection = selectionModeSearch
    }

    fun sendRating(rate: Int): LiveData<Resource<Message>> {
        val repository = RatingRepository()
        val service = serviceInProcess?.value?.data
        return repository.setRating(service, rate)
    }

    fun setTip(tip: Float) {
        serviceApplication.tip = tip
    }

    fun setTaxiSelected(taxi: Taxi?) {
        taxiSelected.value = taxi
    }

    fun getTaxi(): LiveData<Taxi> {
        return taxiSelected
    }

    /**
     * Copies the chosen taxi's permalink into the request, or null if none is chosen, and clears
     * the request's options.
     */
    fun confirmTaxi() {
        serviceApplication.preferredTaxiPermalink = taxiSelected.value?.permalink
        serviceApplication.options?.clear()
    }

    /**
     * Maps the scheduled-services result to an Int through ScheduledServicesCountFunction.
     */
    fun getNumScheduled(): LiveData<Int> {
        return Transformations.map(serviceRepository.getScheduleServices(), ScheduledServicesCountFunction)
    }

    /**
     * Asks for the payments available under the permalink with blank coordinates and switch-maps
     * the result through CreditCardPaymentFunction, which receives the local data holder.
     */
    fun addCreditCard() : LiveData<Payment?>{
        val data = MutableLiveData<Payment?>()
        return Transformations.switchMap(PaymentsRepository().getPaymentsAvailable(UtilsFunction.getPermalink(),"",""),
            CreditCardPaymentFunction(data)::apply)
    }
}
