/*
 * Holds the state of an address search screen: the search model handed in by the activity, the
 * typed text, and lists of favorites, recent addresses and geocode suggestions exposed as
 * LiveData. Typed text is stored by setTextToSearch and reaches the observed textToSearch only
 * through updateValueToSearch, which drives the switchMap built in getSuggestions to run a geocode
 * search near the origin or the current position. Favorites and recent addresses are fetched in
 * viewModelScope, each rebuilt behind a header item. A picked suggestion becomes an Address
 * written into the model's origin or destination.
 */
package com.fenroLix.view.searchAddress

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.repository.FavoriteRepository
import com.fenroLix.apijson.repository.GeoCodeRepository
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.GeocodeSearchResult
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Suggestion
import com.fenroLix.utils.UtilsFunction

import kotlinx.coroutines.launch

class SearchAddresModelView(application: Application) : AndroidViewModel(application) {
    /**
     * Set by SelectionAddressActivity from the EXTRA_SEARCHMODEL_FAVORITE intent extra.
     */
    var isFavorite = false
    /**
     * Stays null when the launching intent has no extras; every use goes through ?., so setAddress
     * and the position lookup then do nothing.
     */
    var searchOptionsModel: SearchAddressModel? = null
    /**
     * Reassigned by each getSuggestions call and inside its switchMaps;
     * createArraySuggestionFavorite clears the list its current value holds.
     */
    internal var suggestionList: LiveData<ArrayList<Suggestion>>? = null
    internal val geoRepository = GeoCodeRepository()
    /**
     * Source of the outer switchMap; it changes only when updateValueToSearch copies text into it,
     * so storing text alone never triggers a search.
     */
    private val textToSearch = MutableLiveData<String>()
    var text: String = ""
    /**
     * Reused across calls and cleared only after a successful response, so a failed request posts
     * the previous contents (empty on the first call).
     */
    private val favoriteArrayList = ArrayList<Suggestion>()
    private val lastAddressArrayList = ArrayList<Suggestion>()

    fun setAddress(suggestion: Suggestion){
        // A Favorite yields its nested address and throws if that is null; a LastAddresses is
        // copied into a new Address with the unknown fields left null; any other Suggestion yields
        // null, which then empties the chosen slot.
        val addres = when(suggestion){
            is Favorite ->     suggestion.address!!
            is LastAddresses ->   Address(suggestion.name,null,null,suggestion.street, suggestion.locality, suggestion.province,suggestion.country,
                    null,suggestion.latitude,suggestion.longitude)
            is Address ->      suggestion
            else           ->   null
        }

        // Mode 12 selects the origin address, any other mode the destination
        if (searchOptionsModel?.modeSelection == SELECIONMODE_ORIGIN)
            searchOptionsModel?.addressOrigin = addres
        else{
            searchOptionsModel?.addresDestination = addres
        }
    }

    fun setTextToSearch(text: String){
        // Only stores the text; no search runs until updateValueToSearch.
        this.text = text
    }

    fun updateValueToSearch(){
        // setValue must be called on the main thread and dispatches even for an unchanged string,
        // so the same text searches again.
        textToSearch.value = text
    }

    fun getFavoriteList(): LiveData<ArrayList<Suggestion>>{
        // A new LiveData per call; it gets exactly one value, when the coroutine below finishes.
        val data = MutableLiveData<ArrayList<Suggestion>>()
        val favoriteRepository = FavoriteRepository()

        viewModelScope.launch {
            try {
                val result = favoriteRepository.getFavorites()

                // A null response, a failed status or a null body skips the rebuild but still
                // reaches the post below.
                if(result != null && result.isSuccessful && result.body()  != null) {
                    val favoriteArrayResponse = (result.body() as java.util.ArrayList<Favorite>)

                    // Type 3 is a section header
                    val mHeaderFavorite = Suggestion(Suggestion.TYPE_HEADER)
                    mHeaderFavorite.title = getApplication<Application>().getString(R.string.search_addres_favorite_header)
                    mHeaderFavorite.suggestion = false
                    // The field outlives the fragment's view, so a second call starts it again.
                    favoriteArrayList.clear()
                    favoriteArrayList.add(mHeaderFavorite)

                    favoriteArrayResponse.forEach {
                        // Each item is retagged so it is told apart from the header.
                        it.typeSuggestion = Suggestion.TYPE_FAVORITE
                        favoriteArrayList.add(it)
                    }
                }
            }catch (t: Throwable){
                // The toast is posted to the UI thread; with a null application context nothing is
                // shown.
                UtilsFunction.runOnUiThread(Runnable {
                    FenrolixApplication.context?.apply {
                        UtilsFunction.longToast (this, FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error" )
                    }
                })
            }

            // Runs after success and failure alike; viewModelScope runs on the main dispatcher, so
            // setting value directly is allowed.
            data.value = favoriteArrayList
        }

        return data
    }

    fun getLastAddress(): LiveData<ArrayList<Suggestion>>{
        val data = MutableLiveData<ArrayList<Suggestion>>()
        val favoriteRepository = FavoriteRepository()

        viewModelScope.launch {
            try {
                val result = favoriteRepository.getLastAddress()

                if(result != null && result.isSuccessful && result.body() != null) {
                    val lastAddressArrayResponse = (result.body() as java.util.ArrayList<LastAddresses>)

                    val mHeaderLastAddress = Suggestion(Suggestion.TYPE_HEADER)
                    mHeaderLastAddress.title = getApplication<Application>().getString(R.string.title_header_last_address)
                    mHeaderLastAddress.suggestion = false
                    lastAddressArrayList.clear()
                    lastAddressArrayList.add(mHeaderLastAddress)

                    lastAddressArrayResponse.forEach {
                        it.typeSuggestion = Suggestion.TYPE_LAST_ADDRESS
                        lastAddressArrayList.add(it)
                    }
                }
            }catch (t: Throwable){
                // Failures here are only logged, with no toast.
                Log.e("SearchAddress", t.message.toString())
            }

            data.value = lastAddressArrayList
        }

        return data

    }

    fun getSuggestions(): LiveData<ArrayList<Suggestion>>{
        if (suggestionList == null) {
            suggestionList = MutableLiveData()
        }

        // Computed once per call and captured by the lambda, so a later origin change is seen only
        // after getSuggestions runs again.
        var myPosition:Position? = null

        // The origin's coordinates take priority over the model's position; with neither, the
        // search gets a null position.
        if (searchOptionsModel?.addressOrigin != null){
            val origin = searchOptionsModel?.addressOrigin
            myPosition = Position(origin?.latitude?.toDouble(),origin?.longitude?.toDouble())
        }else if(searchOptionsModel?.position != null){
            myPosition = searchOptionsModel?.position
        }

        // Each emission of textToSearch starts a new geocode search, and switchMap drops the
        // previous inner source, so only results for the latest text reach observers.
        suggestionList = Transformations.switchMap(textToSearch){ string ->
            string ?: return@switchMap suggestionList

            val geoCodeResultList = geoRepository.geoCodeSearch(string,myPosition)

            // Statuses other than SUCCESS, or a null payload, return whatever suggestionList
            // currently references instead of a new list.
            suggestionList = Transformations.switchMap(geoCodeResultList){ item ->
                if (item?.status == Resource.Status.SUCCESS && item.data != null) {
                    suggestionList = createArraySuggestionFavorite(item.data)
                }

                return@switchMap suggestionList
            }

            return@switchMap suggestionList
        }

        return suggestionList as LiveData<ArrayList<Suggestion>>
    }

    internal fun createArraySuggestionFavorite(suggestionResult: GeocodeSearchResult): MutableLiveData<ArrayList<Suggestion>>{
        val data = MutableLiveData<ArrayList<Suggestion>>()
        val suggestionList = ArrayList<Suggestion>()
        // Empties the list the current value holds, which observers may still be showing.
        this.suggestionList?.value?.clear()

        val mHeaderAddress = Suggestion(Suggestion.TYPE_HEADER)
        mHeaderAddress.title = getApplication<Application>().getString(R.string.search_addres_suggestion_header)
        mHeaderAddress.suggestion = true
        // The header always comes first; an empty addressList yields a list holding only the
        // header.
        suggestionList.add(mHeaderAddress)

        suggestionResult.addressList.forEach {
            it.typeSuggestion = Suggestion.TYPE_SUGGESTION
            suggestionList.add(it)
        }

        data.value = suggestionList

        return data
    }

}
