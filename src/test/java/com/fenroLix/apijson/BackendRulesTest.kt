/*
 * Checks the rules the app's jobs rest on by calling the app's own repositories against the
 * replacement backend, which runs in this JVM with fresh state for each test. Setup points the
 * stored base URL, the Retrofit client, the maps directions URL and the card gateway URL at that
 * backend and clears any session token. Repositories answer through LiveData: await drives the
 * main looper until a Resource leaves LOADING. Tests that need a session log the demo customer in
 * first. Service states are moved on the backend side with advance, and the app then reads them
 * back.
 */
package com.fenroLix.apijson

import android.os.Looper
import androidx.lifecycle.LiveData
import backend.Backend
import com.fenroLix.AddressOrigin
import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.repository.AgrupationsRepository
import com.fenroLix.apijson.repository.ConfirmationRepository
import com.fenroLix.apijson.repository.LoginRepository
import com.fenroLix.apijson.repository.MapsRepository
import com.fenroLix.apijson.repository.RedsysRepository
import com.fenroLix.apijson.repository.RedsysWebServiceRepository
import com.fenroLix.apijson.repository.RememberPassRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.apijson.repository.SingUpRepository
import com.fenroLix.datamodel.AckChat
import com.fenroLix.datamodel.CreditCard
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.MessageChat
import com.fenroLix.datamodel.NewStatusService
import com.fenroLix.datamodel.PositionDestination
import com.fenroLix.datamodel.RedsysModel
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import com.fenroLix.services.ServiceMaps
import com.fenroLix.services.ServiceRedsys
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the jobs rest on, through the app's own repositories against the replacement backend
 * started in-process on a free port.
 */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    /**
     * A new backend for each test, so accounts, services and the gateway flag never carry over
     * from one test to the next.
     */
    private lateinit var backend: Backend

    @Before
    fun start() {
        // Port 0 lets the backend take a free port, which backend.port then reports.
        backend = Backend(0, 0).start()
        val base = "http://localhost:${backend.port}"
        // This base has no trailing slash, so the maps and gateway URLs below add their own; the
        // safe call stores nothing if the application's prefs is null.
        FenrolixApplication.prefs?.urlBase = base
        ApiServiceConexion.changeApiBaseUrl()
        // No session token from an earlier test, so login and sign-up run as they would on a fresh
        // install.
        ApiServiceConexion.setTokenInteceptorToHttp(null)
        ServiceMaps.url = "$base/maps/api/directions/"
        ServiceRedsys.url = "$base/sis/services/"
    }

    @After
    fun stop() = backend.stop()

    /**
     * Waits up to 10 seconds while the value is null or LOADING, idling the main looper each
     * round. After a timeout it returns whatever is there, even LOADING, and the !! fails if
     * nothing was posted at all.
     */
    private fun <T> await(data: LiveData<T>): T {
        val end = System.currentTimeMillis() + 10_000
        // Repositories post LOADING first; the answer follows on the main looper.
        while ((data.value as? Resource<*>)?.status.let { it == null || it == Resource.Status.LOADING } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return data.value!!
    }

    private fun login(phone: String = "600000000", password: String = "demo1234") =
        await(LoginRepository().login(AuthenticationRequest(phone, password, true)))

    /**
     * Installs the demo customer's token so that later calls carry it; if login fails, data is
     * null and the !! stops the test here.
     */
    private fun loggedIn() = ApiServiceConexion.setTokenInteceptorToHttp(login().data!!.auth_token)

    /** A request from Puerta del Sol, to the Bernabéu unless told otherwise. */
    private fun order(options: HashMap<String, Boolean>? = null, to: PositionDestination? = PositionDestination(40.4531, -3.6883)) =
        ServiceApplication().apply {
            // The origin's coordinates are strings, as AddressOrigin takes them; pass to = null
            // for a request with no destination.
            originDirection = AddressOrigin("Puerta del Sol", "1", null, "Madrid", "Madrid", "España", null, "40.4169", "-3.7035")
            destination = to
            this.options = options
            // Agrupation 339 is the one whose fare the fare test picks out, and the one
            // UtilsFunctionTest shows as the default.
            agrupationId = "339"
        }

    /**
     * Returns the created service itself; if creation fails, data is null and the !! throws.
     */
    private fun newService(request: ServiceApplication = order()) = await(ServiceRepository().setNewService(request)).data!!

    @Test
    fun loginErrorsCarryTheCodesTheLoginScreenBranchesOn() {
        val wrong = login(password = "wrong")
        assertEquals(401, wrong.error!!.code)
        assertEquals("Wrong phone, e-mail or password", wrong.error!!.message)
        // The same account with the 0034 prefix in front of the phone number still logs in.
        assertEquals(Resource.Status.SUCCESS, login("0034600000000").status)
        // An e-mail that matches no account gives 404 when a password reminder is asked for.
        assertEquals(404, await(RememberPassRepository().rememberPass("nobody@example.com", "04c9a123")).error!!.code)
    }

    @Test
    fun signUpNeedsTheActivationCodeBeforeLogin() {
        // The new account has phone "622222222" and password "secret1"; the login and confirmation
        // below use the same values.
        val data = RegistrationData(false, "ES", 1, "", "Ana", "622222222", "secret1", "secret1", "ana@example.com", "", "339")
        assertEquals("622222222", await(SingUpRepository().singUp(data)).data!!.phone)
        // 406 means the account exists but is not yet activated; 422 follows for a wrong code.
        assertEquals(406, login("622222222", "secret1").error!!.code)
        val confirmation = ConfirmationRepository()
        assertEquals(422, await(confirmation.confirmation(ConfirmationRequest("0000", "622222222", "04c9a123"))).error!!.code)
        // The backend hands the test the code it issued, standing in for the SMS the customer
        // would receive.
        val code = backend.activationCode("622222222")
        assertNotNull(await(confirmation.confirmation(ConfirmationRequest(code, "622222222", "04c9a123"))).data!!.auth_token)
        assertEquals(Resource.Status.SUCCESS, login("622222222", "secret1").status)
        // Sign-up validation errors come as a list, joined for the dialog.
        val bad = RegistrationData(false, "ES", 1, "", "", "1", "a", "b", "x", "", "339")
        // Each validation error is one list entry, joined with ", " into one message.
        assertTrue(await(SingUpRepository().singUp(bad)).error!!.message!!.contains("Name is required, Phone is not valid"))
    }

    @Test
    fun fareFollowsTheDistanceAndScheduledServicesPayTheSurcharge() {
        loggedIn()
        val repository = AgrupationsRepository()
        // Every fare starts at Puerta del Sol; [at] asks for a scheduled trip, and the fare of
        // agrupation 339 is picked out of the answer.
        fun fare(lat: String, lng: String, at: String? = null) =
            await(repository.agrupations("04c9a123", "40.4169", "-3.7035", lat, lng, false, null, at)).data!!.first { it.id == "339" }.fare!!
        val near = fare("40.4138", "-3.6921")
        val far = fare("40.4531", "-3.6883")
        // The farther destination costs more, and its first breakdown line is keyed "distance".
        assertTrue(far.amount!! > near.amount!!)
        assertEquals("distance", far.breakdown!![0].key)
        val scheduled = fare("40.4531", "-3.6883", "2099-01-01 10:00")
        // The same trip scheduled costs exactly 2.0 more; the 0.01 tolerance covers float
        // rounding.
        assertEquals(far.amount!! + 2.0f, scheduled.amount!!, 0.01f)
        assertEquals("scheduled", scheduled.info!![0].key)
        // An origin in Barcelona with no destination gives an empty list, not an error.
        val outside = await(repository.agrupations("04c9a123", "41.3874", "2.1686", null, null, false, null))
        assertTrue(outside.data!!.isEmpty()) // no fleet serves Barcelona
    }

    @Test
    fun serviceGoesFromSearchingToFinishedAndLeavesTheInProcessList() {
        loggedIn()
        val repository = ServiceRepository()
        val service = newService()
        // A new service starts at raw status 1, and the backend's advance then sets each later
        // status.
        assertEquals(1, service.rawStatus)
        backend.advance(service.id!!, 3)
        assertEquals(3, await(repository.getServiceStatus(service.id!!)).data!!.rawStatus)
        // The app confirms an accepted service; the taxi then comes.
        val confirmed = await(repository.confirmService(service.id!!)).data!!
        // Confirming moves the service from 3 to 6 and assigns a taxi, and the in-progress query
        // now returns that service.
        assertEquals(6, confirmed.rawStatus)
        assertNotNull(confirmed.taxi)
        assertEquals(6, await(repository.getServiceInProgress()).data!!.rawStatus)
        backend.advance(service.id!!, 10)
        backend.advance(service.id!!, 7)
        backend.advance(service.id!!, 8)
        // Status 8, reached after 10 and 7, reports the trip as paid and no longer payable.
        val finished = await(repository.getServiceStatus(service.id!!)).data!!
        assertTrue(finished.paid)
        assertTrue(!finished.canBePaid)
        // With no service in progress the call ends with code 204 as an error, not as empty data.
        assertEquals(204, await(repository.getServiceInProgress()).error!!.code)
        // Each position is a "lat,lng" string with exactly one comma.
        assertTrue(await(repository.getPositions(service.id!!)).data!!.positions.all { it.split(",").size == 2 })
    }

    @Test
    fun withoutAFreeTaxiWithTheAskedOptionsTheServiceEndsWithNoTaxi() {
        loggedIn()
        val service = newService(order(hashMapOf("wheelchair" to true, "baby_seat" to true)))
        backend.advance(service.id!!, 3)
        // No free taxi has both asked options, so advancing past searching leaves the service at
        // status 9.
        assertEquals(9, await(ServiceRepository().getServiceStatus(service.id!!)).data!!.rawStatus)
    }

    @Test
    fun cancellingCostsThePenaltyOnlyOnceATaxiHasTheService() {
        loggedIn()
        val repository = ServiceRepository()
        val searching = newService()
        // Cancelling while still searching costs "0.00"; at status 6, with a taxi, it costs
        // "3.00"; a second cancel of the same service gives 422.
        assertEquals("0.00", await(repository.cancelService(searching.id, "changed_plans")).data!!.cancellationPenalty.amount)
        val coming = newService()
        backend.advance(coming.id!!, 6)
        assertEquals("3.00", await(repository.cancelService(coming.id, "changed_plans")).data!!.cancellationPenalty.amount)
        assertEquals(422, await(repository.cancelService(coming.id, "changed_plans")).error!!.code)
    }

    @Test
    fun aCardIsSavedOnlyWhenTheGatewayAuthorisesIt() {
        loggedIn()
        val redsys = RedsysRepository()
        // A card save in three steps: the dummy payment request gives code 1 and a JSON data field
        // holding the XML and signature. These go with the card into a SOAP string sent to the
        // gateway URL, and the gateway's reply is processed into a final code.
        fun saveCard(): Int {
            val dummy = await(redsys.dummyRedsys("redsys")).data!!
            assertEquals(1, dummy.code)
            val model = Gson().fromJson(dummy.data, RedsysModel::class.java)
            val soap = CreditCard("4548812049400004", "3012", "123", model.xml, model.signature).getSoapString()
            val reply = await(RedsysWebServiceRepository().sendData(soap)).data!!
            return await(redsys.processResponseWS(reply)).data!!.code!!
        }
        // Code 4 while the backend's gateway declines; once gatewayPaid is set, the same card
        // gives 0.
        assertEquals(4, saveCard())
        backend.gatewayPaid = true
        assertEquals(0, saveCard())
    }

    @Test
    fun chatAcknowledgesMessagesAndForwardsStatusChanges() {
        loggedIn()
        val service = newService()
        // The observer runs on the main looper, so events only arrive while waitFor idles it.
        val events = mutableListOf<MessageChat>()
        val socket = ChatSocket()
        socket.chatLiveData.observeForever { events += it }
        socket.connectWebSocket(service.chat!!.url)
        // waitFor gives up silently after 10 seconds; the asserts that follow report what never
        // arrived.
        fun waitFor(check: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!check() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        // The chat history is the first event after connecting, so the socket is known to be open
        // before a message goes out.
        waitFor { events.any { it is HistoryChat } }
        socket.sendMessage("Hola", UUID.randomUUID())
        waitFor { events.any { it is AckChat } }
        backend.advance(service.id!!, 3)
        // A status change made on the backend is pushed to the open chat socket as a
        // NewStatusService event.
        waitFor { events.any { it is NewStatusService && it.status == 3 } }
        assertTrue(events.any { it is AckChat })
        assertTrue(events.any { it is NewStatusService && it.status == 3 })
        socket.close()
    }

    @Test
    fun routeIsAnEncodedPolylineBetweenTheGivenPoints() {
        // Origin and destination are "lat,lng" strings; the third argument is left empty.
        val route = await(MapsRepository().getRoute("40.4169,-3.7035", "40.4531,-3.6883", "")).data!!
        val points = PolyUtil.decode(route.routes[0].overviewPolyline.points)
        // The decoded polyline starts at the origin's latitude and ends at the destination's
        // longitude, within 1e-5, the encoding's precision.
        assertEquals(40.4169, points.first().latitude, 1e-5)
        assertEquals(-3.6883, points.last().longitude, 1e-5)
    }
}
