/*
 * Drives the payment-methods screen and its list adapter under Robolectric against a backend,
 * checking what the list shows against the methods held by the backend's first customer. Each test
 * seeds that customer's methods and opens PaymentMethodsActivity with an origin address. It waits
 * for the RecyclerView to reach an expected child count, then acts through rows, dialogs, the add
 * sheet or an activity result. The list keeps one footer child after its rows, so every count on
 * it is rows plus one. The last test binds PaymentMethodsAdapter by hand, without the activity.
 */
package com.fenroLix.view.paymentMethods

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Method
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.Payment
import com.fenroLix.view.DisclaimerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import android.widget.FrameLayout
import android.widget.ImageView
import com.fenroLix.view.adapter.PaymentMethodsAdapter
import com.google.gson.Gson
import org.robolectric.RuntimeEnvironment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsJobTest {

    /**
     * Started when the test instance is built and stopped after each test by stop, and JUnit
     * builds one instance per test, so each test gets its own backend.
     */
    private val backend = AppHost.startBackend()
    /**
     * Runs after backend is set, because property initializers and init blocks run in declaration
     * order.
     */
    init { AppHost.logIn() }

    @After
    fun stop() = backend.stop()

    @Test
    fun theListMarksADefaultDeletesACardAndTakesTheCardScreensResult() {
        // The customer starts with Cash alone, so after these two lines the rows are Cash, Wallet
        // and Visa 1234, in that order: three rows plus the footer makes 4.
        val demo = backend.customers[0]
        demo.methods += Method("prepaid", "prepaid", "Wallet")
        demo.methods += Method("card1", "redsys", "Visa 1234", false, 12, 2030)
        val intent = Intent().putExtra("extra_origin", Address(latitude = "40.4168", longitude = "-3.7038"))
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerPaymentMethods)
        // Reads the row names and leaves out the last child, which is the footer.
        fun names() = (0 until list.childCount - 1).map { list.getChildAt(it).findViewById<TextView>(R.id.nameMethod).text.toString() }
        AppHost.idleUntil { list.childCount == 4 }
        // Edit mode has to be on before the rows' switches and delete buttons are used.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_edit_payments))

        // Row 1 is Wallet; the wait checks the default flag in the backend's copy, not in the
        // view.
        list.getChildAt(1).findViewById<android.view.View>(R.id.switchMethod).performClick()
        AppHost.idleUntil { demo.methods[1].default }
        // Row 2 is Visa 1234, and it is only deleted after the confirmation dialog's positive
        // button.
        list.getChildAt(2).findViewById<android.view.View>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        AppHost.idleUntil { list.childCount == 3 }
        // Four children minus the removed row and the footer leave Cash and Wallet.
        assertEquals(listOf("Cash", "Wallet"), names())

        activity.findViewById<Button>(R.id.btn_add_credit_card).performClick()
        // The disclaimer screen is never run; its answer is played back below with receiveResult.
        val disclaimer = AppHost.nextStarted(activity)!!
        assertEquals(DisclaimerActivity::class.java.name, disclaimer.component!!.className)
        val saved = Payment("card2", "redsys", "Visa 9876", null, true, false, null, true, true, false, null, null, null)
        // The result holds a one-element list under PAYMENT_RESULT, and the screen then lists only
        // that method: the count drops from three rows to one instead of growing to four.
        shadowOf(activity).receiveResult(disclaimer, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("PAYMENT_RESULT", arrayListOf(saved)))
        AppHost.idleUntil { list.childCount == 2 }
        assertEquals(listOf("Visa 9876"), names())
    }

    @Test
    fun aCancelledDeleteLeavesTheRowAsItWasAndDeletingTheLastMethodEmptiesTheList() {
        val demo = backend.customers[0]
        // Cleared so the card below is the only method and the default: one row plus the footer.
        demo.methods.clear()
        demo.methods += Method("card1", "redsys", "Visa 1234", true, 12, 2030)
        val intent = Intent().putExtra("extra_origin", Address(latitude = "40.4168", longitude = "-3.7038"))
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerPaymentMethods)
        fun delete() = list.getChildAt(0).findViewById<android.view.View>(R.id.deleteButton)
        AppHost.idleUntil { list.childCount == 2 }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_edit_payments))
        // Runs the main-looper tasks due within the next 100 ms of Robolectric's clock after
        // entering edit mode.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        delete().performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // After a cancelled delete the row's progress bar has to be hidden again.
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById<android.view.View>(R.id.progressBarPayment).visibility)
        delete().performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The backend is checked first and the list separately after, so a failure shows which
        // side did not update.
        AppHost.idleUntil { demo.methods.isEmpty() }
        AppHost.idleUntil { list.childCount == 1 } // the footer alone
    }

    @Test
    fun onlyAnotherMethodCanBeMadeDefaultAndCashOrWalletWarns() {
        val demo = backend.customers[0]
        demo.methods += Method("card1", "redsys", "Visa 1234", false, 12, 2030)
        val intent = Intent().putExtra("extra_origin", Address(latitude = "40.4168", longitude = "-3.7038"))
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerPaymentMethods)
        fun switch(i: Int) = list.getChildAt(i).findViewById<android.view.View>(R.id.switchMethod)
        AppHost.idleUntil { list.childCount == 3 }

        val before = ShadowDialog.getLatestDialog()
        // Clicking the switch of Cash, the current default, must change nothing; the card's switch
        // then makes the card default and disables its own switch.
        switch(0).performClick()
        switch(1).performClick()
        AppHost.idleUntil { demo.methods[1].default && !switch(1).isClickable }
        // The latest dialog is still the one from before, so neither click showed a warning.
        assertEquals(before, ShadowDialog.getLatestDialog())
        switch(0).performClick()
        // Making Cash the default again re-enables the card's switch and brings up the warning
        // checked next.
        AppHost.idleUntil { demo.methods[0].default && switch(1).isClickable }
        assertEquals(activity.getString(R.string.message_dialog_payment_cash), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
    }

    @Test
    fun aWalletPickedFromTheAddSheetIsAddedAndListed() {
        val intent = Intent().putExtra("extra_origin", Address(latitude = "40.4168", longitude = "-3.7038"))
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerPaymentMethods)
        AppHost.idleUntil { list.childCount == 2 }

        activity.findViewById<Button>(R.id.addNewButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("AddNewPaymentListDialogFragment") as AddNewPaymentListDialogFragment
        val offered = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerPayments)
        // The sheet offers three kinds, and the one labelled Wallet is picked wherever it sits.
        AppHost.idleUntil { offered.childCount == 3 }
        (0 until 3).map { offered.getChildAt(it).findViewById<TextView>(R.id.text) }.first { it.text == "Wallet" }.performClick()
        AppHost.idleUntil { list.childCount == 3 }
        // The pick is saved on the backend after Cash and appears as the second row.
        assertEquals(listOf("Cash", "Wallet"), backend.customers[0].methods.map { it.name })
        assertEquals("Wallet", list.getChildAt(1).findViewById<TextView>(R.id.nameMethod).text.toString())
    }


    @Test
    fun aRowReboundToAMethodWithoutImageShowsTheCardIconAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Payment as JSON; the image slot takes either a quoted URL or the literal null.
        val json = """{"id":"%s","class_name":"redsys","name":"%s","default":false,"can_be_deleted":true,"image":%s}"""
        val adapter = PaymentMethodsAdapter(arrayListOf(Gson().fromJson(json.format("card1", "Visa 1234", "\"http://localhost:1/visa.png\""), Payment::class.java),
            Gson().fromJson(json.format("cash", "Cash", "null"), Payment::class.java))) { _, _ -> }
        // One holder made by hand and bound to both rows in turn, as a recycled holder would be.
        val holder = adapter.createViewHolder(FrameLayout(app), PaymentMethodsAdapter.ITEM)
        adapter.bindViewHolder(holder, 0)
        // The second bind, with no image, has to replace whatever the first bind set, so the card
        // icon resource shows.
        adapter.bindViewHolder(holder, 1)
        assertEquals(R.drawable.ic_credit_card_black_24dp, holder.itemView.findViewById<ImageView>(R.id.imageTypeMethod).drawable?.let { shadowOf(it).createdFromResId })
    }
}
