/*
 * Backs the favorite-addresses screen: it loads, deletes and edits favorites through
 * FavoriteRepository and turns map positions into an address through GeoCodeRepository. A single
 * ArrayList, created in init, is changed in place by the favorites calls and reposted through
 * mArrayFavorites. loading, isEditing and isEmpty tell the view what state it is in. Positions
 * flow from updateLocation into location, which the mediator built by getAddress watches to start
 * a reverse geocode whose first address fills addresDecode and searchAddress. addNewFavorite reads
 * that decoded address, and updateAliasFavorite needs selectedFavorite to have been called first.
 */
package com.fenroLix.view.myfavorites

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.apijson.repository.FavoriteRepository
import com.fenroLix.apijson.repository.GeoCodeRepository
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.runOnUiThread
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class FavoriteModelView : ViewModel() {
    var loading: MutableLiveData<Boolean>
    var isEditing: MutableLiveData<Boolean>
    var isEmpty: MutableLiveData<Boolean>

    private val favoriteRepository : FavoriteRepository = FavoriteRepository()
    private var mArrayFavorites: MutableLiveData<ArrayList<Favorite>> = MutableLiveData()
    var arrayfavorite: LiveData<ArrayList<Favorite>>               = mArrayFavorites
    var favoriteSelected: Favorite?                                = null
        private set

    private val location: MutableLiveData<Position> =MutableLiveData()
    private val geoRepository : GeoCodeRepository = GeoCodeRepository()
    /**
     * Holds the reverse geocode LiveData currently attached to addresDecode; null until getAddress
     * first runs.
     */
    internal var geoCode: LiveData<Resource<GeoResponse>>?        = null
    /**
     * Replaced on every getAddress call, so only the mediator returned last is kept up to date.
     */
    var addresDecode                              = MediatorLiveData<Resource<Address>>()
    var loadingAddress: MutableLiveData<Boolean>                  = MutableLiveData()
    var searchAddress = SearchAddressModel()

    init {
        mArrayFavorites.value = ArrayList()
        isEditing = MutableLiveData()
        isEditing.value = false
        isEmpty = MutableLiveData()
        isEmpty.value = false
        loading  = MutableLiveData()
        // Starts true so the view shows progress until the first getFavoriteList finishes.
        loading.value = true
    }

    /**
     * Getting all the list of favorite addresses
     */
    fun getFavoriteList() {
        viewModelScope.launch {
            // This is the same list instance created in init; clearing and refilling it keeps
            // every holder of the reference in step, and posting the same instance still notifies
            // observers.
            val listFavorite = arrayfavorite.value
            try {
                val favoriteResponse = favoriteRepository.getFavorites()
                // Null when the call failed or the body is null; a successful empty body gives 0,
                // not null.
                val favoriteCount = if (favoriteResponse != null && favoriteResponse.isSuccessful)  favoriteResponse.body()?.size else null

                // A successful response with zero favorites empties the list; only a missing body
                // goes to the error branch.
                if (favoriteResponse != null && favoriteResponse.isSuccessful  && favoriteCount != null) {
                    listFavorite?.clear()
                    // The body cannot be null here because favoriteCount was read from it.
                    listFavorite?.addAll(favoriteResponse.body()!!)
                    mArrayFavorites.postValue(listFavorite)
                } else {
                    /**Manage Error */
                    val errorFailConexion :String    = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    // The message comes from ErrorUtils.validateError, with the localized
                    // connection-failure text passed in as the fallback.
                    val errorMessage:String     = ErrorUtils.validateError(favoriteResponse, errorFailConexion)
                    // No toast is shown when the application context is null.
                    runOnUiThread { FenrolixApplication.context?.let { longToast(it, errorMessage) }}
                }
            } catch (t: Throwable) {
                /**Manage Error */
                val errorFailConexion :String    =  FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                runOnUiThread {  FenrolixApplication.context?.let { longToast(it, errorFailConexion) } }
            }

            /** Setting empty state if the array is empty*/
            isArrayEmpty()

            // Runs after the success, error and exception paths alike.
            loading.postValue(false)
        }
    }

    /**
     * Posts nothing when the list value is null.
     */
    private fun isArrayEmpty(){
        val array = arrayfavorite.value
        array?.let {
            isEmpty.postValue(array.size == 0)
        }
    }

    /**
     * Kept for updateAliasFavorite, which reads it both before and inside its coroutine.
     */
    fun selectedFavorite(favorite: Favorite) {
        favoriteSelected = favorite
    }

    fun deleteFavorite(favorite: Favorite){
        // Posted before the coroutine starts so the view reacts at once.
        isEditing.postValue(true)
        loading.postValue(true)

        viewModelScope.launch {
            val listFavorite = arrayfavorite.value

            try {
                // A null id throws inside the try and ends in the connection-failure toast.
                val apiResponse = favoriteRepository.deleteFavorite(favorite.id!!)

                // A successful response with an empty or missing local list still takes the error
                // branch.
                if (apiResponse != null && apiResponse.isSuccessful && !listFavorite.isNullOrEmpty()) {
                    for (fav: Favorite in listFavorite) {
                        if (favorite.id == fav.id) {
                            // The list's remove matches by equals, while the loop matched by id;
                            // the break stops iteration right after the list changes, which would
                            // otherwise break the for loop's iterator.
                            listFavorite.remove(favorite)
                            break
                        }
                    }
                    mArrayFavorites.postValue(listFavorite)
                    isArrayEmpty()
                } else {
                    /**Manage Error */
                    val errorFailConexion :String = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    val errorMessage:String  = ErrorUtils.validateError(apiResponse, errorFailConexion)
                    runOnUiThread { FenrolixApplication.context?.let { longToast(it, errorMessage) }}
                }
            } catch (t: Throwable) {
                /**Manage Error */
                val errorFailConexion :String = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                runOnUiThread {FenrolixApplication.context?.let { longToast(it, errorFailConexion) } }
            }
            loading.postValue(false)
            // Both flags are reset whatever the outcome.
            isEditing.postValue(false)
        }

    }

    fun updateFavorite(favorite: Favorite, isDefault: Boolean){
        loading.postValue(true)
        isEditing.postValue(true)
        // The JSON is built before launching, from the passed isDefault and the favorite's current
        // alias.
        val jsonFilter = getJsonUpdateFavorite(favorite, null, isDefault)
        viewModelScope.launch {

            try {
                val apiResponse = favoriteRepository.updateFavorite(favorite.id!!,jsonFilter)

                if (apiResponse != null && apiResponse.isSuccessful) {
                    // A null list throws inside the try and ends in the connection-failure toast.
                    val listFavorite = mArrayFavorites.value!!
                    listFavorite.let {
                        for (fav: Favorite in listFavorite) {
                            // Only the entry with the matching id can end up true; e.g. if the
                            // passed favorite was not default, it becomes default and every other
                            // entry becomes false, and if it was default all entries become false.
                            fav.isDefaultFavorite = favorite.id == fav.id && !favorite.isDefaultFavorite
                        }
                    }
                    mArrayFavorites.postValue(listFavorite)
                }else {
                    /**Manage Error */
                    val errorFailConexion :String = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    val errorMessage:String  = ErrorUtils.validateError(apiResponse, errorFailConexion)
                    runOnUiThread { FenrolixApplication.context?.let { longToast(it, errorMessage) }}
                }
            } catch (t: Throwable) {
                /**Manage Error */
                val errorFailConexion :String = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                runOnUiThread { FenrolixApplication.context?.let {  longToast(it, errorFailConexion) } }
            }
            isEditing.postValue(false)
            // loading is reset on the success, error and exception paths alike.
            loading.postValue(false)
        }
    }

    /**
     * Produces {"favorito":{"alias":…,"default_favorite":…}}.
     */
    private fun getJsonUpdateFavorite(favorite: Favorite, alias: String?, isDefault: Boolean): String {
        val root = JsonObject()
        val dataArray = JsonObject()

        // A null alias keeps the favorite's current alias.
        alias?.let { dataArray.addProperty("alias", it) }?: kotlin.run { dataArray.addProperty("alias", favorite.alias) }
        dataArray.addProperty("default_favorite", isDefault)

        root.add("favorito",dataArray)
        return root.toString()
    }

    fun updateAliasFavorite(alias: String?){
        isEditing.postValue(true)
        // The !! runs before launch, so a missing selection throws to the caller instead of
        // reaching the catch; the default flag is sent unchanged.
        val jsonFilter = getJsonUpdateFavorite(this.favoriteSelected!!,alias, this.favoriteSelected!!.isDefaultFavorite)
        viewModelScope.launch {

            try {
                // The selection is read again here and in the loop, so a selectedFavorite call
                // before the coroutine runs changes which entry is sent and updated.
                val apiResponse = favoriteRepository.updateFavorite(this@FavoriteModelView.favoriteSelected?.id!!,jsonFilter)

                if (apiResponse != null && apiResponse.isSuccessful) {
                    val listFavorite = mArrayFavorites.value!!
                    listFavorite.let {
                        for (fav: Favorite in listFavorite) {
                            if (fav.id == this@FavoriteModelView.favoriteSelected?.id) {
                                fav.alias = alias
                            }
                        }
                    }
                    mArrayFavorites.postValue(listFavorite)
                }
                else {
                    /**Manage Error */
                    val errorFailConexion :String = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    val errorMessage:String  = ErrorUtils.validateError(apiResponse, errorFailConexion)
                    runOnUiThread { FenrolixApplication.context?.let { longToast(it, errorMessage) }}
                }
            } catch (t: Throwable) {
                /**Manage Error */
                val errorFailConexion :String = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                runOnUiThread { FenrolixApplication.context?.let { longToast(it, errorFailConexion) } }
            }
            // Only isEditing is reset; this method never sets loading.
            isEditing.postValue(false)
        }
    }

    fun updateLocation(lat: Double, lon: Double) {
        val position = Position(lat, lon)
        // postValue hands the position to the main thread; several posts before dispatch reach the
        // mediator as only the last one.
        location.postValue(position)
    }


    fun getAddress(): MediatorLiveData<Resource<Address>> {

        if (null == geoCode) {
            // Placeholder that is never added as a source.
            geoCode = MutableLiveData()
        }

        // Observers of a mediator returned earlier stop receiving updates, since it is no longer
        // fed.
        addresDecode = MediatorLiveData()

        addresDecode.addSource(location, Observer<Position>
        {
            // The flag goes true and back to false around starting the request, not around its
            // result, because geoCodeReverse returns a LiveData that delivers later.
            loadingAddress.postValue(true)
            if (null != it) {
                val paramsGeo = GeocodeReverseParameters(it)
                // Every location update starts a new reverse geocode and adds its LiveData as
                // the only source besides the location: an earlier request still pending is
                // detached first, so geoCode always names the attached one.
                geoCode?.let { previous -> addresDecode.removeSource(previous) }
                geoCode = geoRepository.geoCodeReverse(paramsGeo) as LiveData<Resource<GeoResponse>>

                addresDecode.addSource(geoCode!!, Observer<Resource<GeoResponse>> {
                    // E.g. a SUCCESS with an empty arryAddress goes to the else branch and sets an
                    // empty resource.
                    if (null != it && it?.status == Resource.Status.SUCCESS && null != it.data && it.data.arryAddress.size > 0) {
                        val addres: Address = it.data.arryAddress.first()
                        // searchAddress is rebuilt before the value is published, so observers
                        // reading it see the new origin.
                        setSearchAddress(addres)
                        addresDecode.value = Resource.success(addres)
                        // The source is detached after the first successful result. On a
                        // non-success result it stays attached until the next location, and the
                        // value becomes empty.
                        addresDecode.removeSource(geoCode!!)
                    } else {
                        addresDecode.value = Resource.empty()
                    }
                })
            }
            loadingAddress.postValue(false)
        })

        return addresDecode
    }

    /**
     * Uses setValue, so it must be called on the main thread; unlike a geocode result it leaves
     * searchAddress unchanged.
     */
    fun setAddress(address: Address) {
        addresDecode.value = Resource.success(address)
    }

    fun getValueAddress() : Address? {
        // Null when no address has been decoded or set, or when the current resource is empty.
        return addresDecode.value?.data
    }

    /**
     * Set search addresses model
     */
    fun setSearchAddress(address: Address) {
        // A fresh model drops any fields set on the previous one.
        searchAddress = SearchAddressModel()
        searchAddress.addressOrigin = address
        searchAddress.modeSelection = ConfigAddressSelectionView.SELECIONMODE_ORIGIN
    }

    /**
     * Produces {"favorito":{alias, direccion, lat, lng, datos_extra, default_favorite}} from the
     * decoded address, or an empty string when there is none.
     */
    private fun getJsonFavorite(alias: String, referencia: String,isDefault: Boolean): String {
        val root = JsonObject()
        var jsonFilter: String = ""

        val address: Address? = getValueAddress()
        val dataArray = JsonObject()
        address?.let {
            dataArray.addProperty("alias", alias)
            dataArray.addProperty(
                "direccion",
                address.street ?: address.name ?: ""
            )
            dataArray.addProperty("lat", address.latitude)
            dataArray.addProperty("lng", address.longitude)
            dataArray.addProperty("datos_extra", referencia)
            dataArray.addProperty("default_favorite", isDefault)

            root.add("favorito",dataArray)
            jsonFilter = root.toString()
        }
        return jsonFilter
    }


    fun addNewFavorite(alias :String, extra: String ,isDefault: Boolean) : LiveData<Resource<Message?>> {

        val jsonFavorite = getJsonFavorite(alias,extra,isDefault)

        var response: LiveData<Resource<Message?>> =  MutableLiveData()
        // With no decoded address no request is sent, and the returned LiveData never receives a
        // value.
        if (!TextUtils.isEmpty(jsonFavorite)) {
            // The identity map returns a LiveData that forwards the repository's results while it
            // is observed.
            response = Transformations.map(favoriteRepository.createFavorite(jsonFavorite)) { it }
        }

        return response
    }


}
