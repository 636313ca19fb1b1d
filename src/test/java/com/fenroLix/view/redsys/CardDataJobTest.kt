/*
 * Checks the card payment screen under Robolectric in two setups. The first is the test backend,
 * with its gateway path switched for a while to one that answers 404. The second is a small local
 * HTTP server that takes its reply code from the request path. open launches the screen the way
 * PaymentUtil does and fills in the card form when it is expected to show; answer presses pay and
 * confirms the result dialog; pay chains the two. Each test owns its server and stops it in a
 * finally block.
 */
package com.fenroLix.view.redsys

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import backend.LatLng
import backend.Method
import backend.Svc
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.datamodel.NumericAmount
import com.fenroLix.datamodel.Payment
import com.fenroLix.services.ServiceRedsys
import com.sun.net.httpserver.HttpServer
import com.fenroLix.utils.PaymentUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CardDataJobTest {

    /**
     * One fixed amount, used by every payment in both tests.
     */
    private val amount = NumericAmount(12f, 12f, 0f, 0f, 0f, 0f, 12f, 0f, 12f)

    /** Opens the card screen as PaymentUtil does for the service's method [id], pays, and accepts the answer's dialog. */
    private fun pay(serviceId: Int, id: String, form: Boolean): Pair<CardDataActivity, String> {
        val activity = open(serviceId, id, form)
        return activity to answer(activity)
    }

    /** Opens the card screen as PaymentUtil does for the service's method [id], with the card typed in when the form shows. */
    private fun open(serviceId: Int, id: String, form: Boolean): CardDataActivity {
        val app = RuntimeEnvironment.getApplication()
        // Fetches the methods available for the service from the API and takes the one with the
        // given id; first throws if none matches.
        val payment = ApiServiceConexion.apiService!!.getPaymentsAvailable(serviceId.toString()).execute().body()!!.payments.first { it.id == id }
        PaymentUtil(app).launchPayment(payment, 0f, amount, "EUR")
        // The screen is built from the intent PaymentUtil started, so it gets the same extras as
        // the app's own launch.
        val activity = Robolectric.buildActivity(CardDataActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Fails when the form's visibility is not what the caller expects.
        assertEquals(form, activity.findViewById<View>(R.id.formCardLayout).visibility == View.VISIBLE)
        if (form) {
            activity.findViewById<EditText>(R.id.creditCardNumberEdit).setText("4548812049400004")
            activity.findViewById<EditText>(R.id.monthExpireEdit).setText("12")
            activity.findViewById<EditText>(R.id.yearExpireEdit).setText("49")
            activity.findViewById<EditText>(R.id.cvvEdit).setText("123")
        }
        return activity
    }

    private fun answer(activity: CardDataActivity): String {
        activity.findViewById<View>(R.id.buttonPayWithCreditCard).performClick()
        // The dialog counts as answered only once its positive button is visible.
        AppHost.idleUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).visibility == View.VISIBLE }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // The text is read after the click, so the dialog's content view still has to hold it.
        return dialog.contentView!!.text.toString()
    }

    @Test
    fun aStoredCardIsRefusedByTheGatewayAndATypedCardPaysOnceItAccepts() {
        // This class has no @After, so this test starts the backend itself and stops it in the
        // finally block.
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            val demo = backend.customers[0]
            demo.methods += Method("card1", "redsys", "Visa 1234", false, 12, 2049)
            val s = Svc(backend.newId(), "trip", demo, backend.agrs[0], mapOf("nombre" to "Calle Mayor 1"), LatLng(40.4168, -3.7038),
                "Gran Via 2", LatLng(40.42, -3.70), 1, emptyList(), emptyList(), null, null, 0.0, null, null, demo.methods[1], "chat")
            backend.services += s
            backend.advance(s.id.toString(), 8)

            val (refused, error) = pay(s.id, "card1", false)
            assertEquals(refused.getString(R.string.credit_card_error_payment), error)
            // A refused payment closes the screen once the dialog is confirmed.
            assertTrue(refused.isFinishing)

            ServiceRedsys.url = "http://localhost:${backend.port}/nowhere/" // a gateway answering 404: the card can be sent again
            val unanswered = open(s.id, "redsys", true)
            unanswered.findViewById<View>(R.id.buttonPayWithCreditCard).performClick()
            // The pay button has to be enabled again within ten seconds after the failed call.
            AppHost.idleUntil(10_000) { unanswered.findViewById<View>(R.id.buttonPayWithCreditCard).isEnabled }
            // Set back at once, because ServiceRedsys.url is shared by every payment that follows.
            ServiceRedsys.url = "http://localhost:${backend.port}/sis/services/"

            backend.gatewayPaid = true
            val (paid, ok) = pay(s.id, "redsys", true)
            assertEquals(paid.getString(R.string.credit_card_payment_ok), ok)
            assertTrue(paid.isFinishing && s.paid)
            // The typed card is stored as a new last method named after its last four digits:
            // 4548812049400004 gives Card **** 0004.
            assertEquals("Card **** 0004", demo.methods.last().name)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun theGatewaysAnswerCodesOkShowFormAlertAndCloseOnError() {
        // Port 0 lets the system choose a free port, which is read back through
        // gateway.address.port.
        val gateway = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        gateway.createContext("/") { ex ->
            val body = "{\"code\":${ex.requestURI.path.substringAfterLast('/')}}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        gateway.start()
        try {
            // Each triple holds the code, whether the form must be visible afterwards and whether
            // the screen must close. Code 0 closes, 1 shows the form and stays open, 6 stays open
            // without it, and 4 closes.
            for ((code, form, closes) in listOf(Triple(0, false, true), Triple(1, true, false), Triple(6, false, false), Triple(4, false, true))) {
                // The code is carried in the payment's URL, so each round gets its own answer from
                // the same server.
                val payment = Payment("card1", "redsys", "Visa", "http://localhost:${gateway.address.port}/gw/$code", true, false, null, true, true, false, null, null, null)
                val intent = Intent().putExtra("payment", payment as Parcelable).putExtra("total_amount", amount as Parcelable)
                val activity = Robolectric.buildActivity(CardDataActivity::class.java, intent).setup().get()
                val text = answer(activity)
                // Only code 0 expects the success text; every other code expects the payment
                // error.
                assertEquals(activity.getString(if (code == 0) R.string.credit_card_payment_ok else R.string.credit_card_error_payment), text)
                assertEquals(form, activity.findViewById<View>(R.id.formCardLayout).visibility == View.VISIBLE)
                assertEquals(closes, activity.isFinishing)
            }
        } finally {
            // Stopped with no delay, also when an assertion has failed.
            gateway.stop(0)
        }
    }
}
