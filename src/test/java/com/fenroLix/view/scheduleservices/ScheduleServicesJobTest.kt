/*
 * Drives the scheduled-services screen end to end against the in-process backend that AppHost
 * starts, and checks one adapter without any backend. The job tests put services on the backend
 * and build ScheduleServicesActivity with Robolectric. They then wait through AppHost.idleUntil
 * until the view model's mediator and the RecyclerView agree, and only then touch any rows. Row
 * clicks lead on to dialogs, started activities or the activity's result, which the tests read
 * back through Robolectric shadows. Each backend is stopped in a finally block, so a failed
 * assertion doesn't leave it running for the next test.
 */
package com.fenroLix.view.scheduleservices

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backend.LatLng
import backend.Svc
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.services.ServiceMaps
import com.fenroLix.view.redsys.CardDataActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date
import android.widget.FrameLayout
import android.widget.ImageView
import com.fenroLix.view.adapter.ScheduleServiceAdapter
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class ScheduleServicesJobTest {

    @Test
    fun theListShowsRoutesAndStatesPaysCancelsWithThePenaltyWarningAndOpensTheServiceInProcess() {
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            val demo = backend.customers[0]
            // The offsets are milliseconds from now: -86,400,000 puts the first trip one day in
            // the past, and 600,000 and 1,200,000 put the others 10 and 20 minutes ahead.
            // Destructuring names them done, taken and later in that order, and each Svc is added
            // to the backend's list as it is built.
            val (done, taken, later) = listOf(-86_400_000L, 600_000L, 1_200_000L).mapIndexed { i, ahead ->
                Svc(backend.newId(), "trip$i", demo, backend.agrs[0], mapOf("nombre" to "Calle Mayor 1", "calle" to "Calle Mayor", "latitud" to "40.4168", "longitud" to "-3.7038"), LatLng(40.4168, -3.7038),
                    "Gran Via 2", LatLng(40.42, -3.70), 1, emptyList(), emptyList(), null, null, 0.0, null,
                    Date(System.currentTimeMillis() + ahead), null, "chat$i").also { backend.services += it }
            }
            // The past trip and the 10-minute one are advanced to different states so their rows
            // offer different buttons; the 20-minute one is left as created.
            backend.advance(done.id.toString(), 8)
            backend.advance(taken.id.toString(), 6)
            // setup() takes the activity through create, start and resume, so its first load
            // starts here.
            val activity = Robolectric.buildActivity(ScheduleServicesActivity::class.java).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.recyclerService)
            // A row may be off screen or not yet laid out; scrolling to it and draining the main
            // looper makes its view holder exist before it is read.
            fun row(i: Int): View {
                list.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
                return list.findViewHolderForAdapterPosition(i)!!.itemView
            }
            // ViewModelProvider(activity) returns the activity's own view model, so the test
            // watches exactly the list the screen renders.
            val shown = ViewModelProvider(activity).get(ScheduleServicesModelView::class.java).mediator
            // The adapter reports four rows for the three services, and routes arrive after the
            // list itself, so both the count and a non-empty route for every service are awaited.
            AppHost.idleUntil { list.adapter!!.itemCount == 4 && shown.value!!.all { it.route?.routes?.isNotEmpty() == true } }
            // Row 2 is the trip 20 minutes ahead; its origin shows the street part of the pickup
            // address.
            assertEquals("Calle Mayor", row(2).findViewById<TextView>(R.id.addresOriginSchedule).text.toString())
            assertEquals("Gran Vía", row(2).findViewById<TextView>(R.id.addresDestinationSchedule).text.toString()) // the street there
            // The state button of row 1 carries the statusName that the view model computed for
            // that service.
            assertEquals(shown.value!![1].statusName, row(1).findViewById<TextView>(R.id.btn_state).text.toString())

            // Row 0, the past trip, offers payment; the payments dialog fills its list
            // asynchronously, so the wait is for its single child.
            row(0).findViewById<View>(R.id.buttonPay).performClick()
            AppHost.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerPayments)?.childCount == 1 }
            val payments = ShadowDialog.getLatestDialog() as MaterialDialog
            (payments.findViewById(R.id.recyclerPayments) as RecyclerView).getChildAt(0).performClick()
            // Picking the only method and confirming leads to the card data screen.
            payments.getActionButton(DialogAction.POSITIVE).performClick()
            assertEquals(CardDataActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

            row(2).findViewById<View>(R.id.buttonDelete).performClick() // 20 minutes ahead: cancelling costs the fleet's penalty
            // The first dialog is the penalty warning; its text is the two string parts around the
            // amount, here 3.00 EUR from the fleet on the backend.
            val warning = ShadowDialog.getLatestDialog() as MaterialDialog
            assertEquals(activity.getString(R.string.taxi_comming_penalty_alert_part1) + " 3.00 EUR" + activity.getString(R.string.taxi_comming_penalty_alert_part2), warning.contentView!!.text.toString())
            // Confirming the warning opens a second confirmation dialog, and its positive button
            // sends the cancellation.
            warning.getActionButton(DialogAction.POSITIVE).performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            // Both the backend's service and the shown list must reach the same status 4 before
            // the row is checked; the backend then records the 3.0 penalty that the warning
            // announced.
            AppHost.idleUntil { later.status == 4 && shown.value!![2].rawStatus == 4 }
            assertEquals(3.0, later.penalty, 0.0)
            assertEquals(View.VISIBLE, row(2).findViewById<View>(R.id.serviceState).visibility)

            // Tapping the state of the taken trip finishes with RESULT_OK and an intent whose
            // ACTION and SERVICE extras tell the caller which service to open in process.
            row(1).findViewById<View>(R.id.btn_state).performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertEquals("serviceInProgress", shadowOf(activity).resultIntent.getStringExtra("ACTION"))
            assertEquals(taken.id.toString(), shadowOf(activity).resultIntent.getParcelableExtra<Service>("SERVICE")!!.id)
        } finally {
            backend.stop()
        }
    }


    @Test
    fun aRowReboundToAServiceWithoutLogoNorAmountsDropsTheEarlierLogoAndTotal() {
        // The adapter loads logos through Picasso, and Picasso's provider must be set up in
        // Robolectric before it is used.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        // A minimal service as JSON; %s takes extra fields for the first service and nothing for
        // the second.
        val json = """{"status_code":13,"date":"2026-12-17","time":"10:00:00","currency":"EUR"%s}"""
        val adapter = ScheduleServiceAdapter(app, arrayListOf(
            Gson().fromJson(json.format(""","agrupation":{"logo":"http://localhost:1/logo.png"},"numeric_amounts":{"numeric_total":12.5}"""), Service::class.java),
            Gson().fromJson(json.format(""), Service::class.java))) { _, _ -> }
        // One holder is bound first to the service with a logo and a total, then to the one
        // without, as a recycled row would be. The second bind must clear what the first set, so
        // the total ends empty and the image falls back to the car drawable.
        val holder = adapter.createViewHolder(FrameLayout(app), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        assertEquals("", holder.itemView.findViewById<TextView>(R.id.totalFare).text.toString())
        assertEquals(R.drawable.ic_directions_car_black_24dp, holder.itemView.findViewById<ImageView>(R.id.imgAgrupation).drawable?.let { shadowOf(it).createdFromResId })
    }

    @Test
    fun aRecreateKeepsOneListAndEachRefreshShowsOnlyTheNewList() {
        val backend = AppHost.startBackend()
        // an armed hold keeps the next route to the Retiro back until it is released
        val hold = AtomicBoolean(false)
        // Counted down by the test to let the held route request go on.
        val release = CountDownLatch(1)
        // Counted down on the HTTP thread once the held request has its response.
        val released = CountDownLatch(1)
        // Only the first request to the later service's destination after the hold is armed is
        // held, because getAndSet(false) disarms it; every other request passes straight through.
        ServiceMaps.http.addInterceptor { chain ->
            if (chain.request().url().queryParameter("destination") == "40.45,-3.69" && hold.getAndSet(false)) {
                release.await()
                chain.proceed(chain.request()).also { released.countDown() }
            } else chain.proceed(chain.request())
        }
        try {
            AppHost.logIn()
            val demo = backend.customers[0]
            // The two trips leave 10 minutes and 2 hours from now, each to its own destination.
            val (soon, later) = listOf(600_000L to LatLng(40.42, -3.70), 7_200_000L to LatLng(40.45, -3.69)).mapIndexed { i, (ahead, to) ->
                Svc(backend.newId(), "trip$i", demo, backend.agrs[0], mapOf("nombre" to "Calle Mayor 1"), LatLng(40.4168, -3.7038),
                    "Somewhere", to, 1, emptyList(), emptyList(), null, null, 0.0, null,
                    Date(System.currentTimeMillis() + ahead), null, "chat$i").also { backend.services += it }
            }
            val controller = Robolectric.buildActivity(ScheduleServicesActivity::class.java).setup()
            val shown = ViewModelProvider(controller.get()).get(ScheduleServicesModelView::class.java).mediator
            AppHost.idleUntil { shown.value?.size == 2 }
            // The view model outlives the recreate, so the same mediator is checked again, and the
            // new activity must hold exactly one ScheduleServicesFragment.
            controller.recreate()
            val activity = controller.get()
            AppHost.idleUntil { shown.value?.size == 2 }
            assertEquals(1, activity.supportFragmentManager.fragments.count { it is ScheduleServicesFragment })

            // a service 10 minutes ahead refreshes the list every 30 s
            fun refresh(done: () -> Boolean) {
                // 31 s of main-looper time passes the 30 s refresh period once.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
                AppHost.idleUntil(done = done)
            }
            hold.set(true)
            // The wait ends once the held request has reached the interceptor, which shows as hold
            // turning false.
            refresh { shown.value?.size == 2 && hold.get().not() }
            // The later service leaves the backend while its route is still held, so the next
            // refresh has one service and the held route belongs to the earlier two-service list.
            backend.services.remove(later)
            refresh { shown.value?.size == 1 }
            release.countDown() // the route of the list before comes last
            // Waits until the stale route is answered, then gives its callback 300 ms and a looper
            // drain; the list must still show only the remaining service.
            released.await()
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(soon.id.toString()), shown.value!!.map { it.id })

            backend.services.remove(soon)
            refresh { shown.value?.isEmpty() == true }
            // An empty refresh shows the emptyServices view.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyServices).visibility)

            backend.services += Svc(backend.newId(), "trip2", demo, backend.agrs[0], mapOf("nombre" to "Calle Mayor 1"), LatLng(40.4168, -3.7038),
                null, null, 1, emptyList(), emptyList(), null, null, 0.0, null, Date(System.currentTimeMillis() + 600_000), null, "chat2")
            refresh { shown.value?.size == 1 } // no destination, so no route to wait for
        } finally {
            // Counting down again frees a route call still held if the test fails before its
            // release, so no HTTP thread stays blocked on the latch.
            release.countDown()
            backend.stop()
        }
    }
}
