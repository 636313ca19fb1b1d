/*
 * Tests the support-ticket screens under Robolectric against a backend with a logged-in customer.
 * The long test walks the whole loop: a ticket written in ReportActivity and returned to
 * TicketsActivity as a result, then opened, answered in AnswerTicketActivity with a picked photo,
 * and that photo downloaded again and handed to a viewer. Child screens never run on their own;
 * each started intent is built with Robolectric, and its result is passed back to the parent
 * through receiveResult. Other tests cover a file that does not decode, paging with the status
 * filter, and a download that cannot be written.
 */
package com.fenroLix.view.report

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import backend.Ticket
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.utils.FileUtils
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TicketsJobTest {

    private val backend = AppHost.startBackend()
    init { AppHost.logIn() }

    @After
    fun stop() = backend.stop()

    @Test
    fun aNewTicketIsSentListedOpenedAndAnsweredWithAPhoto() {
        val activity = Robolectric.buildActivity(TicketsActivity::class.java).setup().get()
        // The new backend holds no tickets, so the empty view shows first.
        AppHost.idleUntil { activity.findViewById<View>(R.id.empty_tickets).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.btn_add_ticket).performClick()
        val intent = AppHost.nextStarted(activity)!!
        val report = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
        report.findViewById<EditText>(R.id.edtSubjectReport).setText("Lost umbrella")
        report.findViewById<EditText>(R.id.edtCommentReport).setText("Left it in the taxi")
        report.onOptionsItemSelected(RoboMenuItem(R.id.nav_send))
        AppHost.idleUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).visibility == View.VISIBLE }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The code the report screen finishes with after a sent ticket, which the list screen
        // receives next.
        assertEquals(100, shadowOf(report).resultCode)

        // The list screen then shows the new ticket as its first row.
        shadowOf(activity).receiveResult(intent, 100, shadowOf(report).resultIntent)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerTickets)
        AppHost.idleUntil { list.getChildAt(0)?.findViewById<View>(R.id.click_ticket) != null }
        list.getChildAt(0).findViewById<View>(R.id.click_ticket).performClick()
        // Clicking the row opens the detail in the same activity, titled with the ticket's
        // subject.
        AppHost.idleUntil { activity.findViewById<TextView>(R.id.text_title_tickets)?.text?.toString() == "Lost umbrella" }

        activity.findViewById<View>(R.id.btn_reply_ticket).performClick()
        val answerIntent = AppHost.nextStarted(activity)!!
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Registers Picasso's content provider by hand, since Robolectric does not create content
        // providers on its own.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val answer = Robolectric.buildActivity(AnswerTicketActivity::class.java, answerIntent).setup().get()
        answer.findViewById<View>(R.id.btnAdd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Bytes 0 to 63 rather than a real image; the download at the end is compared with what
        // the backend stored.
        val photo = File(answer.cacheDir, "receipt.jpeg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(answer).receiveResult(AppHost.nextStarted(answer)!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // One item in the attachment strip shows the pick was accepted.
        AppHost.idleUntil { answer.findViewById<LinearLayout>(R.id.linearItemsReport).childCount == 1 }
        answer.findViewById<EditText>(R.id.edtCommentReport).setText("Here is the receipt")
        answer.onOptionsItemSelected(RoboMenuItem(R.id.nav_send))
        AppHost.idleUntil { answer.isFinishing }
        // The backend holds exactly one answer, with exactly one attachment.
        assertEquals(1, backend.customers[0].tickets[0].answers.single().attachments.size)
        // Hands the answer screen's own result to the list screen, which then shows the response.
        shadowOf(activity).receiveResult(answerIntent, shadowOf(answer).resultCode, shadowOf(answer).resultIntent)
        AppHost.idleUntil { activity.findViewById<LinearLayout>(R.id.linear_response_tickets).childCount == 1 }

        // The answer's photo: downloaded from the backend, then opened with a viewer.
        (activity.findViewById<LinearLayout>(R.id.linear_response_tickets).getChildAt(0).findViewById<LinearLayout>(R.id.linear_evidences_tickets)).getChildAt(0).performClick()
        // The first click asks whether to download; confirming saves the file and starts the
        // viewer.
        AppHost.idleUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).contentView?.text?.toString() == activity.getString(R.string.message_download_file) }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        val (id, label) = backend.customers[0].tickets[0].answers.single().attachments.single()
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer's URI ends with the same fenroLix/ticket/<id>/<label> path under which the
        // file is saved in externalCacheDir.
        assertTrue(viewer.data.toString().endsWith("/fenroLix/ticket/$id/$label"))
        // The saved bytes have to equal the second part of the blob the backend stored under that
        // id.
        assertArrayEquals(backend.blobs[id]!!.second, File(activity.externalCacheDir, "fenroLix/ticket/$id/$label").readBytes())
    }

    @Test
    fun aPhotoThatDoesntDecodeIsKeptAndAPickedOneThatCantBeReadIsNotListed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val report = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as a device's decoder: no bitmap from it
        val note = File(report.cacheDir, "note.jpeg").apply { writeText("not an image") }
        // A file that does not decode has to stay untouched, as its unchanged text shows.
        FileUtils.compressImage(note) {}
        assertEquals("not an image", note.readText())

        report.findViewById<View>(R.id.btnAdd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // gone.jpeg is never written, so the picked URI cannot be read.
        shadowOf(report).receiveResult(AppHost.nextStarted(report)!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(report.cacheDir, "gone.jpeg"))))
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == report.getString(R.string.failed_get_image) }
        // The failed pick shows a toast and adds nothing to the strip.
        assertEquals(0, report.findViewById<LinearLayout>(R.id.linearItemsReport).childCount)
    }

    @Test
    fun theListPagesAsItScrollsAndIsFilteredByTheChosenStatus() {
        val demo = backend.customers[0]
        // Twelve tickets: one open, ten older and one closed, so a first page of ten leaves two
        // for the next page.
        demo.tickets += Ticket(backend.newId(), "Open one", "text", "other", null, backend.agrs[0].id, emptyList())
        repeat(10) { demo.tickets += Ticket(backend.newId(), "Older $it", "text", "other", null, backend.agrs[0].id, emptyList()) }
        demo.tickets += Ticket(backend.newId(), "Done one", "text", "other", null, backend.agrs[0].id, emptyList()).apply { status = "closed" }
        val activity = Robolectric.buildActivity(TicketsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerTickets)
        // mapNotNull skips rows that have no subject view, such as the loading row.
        fun subjects() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.subject_ticket)?.text?.toString() }
        AppHost.idleUntil { list.adapter!!.itemCount == 11 } // a page of 10 and the loading row
        list.smoothScrollToPosition(10)
        // Idling inside the condition lets the scroll and paging tasks run; 13 is all 12 tickets
        // plus one extra row.
        AppHost.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 13 } // the other 2
        // as the spinner's own layout reports it, once: Robolectric's setSelection(int) also calls the listener itself
        activity.findViewById<Spinner>(R.id.spinner_ticket).setSelection(4, false)
        // Position 4 is Closed, which leaves Done one alone.
        AppHost.idleUntil { subjects() == listOf("Done one") }
        // "All" and at once "Closed" again: the page for "All", answered late, stays out of the closed list
        val spinner = activity.findViewById<Spinner>(R.id.spinner_ticket)
        // Calling the listener directly fires both selections back to back, so the request for All
        // is still pending when Closed is chosen.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 0, 0)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 4, 4)
        AppHost.idleUntil { "Done one" in subjects() }
        // About 400 ms more of sleeping and looper time, so a late page for All would have arrived
        // by the check below.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        assertEquals(listOf("Done one"), subjects())
    }

    @Test
    fun aDownloadThatCannotBeSavedEndsInItsError() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "missing/receipt.jpeg")
        // The missing directory does not exist, so the file cannot be written; runBlocking
        // collects every value the flow sends.
        val saving = runBlocking { ReportViewModel().downloadToFileWithProgress(ResponseBody.create(null, "receipt"), file).toList() }
        // Only the last value counts: the flow has to end in Error, whatever progress came before
        // it.
        assertTrue(saving.last() is ReportViewModel.Download.Error)
    }
}
