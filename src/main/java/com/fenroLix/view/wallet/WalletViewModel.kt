/*
 * Backs a wallet screen by paging the selected agrupation's movements, reading the local database
 * first and then the server by date, and by loading help entries, the balance and recharge
 * methods, and running a recharge. Movement loads run on the main thread under movementJob, which
 * is reset whenever a different agrupation is selected. Other work runs in scope on
 * Dispatchers.Default. movementArray, offsetMovement and the two date cursors are shared by the
 * older and newer loads. selectedAgrupation must be set before any movement or balance call, a
 * location must reach initLocation before getRelatedAgrupations emits, and selectedPayment must be
 * set before processRechargeMethod.
 */
package com.fenroLix.view.wallet

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.fenroLix.FenrolixApplication.Companion.context
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.apijson.repository.AgrupationsRepository
import com.fenroLix.daodatabase.MovementDao
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.MetaType
import com.fenroLix.datamodel.Movement
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.datamodel.Resource
import com.fenroLix.dataBase
import com.fenroLix.utils.RechargePaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.google.android.gms.maps.model.LatLng
import java.util.Calendar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class WalletViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read only by getRechargePayments; while it is null or empty no request is made.
     */
    var idAgrupation: String? = null
    var selectedAgrupation: Agrupation? = null
        set(value) {
            // A null value clears the selection and leaves the list as it is; an agrupation with
            // the same id replaces the stored object without reloading.
            if (value != null) {
                // A different agrupation restarts paging: the previous one's loads are cancelled,
                // the list is cleared, the offset goes back to 0 and the older-date cursor goes
                // back to now before the first page is loaded.
                if (value.id != field?.id) {
                    movementJob.cancel()
                    // A cancelled Job cannot start new coroutines, so a fresh child of parentJob
                    // takes its place for the new agrupation's loads.
                    movementJob = Job(parentJob)
                    movementArray.clear()
                    liveDatamovementArray.value = movementArray
                    offsetMovement = 0
                    dateOlder = UtilsFunction.parseDateToString(Calendar.getInstance())
                    field = value // the page is read on another thread, which reads the selection
                    getOlderMovement()
                }
            }
            field = value
        }

    /**
     * Parent of every coroutine started here, through both scope and movementJob, so cancelling it
     * stops all of them.
     */
    private val parentJob = Job()
    // The movement loads of the selected agrupation; they run on the main thread, as the list's
    // adapter reads movementArray there, and only the database work goes to Dispatchers.Default.
    private var movementJob = Job(parentJob)
    /**
     * Work runs on Dispatchers.Default, so LiveData is updated with postValue and toasts go
     * through runOnUiThread; the movement loads are the exception (movementJob).
     */
    private val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Default
    /**
     * coroutineContext is a getter, but it is read only once, here, so the scope keeps that single
     * context.
     */
    private val scope = CoroutineScope(coroutineContext)

    private val movementRepository: MovementDao = dataBase.walletMovementsrDao()
    val liveDatamovementArray: MutableLiveData<ArrayList<Movement>> = MutableLiveData()
    /**
     * The code treats the first element as the newest movement (getNewerMovement) and the last as
     * the oldest (getOlderMovement).
     */
    val movementArray = ArrayList<Movement>()
    val movementHelpArray: MutableLiveData<ArrayList<MetaType>> = MutableLiveData()
    val agrupationBalanceList = ArrayList<Agrupation>()
    val payment = ArrayList<RechargePayment>()
    /**
     * Its type decides in processRechargeMethod whether the recharge runs here or through
     * RechargePaymentUtil.
     */
    var selectedPayment = MutableLiveData<RechargePayment>()
    private var lastLocation = MutableLiveData<LatLng>()
    /**
     * Posted true only when the gateway answers with code 0, and false otherwise.
     */
    var paymentOk = MutableLiveData<Boolean>()
    var balanceUpdate = MutableLiveData<Agrupation>()
    /**
     * Count of movements already read from or written to the local database, used as the offset
     * for the next local page.
     */
    private var offsetMovement = 0
    private val agrupationsRepository = AgrupationsRepository()
    /**
     * Cursors sent to the server: dateNewer bounds refreshes, and dateOlder bounds the next older
     * page.
     */
    private var dateNewer: String? = null
    private var dateOlder: String? = null

    init {
        dateOlder = UtilsFunction.parseDateToString(Calendar.getInstance())
        // The LiveData and movementArray are the same list instance, so each update sends that
        // shared list.
        liveDatamovementArray.value = movementArray
    }

    //====== Location
    fun initLocation(location: Location?) {
        // A null location is ignored, so getRelatedAgrupations does not emit until a real location
        // arrives.
        if(location != null) {
            lastLocation.value = LatLng(location.latitude,location.longitude)
        }
    }

    fun getRelatedAgrupations(): LiveData<Resource<ArrayList<Agrupation>>> {

        // Each call builds a new LiveData; whenever lastLocation changes, switchMap drops the
        // previous repository source and queries again with the new coordinates.
        return Transformations.switchMap(lastLocation) { latLong ->
            val idAgrupation = UtilsFunction.getAgrupationID()
            agrupationsRepository.agrupations(idAgrupation, latLong.latitude.toString(),
                latLong.longitude.toString(),null,null,true,null)
        }
    }

    /**
     * Pages backward: for example, with offset 0 the database returns 20 rows, which are appended,
     * and the offset becomes 20. On the next call the database returns nothing, so the server is
     * asked for movements older than the 20th one's date; 15 results are appended and stored, and
     * the offset becomes 35.
     */
    fun getOlderMovement() {
        scope.launch(movementJob + Dispatchers.Main) {
            // An empty selection reads account 0.
            val buffer = withContext(Dispatchers.Default) { movementRepository.getAllMovement(offsetMovement, selectedAgrupation?.accountId ?: 0) }
            if (!buffer.isNullOrEmpty()) {
                movementArray.addAll(ArrayList(buffer))
                liveDatamovementArray.value = movementArray
                offsetMovement += buffer.size
            } else {

                val value = liveDatamovementArray.value
                // On an empty list dateOlder keeps the value set on selection or in init, which is
                // the current time.
                if(!value.isNullOrEmpty()){
                    dateOlder = value.last().date
                }

                try {
                    // With no selected agrupation the !! throws, and the catch below turns this
                    // into the connection-failed toast.
                    val response = ApiServiceConexion.apiService?.getMovementsResponse(selectedAgrupation?.id!!,null,dateOlder)
                    procesNetworkResponse(response,false)
                } catch (e: Throwable) {
                    // A cancellation, such as from choosing another agrupation, ends quietly: the
                    // list is not reposted and no toast is shown.
                    if (e !is CancellationException) {
                        // The unchanged list is posted as on a failed answer, so loading ends.
                        liveDatamovementArray.value = movementArray
                        UtilsFunction.runOnUiThread {
                            context?.let { UtilsFunction.longToast(it, context?.getString(R.string.failed_conexion) ?: "Error")}
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses setValue, so it must run on the main thread, as both callers do. addBegening puts newer
     * movements at the head, while false appends older ones.
     */
    private suspend fun procesNetworkResponse(response: Response<ArrayList<Movement>>?,addBegening:Boolean){
        if (response != null && response.isSuccessful && response.body() != null) {
            if (addBegening) movementArray.addAll(0, response.body() ?: ArrayList())
            else movementArray.addAll(response.body() ?: ArrayList())
            liveDatamovementArray.value = movementArray
            // Fetched movements are also stored locally, so the local offset moves past them.
            offsetMovement += response.body()?.size ?: 0
            withContext(Dispatchers.Default) { saveInDataBase(response.body()) }
        }else{
            // The unchanged list is posted so observers stop waiting; the toast shows ErrorUtils'
            // message, with "Error" as the fallback.
            liveDatamovementArray.value = movementArray

            val error = ErrorUtils.validateError(
                response,
                "Error"
            )
            UtilsFunction.runOnUiThread {
                context?.let { UtilsFunction.longToast(it, error) }
            }
        }
    }

    fun getNewerMovement() {
        scope.launch(movementJob + Dispatchers.Main) {

            val value = liveDatamovementArray.value
            // With no movements there is no date to start from, so nothing is requested; the list
            // is posted again so the refresh ends.
            if(value.isNullOrEmpty()){
                liveDatamovementArray.value = movementArray
                return@launch
            }
            val movement = value[0]
            // One second is added so the newest movement already held is not fetched again. A null
            // date leaves dateNewer null, and the request then carries no date bounds.
            dateNewer = movement.date?.let { UtilsFunction.addSeconds(it,1) }

            try {
                val response = ApiServiceConexion.apiService?.getMovementsResponse(selectedAgrupation?.id!!,dateNewer,null)
                procesNetworkResponse(response,true)
            } catch (e: Throwable) {
                if (e !is CancellationException) {
                    liveDatamovementArray.value = movementArray
                    UtilsFunction.runOnUiThread {
                        context?.let { UtilsFunction.longToast(it, context?.getString(R.string.failed_conexion) ?: "Error")}
                    }
                }
            }
        }
    }

    /**
     * Posts the help entries, which may be a null body, to movementHelpArray; any failure shows a
     * toast instead.
     */
    fun getHelp() {
        scope.launch {
            try {
                val response = ApiServiceConexion.apiService?.getInfoHelp()
                if (response != null && response.isSuccessful) {
                    movementHelpArray.postValue(response.body())
                } else {
                    val error = ErrorUtils.validateError(
                        response,
                        context?.getString(R.string.failed_conexion) ?: "Error"
                    )
                    UtilsFunction.runOnUiThread {
                        context?.let { UtilsFunction.longToast(it, error) }
                    }
                }
            } catch (e: Throwable) {
                UtilsFunction.runOnUiThread {
                    context?.let { UtilsFunction.longToast(it, context?.getString(R.string.failed_conexion) ?: "Error")}
                }
            }
        }
    }

    /**
     * Without a selected id nothing is requested and balanceUpdate is not posted.
     */
    fun getBalance() {
        if (!selectedAgrupation?.id.isNullOrEmpty()) {
            scope.launch {
                try {
                    val response =
                        ApiServiceConexion.apiService?.getBalance(selectedAgrupation?.id!!)

                    if (response != null && response.isSuccessful) {
                        // The balance is written into whichever agrupation is selected when the
                        // answer arrives, and that same object is then posted.
                        selectedAgrupation?.balance = response.body()
                        balanceUpdate.postValue(selectedAgrupation)
                    } else {
                        val error = ErrorUtils.validateError(
                            response,
                            context?.getString(R.string.failed_conexion) ?: "Error"
                        )
                        UtilsFunction.runOnUiThread {
                            context?.let { UtilsFunction.longToast(it, error) }
                        }
                    }
                } catch (e: Throwable) {
                    UtilsFunction.runOnUiThread {
                        context?.let { UtilsFunction.longToast(it, context?.getString(R.string.failed_conexion) ?: "Error")}
                    }
                }
            }
        }
    }

    /**
     * Returns a new LiveData on each call. Null is posted on failure so observers can stop
     * waiting. With no idAgrupation the LiveData never gets a value.
     */
    fun getRechargePayments(): MutableLiveData<ArrayList<RechargePayment>> {
        val result = MutableLiveData<ArrayList<RechargePayment>>()
        if(!idAgrupation.isNullOrEmpty()){
            scope.launch {
                try {
                    val response =  ApiServiceConexion.apiService?.getRechagePayments(idAgrupation!!)

                    if (response != null && response.isSuccessful) {
                        result.postValue(response.body())
                    } else {
                        result.postValue(null)
                        val error = ErrorUtils.validateError(response,context?.getString(R.string.failed_conexion) ?: "Error")
                        UtilsFunction.runOnUiThread {
                            context?.let { UtilsFunction.longToast(it, error ) }
                        }
                    }
                } catch (e: Throwable) {
                    result.postValue(null)
                    UtilsFunction.runOnUiThread {
                        context?.let { UtilsFunction.longToast(it, context?.getString(R.string.failed_conexion) ?: "Error")}
                    }
                }
            }
        }
        return result
    }

    /**
     * Runs on Dispatchers.Default from procesNetworkResponse; a null body is skipped.
     */
    private fun saveInDataBase(movements: ArrayList<Movement>?) {
        if(movements != null) movementRepository.insertMovements(movements.toList())
    }

    fun processRechargeMethod(amount: Float) {
        // Only "tokenized" runs the two-step recharge here; any other type, including no selected
        // payment, goes to RechargePaymentUtil with the possibly null payment.
        when(selectedPayment.value?.type){
            "tokenized" ->{
                doRecharge((amount))
            }
            else ->{
                RechargePaymentUtil.launchRechargePayment(getApplication(),selectedPayment.value,amount)
            }
        }
    }

    /**
     * First asks for a payment URL for the selected method and amount. Only a non-empty URL is
     * then sent to the gateway. A missing method or URL throws on !!, and the catch turns this
     * into a toast.
     */
    private fun doRecharge(amount: Float) {
        scope.launch {
            try {
                val response = ApiServiceConexion.apiService?.getUrlPrepaidPayment(selectedPayment.value?.url!!, amount)
                if (response != null && response.isSuccessful &&
                    response.body()?.url?.isNotEmpty() == true) {
                    processResponse(ApiServiceConexion.apiService?.sendToGateway(response.body()?.url!!))
                } else {
                    val error = ErrorUtils.validateError(response,context?.getString(R.string.failed_conexion) ?: "Error")
                    UtilsFunction.runOnUiThread {
                        context?.let { UtilsFunction.longToast(it, error) }
                    }
                }
            } catch (e: Throwable) {
                UtilsFunction.runOnUiThread {
                    context?.let { UtilsFunction.longToast(it, context?.getString(R.string.failed_conexion) ?: "Error")}
                }
            }
        }
    }

    private fun processResponse(gat: Response<NativePayment>?) {
        // A null response, a null body or any code other than 0 posts false; for example, code 0
        // posts true and code 1 posts false.
        if (gat?.body()?.code!= 0 ) paymentOk.postValue(false)
        else {paymentOk.postValue(true)}
    }
}
