/*
 * Exercises the services-history screen: paging, the detail fragment, rating, reporting and
 * recreation, plus a row-binding check on ServiceHistoryAdapter. JUnit builds a new instance for
 * each test, so each test gets its own backend, logged in at construction and stopped after the
 * test. Most tests call open, which seeds twelve trips, builds the activity and stores it and its
 * controller in the lateinit fields. Those fields are only usable after that call.
 */
package com.fenroLix.view.servicesHistory

import android.os.Looper
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.LatLng
import backend.Svc
import com.fenroLix.AppHost
import com.fenroLix.R
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.datamodel.ExtraNumeric
import com.fenroLix.prefs
import com.fenroLix.view.rating.RatingDialog
import com.fenroLix.view.report.ReportActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import android.widget.FrameLayout
import android.widget.ImageView
import com.fenroLix.datamodel.Service
import com.fenroLix.view.adapter.ServiceHistoryAdapter
import com.google.gson.Gson
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServicesHistoryJobTest {

    private val backend = AppHost.startBackend()
    init { AppHost.logIn() }

    @After
    fun stop() = backend.stop()

    /** Twelve finished trips, and the history opened on them. */
    private fun open(): RecyclerView {
        val demo = backend.customers[0]
        // Each trip is created with no date and with the customer's first payment method, and is
        // advanced to status 8 before the screen opens.
        repeat(12) {
            val s = Svc(backend.newId(), "trip$it", demo, backend.agrs[0], mapOf("nombre" to "Calle Mayor 1"),
                LatLng(40.4168, -3.7038), "Gran Via 2", LatLng(40.42, -3.70), 1, emptyList(), emptyList(),
                null, null, 0.0, null, null, demo.methods[0], "chat$it")
            backend.services += s
            backend.advance(s.id.toString(), 8)
        }
        controller = Robolectric.buildActivity(ServicesHistoryActivity::class.java).setup()
        activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerService)
        // The first page holds at least ten rows; the rest of the twelve only arrive after
        // scrolling.
        AppHost.idleUntil { list.adapter!!.itemCount >= 10 }
        return list
    }

    private lateinit var activity: ServicesHistoryActivity
    private lateinit var controller: ActivityController<ServicesHistoryActivity>

    /**
     * Jumps to the last row, adds a 50 px downward smooth scroll, then gives the main looper two
     * seconds so the scroll and any page request it starts can run.
     */
    private fun scrollToEnd(list: RecyclerView) {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        list.smoothScrollBy(0, 50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun theListLoadsTheNextPageAtItsEndAndARowOpensItsDetail() {
        val list = open()
        scrollToEnd(list)
        AppHost.idleUntil { list.adapter!!.itemCount >= 12 }

        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        // Row 0 holds trip11, the last of the twelve created, so the newest trip comes first;
        // tapping its folded part opens the detail, which fills servicePermalink asynchronously.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.linearLayoutFolded).performClick()
        AppHost.idleUntil { activity.findViewById<TextView>(R.id.servicePermalink)?.text?.isNotEmpty() == true }
        assertEquals("trip11", activity.findViewById<TextView>(R.id.servicePermalink).text.toString())
    }

    @Test
    fun anEmptyPageEndsThePaging() {
        // A copy-on-write list, because the interceptor appends from HTTP threads while the test
        // thread reads.
        val offsets = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Records the offset of every /services request; the API service is then rebuilt so its
        // calls go through the client with this interceptor.
        ApiServiceConexion.http.addInterceptor { chain ->
            chain.request().url().takeIf { it.encodedPath() == "/services" }?.let { offsets += it.queryParameter("offset")!! }
            chain.proceed(chain.request())
        }
        ApiServiceConexion.apiService = ApiServiceConexion.create(prefs.token)
        val list = open()
        // With pages of ten over twelve trips, the offsets asked are 0, then 10, which brings two
        // rows, then 12, which brings none. The adapter reports 13 rows for the 12 trips at both
        // steps.
        for (asked in listOf(listOf("0", "10"), listOf("0", "10", "12"))) {
            scrollToEnd(list)
            AppHost.idleUntil { offsets == asked && list.adapter!!.itemCount == 13 }
        }
        // One more scroll after the empty page must ask nothing, so after 500 ms the offsets are
        // unchanged.
        scrollToEnd(list)
        Thread.sleep(500)
        assertEquals(listOf("0", "10", "12"), offsets)
    }

    @Test
    fun theDetailIsRatedOnceAndReportsItsService() {
        val list = open()
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.linearLayoutFolded).performClick()
        AppHost.idleUntil { activity.findViewById<TextView>(R.id.servicePermalink)?.text?.isNotEmpty() == true }
        val bar = activity.findViewById<RatingBar>(R.id.ratingBarServiceDetail)
        // Setting the rating sends it; the bar turning into an indicator shows it was accepted,
        // and the backend stores 4 stars on row 0's trip.
        bar.rating = 4f
        AppHost.idleUntil { bar.isIndicator }
        assertEquals(4, backend.services.last().stars)

        activity.findViewById<android.view.View>(R.id.buttonReport).performClick()
        // Report opens ReportActivity with that service's id as the serviceId extra.
        val report = AppHost.nextStarted(activity)!!
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        assertEquals(backend.services.last().id.toString(), report.getStringExtra("serviceId"))
    }


    @Test
    fun aRowReboundToAServiceWithoutLogoShowsTheCarAgain() {
        val app = RuntimeEnvironment.getApplication()
        val json = """{"status_code":8,"date":"2026-12-17","time":"10:00:00","currency":"EUR"%s}"""
        val adapter = ServiceHistoryAdapter(app, arrayListOf(
            Gson().fromJson(json.format(""","agrupation":{"logo":"http://localhost:1/logo.png"}"""), Service::class.java),
            Gson().fromJson(json.format(""), Service::class.java))) { _, _ -> }
        // The holder is bound to the service with a logo and then to one without, so the second
        // bind must put the car image back.
        val holder = adapter.createViewHolder(FrameLayout(app), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        assertEquals(R.drawable.ic_directions_car_black_24dp, holder.itemView.findViewById<ImageView>(R.id.imgAgrupationService).drawable?.let { shadowOf(it).createdFromResId })
    }

    @Test
    fun aRecreateKeepsOneListTheDetailListsEachExtraOnceAndTheRatingDialogSends() {
        open()
        controller.recreate()
        activity = controller.get()
        // After the recreate, only one history fragment is present.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is ServicesHistoryFragment })
        val list = activity.findViewById<RecyclerView>(R.id.recyclerService)
        AppHost.idleUntil { list.adapter!!.itemCount >= 10 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.linearLayoutFolded).performClick()
        AppHost.idleUntil { activity.findViewById<TextView>(R.id.servicePermalink)?.text?.isNotEmpty() == true }
        val detail = activity.supportFragmentManager.findFragmentByTag("DETAIL") as ServiceDetailFragment
        // A copy with exactly one extra; showing it twice must leave one row in lyEtras, not one
        // per call.
        val service = detail.service!!.let { it.copy(numericAmounts = it.numericAmounts!!.copy(extras = arrayListOf(ExtraNumeric("Pet", 2f)))) }
        repeat(2) { detail.initViewDetail(service) } // as a refresh shows it again
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.lyEtras).childCount)

        var rated = false
        // The rating dialog sends the chosen 3 stars, calls back and closes.
        RatingDialog(activity) { rated = true }.showRatingDialog(service)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        (dialog.findViewById(R.id.ratingBar) as RatingBar).rating = 3f
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        AppHost.idleUntil(5_000) { rated }
        assertEquals(3, backend.services.last().stars)
        assertFalse(dialog.isShowing)
    }
}
