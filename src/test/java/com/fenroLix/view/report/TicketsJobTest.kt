package com.fenroLix.view.report

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TicketsJobTest {

    @Test
    fun aNewTicketIsSentListedAndOpened() {
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            val activity = Robolectric.buildActivity(TicketsActivity::class.java).setup().get()
            AppHost.idleUntil { activity.findViewById<View>(R.id.empty_tickets).visibility == View.VISIBLE }
            activity.findViewById<View>(R.id.btn_add_ticket).performClick()
            val intent = AppHost.nextStarted(activity)!!
            val report = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
            report.findViewById<EditText>(R.id.edtSubjectReport).setText("Lost umbrella")
            report.findViewById<EditText>(R.id.edtCommentReport).setText("Left it in the taxi")
            report.onOptionsItemSelected(RoboMenuItem(R.id.nav_send))
            AppHost.idleUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).visibility == View.VISIBLE }
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            assertEquals(100, shadowOf(report).resultCode)

            shadowOf(activity).receiveResult(intent, 100, shadowOf(report).resultIntent)
            val list = activity.findViewById<RecyclerView>(R.id.recyclerTickets)
            AppHost.idleUntil { list.getChildAt(0)?.findViewById<View>(R.id.click_ticket) != null }
            list.getChildAt(0).findViewById<View>(R.id.click_ticket).performClick()
            AppHost.idleUntil { activity.findViewById<TextView>(R.id.text_title_tickets)?.text?.toString() == "Lost umbrella" }
        } finally {
            backend.stop()
        }
    }
}
