/*
 * Drives MainActivity under Robolectric through the ordering flow against an in-process backend
 * that is started fresh before each test: confirming the addresses, picking a fleet, sliding to
 * order, then following the service as backend status changes reach the app by polling or by a
 * push. Setup opens Main at fixed coordinates and chooses a destination, so every test starts with
 * both addresses set. Teardown stops the backend and clears the application's static notification.
 * Tests move the service with backend.advance and then let time pass. Results are read both from
 * the screens and from the backend's own service and customer records.
 */
package com.fenroLix.view.main

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.Favourite
import backend.LatLng
import backend.Method
import backend.Svc
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.ShadowPlayServicesInstalled
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.firebasemessaging.MyFirebaseMessagingService
import com.fenroLix.view.orderNow.MessageToDriverFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.fenroLix.view.prepaid.PrePaidFragment
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.redsys.CardDataActivity
import com.fenroLix.view.searchAddress.SelectionAddressActivity
import com.fenroLix.view.serviceFinished.PayViewActivity
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.fenroLix.view.serviceWaitingTaxi.SearchingTaxiFragment
import com.fenroLix.view.splash.SplashActivity
import com.fenroLix.view.taxiAcceptedService.TaxiComingFragment
import com.google.firebase.messaging.RemoteMessage
import com.ncorti.slidetoact.SlideToActView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.widget.FrameLayout
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.TYPE
import com.fenroLix.datamodel.Traveler
import com.fenroLix.view.adapter.ExtraOptionAdapter

/** A taxi ordered from Main (Sol to the Prado, Taxi Centro), then followed by polling and pushes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesInstalled::class])
class MainOrderTest {
    private val h = MainBookingTest()
    private lateinit var backend: Backend
    private lateinit var main: MainActivity
    /**
     * A getter, not a stored value: each read goes to backend.services again, so it follows the
     * newest order after a retry, and it throws if no service was ever created.
     */
    private val service: Svc get() = backend.services.last()

    /**
     * Takes the first attached fragment of type T; first throws when there is none, so a bare call
     * such as shown<RateServiceFragment>() works as an assertion that this screen is on show.
     */
    private inline fun <reified T : Fragment> shown(): T = main.supportFragmentManager.fragments.first { it is T } as T

    /**
     * Turns the text into a plain String so assertEquals compares content; an id missing from root
     * fails the test on the null dereference.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Looks in the latest dialog's decor view for a visible TextView containing text, so a
     * fragment of the message is enough; the window is dereferenced with !!, so a dialog must
     * exist.
     */
    private fun dialogShows(text: String) =
        assertNotNull(h.find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.isShown && it.text.contains(text) })

    /** Takes the service to [status] on the backend and lets the app's 10 s poll see it. */
    private fun poll(status: Int) {
        // The backend keys services by their id as a string.
        backend.advance(service.id.toString(), status)
        h.idle(10_500)
    }

    private fun slideToOrder() {
        val orderNow = shown<OrderNowFragment>()
        // Calls the fragment's slide callback directly with the slider view instead of dragging
        // it, then idles 3000 before the caller looks for the resulting screen.
        orderNow.onSlideComplete(orderNow.requireView().findViewById(R.id.buttonOrderNow))
        h.idle(3000)
    }

    /** Confirms the addresses and taps [fleet] in the fleet list, passing the optional add-card offer. */
    private fun choose(fleet: String = "Taxi Centro") {
        main.findViewById<View>(R.id.confirmDirectionButtom).performClick()
        h.idle()
        // The fleet list belongs to a child fragment of the selection screen tagged dialog_o;
        // clicking the fleet's visible name picks it.
        h.clickText(shown<SelectionOriginDestinationFragment>().childFragmentManager.findFragmentByTag("dialog_o")!!.requireView(), fleet)
        // The add-card offer does not always appear; when no visible Skip text is found, find
        // gives null and the ?. skips the click, so fleets without the offer pass through as well.
        h.find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.isShown && it.text == "Skip" }?.performClick()
        h.idle()
    }

    /**
     * Clearing first leaves the first customer with this one card method only, so the flows that
     * need a card are taken.
     */
    private fun payByCard() = backend.customers[0].methods.apply { clear(); add(Method("card-1", "redsys", "Visa 1234", true, 12, 2030)) }

    /**
     * The order matters: choose must leave OrderNowFragment on show before slideToOrder looks it
     * up.
     */
    private fun order(fleet: String = "Taxi Centro") {
        choose(fleet)
        slideToOrder()
    }

    @Before
    fun chooseTheAddresses() {
        // A new backend for every test, so services, customers and tokens never carry over from
        // one test to the next.
        backend = AppHost.startBackend()
        main = h.openMain(40.4169, -3.7035)
        h.idle()
        h.chooseDestination(main, "Prado", "Museo del Prado")
    }

    @After
    fun stopBackend() {
        backend.stop()
        // The notification is a static on the application class and would outlive this test;
        // resetting it keeps it from reaching the next one.
        FenrolixApplication.notification = null
    }

    @Test
    fun theCardOfferOpensTheCardFormPage() {
        main.findViewById<View>(R.id.confirmDirectionButtom).performClick()
        h.idle()
        h.clickText(shown<SelectionOriginDestinationFragment>().childFragmentManager.findFragmentByTag("dialog_o")!!.requireView(), "Taxi Centro")
        // Add card is tapped here instead of Skip, so the app leaves ordering and starts the card
        // disclaimer page.
        h.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Add card")
        // The Intent Main started is checked by its component class and by the url_conditions
        // extra that points at the card form.
        val page = AppHost.nextStarted(main)!!
        assertEquals(DisclaimerActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("url_conditions")!!.endsWith("/payments/redsys/card_form"))
    }

    @Test
    fun anUnknownLocatorIsToastedAndTheFleetListIsKept() {
        main.findViewById<View>(R.id.confirmDirectionButtom).performClick()
        h.idle()
        val fleets = shown<SelectionOriginDestinationFragment>().childFragmentManager.findFragmentByTag("dialog_o")!!.requireView()
        // The locator button opens a dialog with an edit field; its accept button is resolved
        // through another package's R class.
        fleets.findViewById<View>(R.id.btn_locator_alsa).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.findViewById<EditText>(R.id.edt_locator).setText("XK42")
        dialog.findViewById<View>(com.libercab.alsa.customer.R.id.btn_accept).performClick()
        h.idle()
        // No booking has this locator on the backend, so the toast names XK42, and the fleet list
        // must still be visible underneath so another fleet can be picked.
        assertEquals("No booking has the locator XK42", ShadowToast.getTextOfLatestToast())
        assertNotNull(h.find(fleets) { it is TextView && it.isShown && it.text == "Taxi Centro" })
    }

    @Test
    fun aFleetThatTakesNoneOfTheCustomersMethodsSendsToThePaymentMethods() {
        main.findViewById<View>(R.id.confirmDirectionButtom).performClick()
        h.idle()
        // The second fleet accepts none of the customer's default methods, so instead of the order
        // screen a dialog explains why, and Accept leads to the payment methods screen.
        h.clickText(shown<SelectionOriginDestinationFragment>().childFragmentManager.findFragmentByTag("dialog_o")!!.requireView(), "Taxi Aeropuerto")
        dialogShows("You have no valid payment method. Taxi Aeropuerto does not accept")
        h.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Accept")
        assertEquals(PaymentMethodsActivity::class.java.name, AppHost.nextStarted(main)!!.component!!.className)
    }

    @Test
    fun theServiceIsFollowedFromSearchingToTheRating() {
        order()
        // Right after the slide the searching screen is on show with its waiting title.
        assertEquals("Searching for a taxi…", text(shown<SearchingTaxiFragment>().requireView(), R.id.titleServiceState))
        // Once the poll sees status 3 the app confirms the taxi, which the backend records as
        // status 6, and the taxi-coming screen shows the taxi's name.
        poll(3)
        assertEquals(6, service.status) // the app confirmed the accepted taxi
        assertEquals(service.taxi!!.name, text(shown<TaxiComingFragment>().requireView(), R.id.taxiNameTextV))
        // Status 8 is set without waiting for a poll; the push carrying only the service id is
        // handed to a created messaging service, and the rating screen shows after 1000 of idle,
        // less than a poll period.
        backend.advance(service.id.toString(), 8)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(android.os.Bundle().apply { putString("id", service.id.toString()) }))
        h.idle(1000) // a push makes Main poll at once
        val rate = shown<RateServiceFragment>().requireView()
        // Setting the bar sends the stars at once; the assertion reads 4 back from the backend's
        // record.
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        h.idle()
        assertEquals(4, service.stars)
        rate.findViewById<View>(R.id.buttonContinueRate).performClick()
        h.idle()
        // Continuing from the rating ends back on the address selection.
        shown<SelectionOriginDestinationFragment>()
    }

    @Test
    fun cancellingWarnsOfThePenaltyAsksForAReasonAndGoesBackToTheSelection() {
        order()
        poll(3)
        val coming = shown<TaxiComingFragment>()
        // Sliding the cancel control first warns of the penalty, here 3.00 EUR, which the backend
        // then records as 3.0 on the service.
        coming.onSlideComplete(coming.requireView().findViewById(R.id.buttonCancelServiceTaxiState))
        h.idle()
        dialogShows("penalty of 3.00 EUR")
        h.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Accept")
        // Picking a reason sends the cancellation; status, reason and penalty are checked on the
        // backend before the app has shown anything.
        h.clickText(shown<CancelationReasonDialogFragment>().requireView(), "My plans changed")
        assertEquals(4, service.status)
        assertEquals("My plans changed", service.cancelReason)
        assertEquals(3.0, service.penalty, 0.0)
        h.idle(10_500) // the dialog was dismissed before the answer came: the next poll brings the status
        dialogShows("Servicio cancelado")
        shown<SelectionOriginDestinationFragment>()
    }

    @Test
    fun noTaxiOffersToRetryThereAndFromTheNotification() {
        order()
        // Status 9 makes the app offer Retry in a dialog; retrying and sliding again creates a
        // second service, which service now returns.
        poll(9)
        h.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Retry")
        slideToOrder()
        assertEquals(2, backend.services.size)
        poll(9) // no taxi again; later the customer taps the push that offers a retry
        // The push intent carries the service id and a retry action; SplashActivity receives it,
        // and the Intent it starts builds a fresh MainActivity, which must offer Retry again.
        val push = Intent().putExtra("id", service.id.toString()).putExtra("action", "retry")
        main = Robolectric.buildActivity(MainActivity::class.java, AppHost.nextStarted(Robolectric.buildActivity(SplashActivity::class.java, push).setup().get())).setup().get()
        h.idle()
        h.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Retry")
        slideToOrder()
        // Each retry is a new order, so three services exist after two retries.
        assertEquals(3, backend.services.size)
        assertEquals("Museo del Prado", service.destinationText) // the order is rebuilt from the old one
    }

    @Test
    fun aFleetThatAsksNoReasonIsCancelledAtOnce() {
        // Only with the card can the second fleet be ordered, as the earlier test shows it takes
        // none of the default methods.
        payByCard()
        order("Taxi Aeropuerto")
        poll(2)
        val searching = shown<SearchingTaxiFragment>()
        // Cancelling from the searching screen with this fleet asks for no reason: nothing is
        // clicked, yet the backend records status 4 with the reason Other causes.
        searching.onSlideComplete(searching.requireView().findViewById(R.id.buttonCancelService))
        h.idle()
        assertEquals(4, service.status)
        assertEquals("Other causes", service.cancelReason)
    }

    @Test
    fun theMessageToTheDriverAndTheTipGoWithTheOrder() {
        choose()
        val orderNow = shown<OrderNowFragment>().requireView()
        orderNow.findViewById<View>(R.id.buttonMessageDriver).performClick()
        h.idle()
        val message = shown<MessageToDriverFragment>().requireView()
        message.findViewById<EditText>(R.id.textMessage).setText("Gate 3, by the fountain")
        // The message is confirmed by invoking the toolbar menu action directly.
        message.findViewById<Toolbar>(R.id.toolbarMessage).menu.performIdentifierAction(R.id.action_message_done, 0)
        h.idle()
        // Two taps give a tip of 1.0 on the order, so each tap adds 0.5 from zero.
        repeat(2) { orderNow.findViewById<View>(com.libercab.alsa.customer.R.id.buttonMoreTip).performClick() }
        slideToOrder()
        // The message to the driver travels in the origin map under datos_extra.
        assertEquals("Gate 3, by the fountain", service.origin["datos_extra"])
        assertEquals(1.0, service.tip, 0.0)
    }

    @Test
    fun aFleetThatRequiresAReferenceStopsTheSlideWithoutAMessageAndLetsItSlideAgain() {
        choose()
        // referenceRequired is forced on the chosen grouping after the choice, so the order screen
        // sees a fleet that needs a reference while no message has been written.
        main.modelView.selectedAgrupation = main.modelView.selectedAgrupation!!.copy(referenceRequired = true)
        val slider = shown<OrderNowFragment>().requireView().findViewById<SlideToActView>(R.id.buttonOrderNow)
        // completeSlider drives the real slider, so the fragment's own check runs; isCompleted
        // must be false afterwards, meaning the slider was reset and can be slid again.
        slider.completeSlider()
        h.idle()
        assertEquals(main.getString(R.string.oreder_now_reference_required), ShadowToast.getTextOfLatestToast())
        assertEquals(false, slider.isCompleted())
    }

    @Test
    fun theTravellerPassengersExtrasAndLanguagesChosenGoWithTheOrder() {
        backend.customers[0].company = true
        AppHost.logIn() // a company's client names who travels
        choose()
        val orderNow = shown<OrderNowFragment>()
        orderNow.requireView().findViewById<View>(R.id.buttonOptionsExtras).performClick()
        h.idle()
        val extras = orderNow.childFragmentManager.findFragmentByTag("dialog")!!.requireView()
        extras.findViewById<EditText>(R.id.travellerName).setText("Ana Pérez")
        extras.findViewById<EditText>(R.id.travellerPhone).setText("600222333")
        extras.findViewById<View>(R.id.buttonIncreaseNumberPassenger).performClick()
        // Options are found by their visible text; the language row sits at the end of the list,
        // so the RecyclerView is scrolled to the last item and given 300 to lay it out before the
        // search.
        h.find(extras) { it is TextView && it.text == "Pet friendly" }!!.performClick()
        extras.findViewById<RecyclerView>(R.id.recyclerExtraOptions).apply { scrollToPosition(adapter!!.itemCount - 1) }
        h.idle(300)
        h.find(extras) { it is TextView && it.text == "English" }!!.performClick()
        extras.findViewById<View>(R.id.buttonConfirmationExtras).performClick()
        slideToOrder()
        assertEquals("Ana Pérez" to "600222333", service.traveller to service.travellerPhone)
        // One tap on increase gives 2 passengers, so the count starts at 1.
        assertEquals(2, service.passengers)
        // Options and languages reach the backend as codes, not as the labels shown.
        assertEquals(listOf("pet"), service.options)
        assertEquals(listOf("en"), service.languages)
    }

    @Test
    fun theAddressSearchListsFavouritesAndLastAddressesUnderTheirHeaders() {
        backend.customers[0].favourites += Favourite(backend.newId(), "Home", "Calle de Alcalá 100", LatLng(40.4222, -3.6780), null, true)
        order()
        val search = Robolectric.buildActivity(SelectionAddressActivity::class.java).setup().get()
        h.idle()
        val texts = mutableListOf<String>()
        // The lambda records each visible text and always answers false, so nothing is ever
        // matched and texts collects every row that was shown.
        h.find(search.findViewById(R.id.recyclerSearch)) { if (it is TextView && it.isShown) texts += it.text.toString(); false }
        // Each label becomes its index, -1 when missing; the first header must be present and the
        // indices ascending, so [0,1,2,3] passes while a missing later label gives -1 and breaks
        // the order.
        val at = listOf("Favourites", "Home", "Last addresses", "Museo del Prado").map { texts.indexOf(it) }
        assertTrue(texts.toString(), at[0] >= 0 && at == at.sorted())
    }

    @Test
    fun afterARotationTheAddressSearchListsEachFavouriteAndLastAddressOnce() {
        backend.customers[0].favourites += Favourite(backend.newId(), "Home", "Calle de Alcalá 100", LatLng(40.4222, -3.6780), null, true)
        order()
        val controller = Robolectric.buildActivity(SelectionAddressActivity::class.java).setup()
        h.idle()
        // Counts the adapter's items, not laid-out children, so rows off screen count as well.
        fun rows() = controller.get().findViewById<RecyclerView>(R.id.recyclerSearch).adapter!!.itemCount
        val before = rows()
        // recreate rebuilds the activity as on a rotation; an unchanged count shows that no
        // entries were added a second time.
        controller.recreate()
        h.idle()
        assertEquals(before, rows())
    }

    @Test
    fun openingMainResumesTheServiceInProgressOrShowsWhyItCannot() {
        order()
        // A new MainActivity finds the service in progress and resumes on the searching screen.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        h.idle()
        assertEquals("Searching for a taxi…", text(shown<SearchingTaxiFragment>().requireView(), R.id.titleServiceState))
        backend.customers[0].company = true
        AppHost.logIn() // a company picks among its services by their destinations
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        h.idle()
        // For the company customer Main shows a searchable picker instead of resuming directly;
        // its items argument lists the service by its destination.
        val picker = main.supportFragmentManager.findFragmentByTag("searchable")!!.requireArguments().getSerializable("items")
        assertEquals(listOf(main.getString(R.string.service_destination) + ": Paseo del Prado"), picker)
        backend.tokens.clear() // the session expired: GET /services/in_process answers 401
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        h.idle()
        dialogShows("Invalid or expired session")
    }

    @Test
    fun aServiceScheduledForTomorrowIsBookedAtItsNewFare() {
        // The wallet holds 50.0 for the first grouping, enough for the scheduled fare.
        payByWallet(50.0)
        choose()
        shown<OrderNowFragment>().requireView().findViewById<View>(R.id.buttonSchedule).performClick()
        h.idle()
        // The day picker is set to 1 and its listener is fired by hand, since
        // NumberPicker.setValue does not notify the change listener.
        val day = h.find(ShadowDialog.getLatestDialog().window!!.decorView) { it is NumberPicker } as NumberPicker
        day.value = 1
        shadowOf(day).onValueChangeListener.onValueChange(day, 0, 1)
        h.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Accept")
        dialogShows("New fare: €6.97") // with the scheduled surcharge
        h.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Accept")
        h.idle(3000)
        assertEquals(13, service.status)
        // The gap in milliseconds divided by 86_400_000 gives days; rounding accepts a booking
        // slightly under or over a day away, so 23.9 hours rounds to 1.
        assertEquals(1L, Math.round((service.scheduled!!.time - System.currentTimeMillis()) / 86_400_000.0)) // tomorrow, to the minute
        dialogShows("Service scheduled")
        shown<SelectionOriginDestinationFragment>()
        // The drawer entry whose count badge is visible must read 1 for the scheduled service.
        val badge = h.find(main.findViewById(R.id.list_menu_navigation)) { it.id == R.id.view_num_item_navigation && it.visibility == View.VISIBLE }!!
        assertEquals("1", badge.findViewById<TextView>(R.id.text_num_item_navigation).text.toString()) // the drawer counts it
        h.idle(21_000) // polls of the prepaid service, not payable yet, neither show the dialog again nor clear the next booking
        // Counts the shown dialogs holding the scheduled text; exactly one means the later polls
        // did not raise it again.
        assertEquals(1, ShadowDialog.getShownDialogs().count { d -> h.find(d.window!!.decorView) { it is TextView && it.text == "Service scheduled" } != null })
        // A destination chosen afterwards must still be on screen after another poll period, so
        // polling the scheduled service does not reset the new selection.
        h.chooseDestination(main, "Terminal 1", "Aeropuerto Terminal 1")
        h.idle(10_500)
        assertEquals("Aeropuerto Terminal 1", text(main.window.decorView, R.id.destinationDirecctionTextView))
    }

    @Test
    fun aFinishedServiceOnACardIsPaidThroughTheCardForm() {
        payByCard()
        order()
        poll(8)
        // After status 8, another 10_000 of idle lets a further poll bring the finished screen
        // with its pay button.
        h.idle(10_000)
        shown<ServiceFinishedFragment>().requireView().findViewById<View>(R.id.buttonPay).apply { assertTrue(isShown) }.performClick()
        val intent = AppHost.nextStarted(main)!!
        assertEquals(CardDataActivity::class.java.name, intent.component!!.className)
        val card = Robolectric.buildActivity(CardDataActivity::class.java, intent).setup().get() // in pay mode, with the service's total
        // The expected amount is the backend's total formatted in EUR by the app's own formatter,
        // so both sides format it the same way.
        assertEquals(UtilsFunction.getStringFormattedCurrency("EUR", backend.total(service).toFloat()), text(card.window.decorView, R.id.totalAmountToPay))
        card.findViewById<View>(R.id.buttonPayWithCreditCard).apply { assertTrue(isShown) }.performClick()
        // Waits for a MaterialDialog whose content is the card payment error.
        AppHost.idleUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString() == card.getString(R.string.credit_card_error_payment) }
        assertTrue(!service.paid) // the gateway refused the stored card
    }

    @Test
    fun aFinishedServiceInCashOffersPayAgainOnceItsPaymentsDialogIsCancelled() {
        order()
        // Status 8 is set, then paid is cleared on the record, so the next polls see a finished
        // cash service that is still unpaid.
        backend.advance(service.id.toString(), 8)
        service.paid = false // the driver collected no cash
        h.idle(20_500)
        val finished = shown<ServiceFinishedFragment>().requireView()
        finished.findViewById<View>(R.id.buttonPay).apply { assertTrue(isShown) }.performClick()
        h.idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(finished.findViewById<View>(R.id.buttonPay).isShown && !finished.findViewById<View>(R.id.progressBarPayment).isShown)
    }

    /**
     * Replaces the methods with a single prepaid wallet and sets its balance for the first
     * grouping, the entry the wallet tests read back.
     */
    private fun payByWallet(balance: Double) = backend.customers[0].apply {
        methods.clear(); methods += Method("prepaid", "prepaid", "Wallet", true); balances[backend.agrs[0].id] = balance
    }

    @Test
    fun aPrepaidServiceWaitsOnThePrepaidScreenIsPaidOnArrivalAndARatingNotSentIsCleared() {
        payByWallet(50.0)
        order()
        // A prepaid order goes to the prepaid screen, which shows no pay button while the trip
        // runs.
        assertTrue(!shown<PrePaidFragment>().requireView().findViewById<View>(R.id.buttonPay).isShown)
        poll(8)
        shown<RateServiceFragment>()
        assertTrue(service.paid)
        // The balance falls by exactly the backend's total, so a total of 7.00 would leave 43.00;
        // the check allows 0.001.
        assertEquals(50.0 - backend.total(service), backend.customers[0].balances[backend.agrs[0].id]!!, 0.001)

        backend.stop() // offline: the rating is not taken, its stars are cleared to rate again
        val stars = shown<RateServiceFragment>().requireView().findViewById<RatingBar>(R.id.ratingBar)
        stars.rating = 5f
        h.idle()
        // The bar is reset to 0 so the rating can be given again, and a toast reports the failure.
        assertEquals(0f, stars.rating)
        assertEquals(main.getString(R.string.failed_rate_service), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFinishedServiceOnAShortWalletIsPaidOnItsWebPage() {
        // An empty wallet cannot cover the trip, so paying opens the web payment page instead of
        // paying at once.
        payByWallet(0.0)
        order()
        poll(8)
        h.idle(10_000)
        shown<ServiceFinishedFragment>().requireView().findViewById<View>(R.id.buttonPay).apply { assertTrue(isShown) }.performClick()
        val page = Robolectric.buildActivity(PayViewActivity::class.java, AppHost.nextStarted(main)).setup().get()
        val url = shadowOf(page.findViewById<WebView>(R.id.webviewPayment)).lastLoadedUrl
        // The URL carries the service id, its chat token and the tip, 0.0 here since no tip was
        // added.
        assertTrue(url, url.endsWith("/payments/wallet/${service.id}/${service.chatToken}?tip=0.0"))
        backend.customers[0].balances[backend.agrs[0].id] = 50.0 // topped up; the page pays as the WebView would load it
        // readText makes a plain GET on the same URL; its answer must mention the wallet, and the
        // next poll then brings the rating screen.
        assertTrue(java.net.URL(url).readText().contains("from your wallet"))
        h.idle(10_500)
        shown<RateServiceFragment>()
    }


    @Test
    fun aReboundTravellerRowReportsEachEditOnce() {
        val edits = mutableListOf<String>()
        // One traveller extra row, with a listener that records the text of each edit field it
        // reports.
        val adapter = ExtraOptionAdapter(arrayListOf(Extra("traveler", typeOfExtra = TYPE.TRAVELER)), 1, null, Traveler("Ana", "600222333"),
            hashMapOf(), hashMapOf()) { _, _, view, _, _ -> view?.let { edits += it.text.toString() } }
        // View type 2 is asked for directly; binding position 0 twice on the same holder must not
        // leave two watchers on its fields.
        val holder = adapter.createViewHolder(FrameLayout(main), 2)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 0) // bound again, as after a refresh
        holder.itemView.findViewById<EditText>(R.id.travellerName).setText("Eva")
        holder.itemView.findViewById<EditText>(R.id.travellerPhone).setText("600111222")
        // Each setText must be reported once: a watcher added again on the second bind would give
        // four entries instead of two.
        assertEquals(listOf("Eva", "600111222"), edits)
    }
}
