/*
 * Turns positions picked on a map into decoded addresses, for the origin or the destination
 * depending on the search model's selection mode. updateLocations posts each position into one of
 * two position holders, and getAddressOrigin and getAddressDestination build mediators that
 * observe those holders. For each non-null position a mediator starts a reverse geocode request
 * through the repository. It then publishes the first address of a successful response, or an
 * empty resource otherwise. A successful address is also written into searchOptionsModel, so the
 * UI must call the getter and observe the mediator it returns before positions arrive.
 */
package com.fenroLix.view.searchAddressInMap

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenroLix.apijson.repository.GeoCodeRepository
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_DESTINATION
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters

class SelectionAddressInMapModelView(application: Application) : AndroidViewModel(application) {

    private val geoRepository = GeoCodeRepository()
    internal var geoCodeOrigin: LiveData<Resource<GeoResponse>>?=null
    internal var geoCode: LiveData<Resource<GeoResponse>>?=null
    /**
     * Reassigned by every getAddressOrigin call, so this field always holds the mediator most
     * recently returned to a caller.
     */
    var addressOriginDecode = MediatorLiveData<Resource<Address>>()
    var addressDestinationDecode = MediatorLiveData<Resource<Address>>()
    private val locationOrigin = MutableLiveData<Position>()
    private val locationDestination = MutableLiveData<Position>()
    var searchOptionsModel:SearchAddressModel?=null

    /**
     * When searchOptionsModel is null the comparison is false, so the position goes to the origin.
     */
    fun updateLocations(position: Position) {
        // mode 13 selects the destination address
        if(searchOptionsModel?.modeSelection == SELECIONMODE_DESTINATION)
            updateDestination(position)
        else
            updateOrigin(position)
    }

    private fun updateOrigin(position: Position) {
        // postValue may be called from any thread; if two positions are posted before the main
        // thread runs, observers see only the last one.
        locationOrigin.postValue(position)
    }

    private fun updateDestination(position: Position) {
        locationDestination.postValue(position)
    }

    fun getAddressOrigin(): MediatorLiveData<Resource<Address>> {
        // Gives geoCodeOrigin a value before the first position arrives, so the removeSource call
        // below always has something to detach.
        if(geoCodeOrigin==null)
            geoCodeOrigin =  MutableLiveData<Resource<GeoResponse>>()
        addressOriginDecode =  MediatorLiveData<Resource<Address>>()
        addressOriginDecode.addSource(locationOrigin, Observer{latLng ->
            if(latLng!=null) {
                val params = GeocodeReverseParameters(latLng)
                // Every new non-null position starts its own reverse geocode request, and an
                // earlier one still attached is dropped, so geoCodeOrigin names the only request.
                geoCodeOrigin?.let { addressOriginDecode.removeSource(it) }
                geoCodeOrigin = geoRepository.geoCodeReverse(params) as LiveData<Resource<GeoResponse>>
                addressOriginDecode.addSource(geoCodeOrigin!!,Observer { resource ->
                    val responseDecode = resource?.data
                    // A result counts only with SUCCESS status, non-null data and at least one
                    // address. A loading or error resource, or an empty address list, emits
                    // Resource.empty(), so observers may see empty first and then the address.
                    if( resource?.status === Resource.Status.SUCCESS && responseDecode != null && responseDecode.arryAddress.size > 0){
                        val address = responseDecode.arryAddress[0]
                        addressOriginDecode.setValue(Resource.success(address))
                        // Detaching the finished request stops any later emission from it from
                        // overwriting the published address.
                        addressOriginDecode.removeSource(geoCodeOrigin!!)
                        // Shares the chosen origin with whatever else holds searchOptionsModel.
                        searchOptionsModel?.addressOrigin = address
                    }else
                        addressOriginDecode.setValue(Resource.empty())
                })
            }
        })
        return addressOriginDecode
    }

    fun getAddressDestination(): LiveData<Resource<Address>> {
        if(geoCode==null)
            geoCode = MutableLiveData<Resource<GeoResponse>>()
        addressDestinationDecode =  MediatorLiveData<Resource<Address>>()

        addressDestinationDecode.addSource(locationDestination,Observer { position ->
            if(position!=null) {
                val params = GeocodeReverseParameters(position)
                // Same pattern as the origin: the previous request is detached before a new one
                // replaces geoCode.
                geoCode?.let { addressDestinationDecode.removeSource(it) }
                geoCode = geoRepository.geoCodeReverse(params) as LiveData<Resource<GeoResponse>>
                addressDestinationDecode.addSource(geoCode!!,Observer { resource ->
                    val responseDecode = resource?.data
                    if( resource?.status === Resource.Status.SUCCESS && responseDecode != null && responseDecode.arryAddress.size > 0){
                        val address = responseDecode.arryAddress[0]
                        addressDestinationDecode.setValue(Resource.success(address))
                        searchOptionsModel?.addresDestination = address
                    }else
                        addressDestinationDecode.setValue(Resource.empty())
                })
            }else
                addressDestinationDecode.setValue(Resource.empty())
        })

        return addressDestinationDecode
    }


}
