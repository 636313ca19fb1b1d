/*
 * Covers the wallet and its reload screen: balance and movements, paging, pull to refresh, the
 * movement cache, recharge methods and the help dialog, plus icon rebinding in two adapters. Each
 * test instance gets its own logged-in backend, stopped afterwards. open sets up the device side
 * before building WalletActivity: location permissions, a current fix and a local cache holding
 * only the given movements. It returns the activity with a function that reads the concepts of the
 * rows currently laid out. Several tests store the app configuration from a synchronous call
 * before opening a screen.
 */
package com.fenroLix.view.wallet

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Method
import backend.Movement as BackendMovement
import com.fenroLix.AppHost
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.daodatabase.FenrolixLocalDB
import com.fenroLix.datamodel.Movement
import com.fenroLix.freshViewModelFactory
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.DisclaimerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.concurrent.thread
import android.widget.FrameLayout
import android.widget.ImageView
import com.fenroLix.datamodel.MetaType
import com.fenroLix.view.adapter.HelpItemAdapter
import com.fenroLix.view.adapter.MovementAdapter

@RunWith(RobolectricTestRunner::class)
class WalletJobTest {

    private val backend = AppHost.startBackend()
    init { AppHost.logIn() }

    @After
    fun stop() = backend.stop()

    /** The wallet opened at the device's position with the movement cache emptied; its movements' concepts. */
    private fun open(cached: List<Movement> = emptyList()): Pair<WalletActivity, () -> List<String>> {
        val app = RuntimeEnvironment.getApplication()
        // Location permissions are granted and a GPS fix is simulated with the current time before
        // the screen asks for a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.4168; longitude = -3.7038; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The database is cleared and filled on a separate thread, joined before the activity is
        // built, so the screen starts from exactly the given cached rows.
        thread { FenrolixLocalDB.getInstance(app).run { clearAllTables(); walletMovementsrDao().insertMovements(cached) } }.join()
        val activity = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The function reads only children attached to the RecyclerView, not every adapter item.
        return activity to { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewConcept).text.toString() } }
    }

    @Test
    fun theBalanceAndMovementsShowARechargeIsPaidAndRefreshBringsItIn() {
        FenrolixApplication.configurationApp = ApiServiceConexion.apiService!!.configuration(UtilsFunction.getPermalink()).execute().body()
        val demo = backend.customers[0]
        // With this card stored, the reload spinner lists three methods.
        demo.methods += Method("card1", "redsys", "Visa 1234", true, 12, 2049)
        Thread.sleep(1000) // movements are dated to the second; the first page asks for those older than now
        val (wallet, concepts) = open()
        // Welcome credit is the only movement shown at first.
        AppHost.idleUntil { concepts() == listOf("Welcome credit") }
        val spinner = wallet.findViewById<Spinner>(R.id.spinnerBalance)
        assertEquals("Taxi Centro", spinner.selectedView.findViewById<TextView>(R.id.textAgrupationName).text.toString())
        // Before the recharge, the selected group shows a balance of 20, formatted for EUR.
        assertEquals(UtilsFunction.getStringFormattedNoCurrencySmbol("EUR", 20f), spinner.selectedView.findViewById<TextView>(R.id.textBalance).text.toString())

        // Another second passes so the recharge's movement is dated later than the first load.
        Thread.sleep(1000)
        wallet.findViewById<Button>(R.id.buttonReload).performClick()
        // The reload screen is built from the intent that the wallet's reload button started.
        val reload = Robolectric.buildActivity(ReloadActivity::class.java, AppHost.nextStarted(wallet)).setup().get()
        AppHost.idleUntil { reload.findViewById<Spinner>(R.id.spinnerReloadMethod).adapter.count == 3 }
        shadowOf(Looper.getMainLooper()).idle()
        backend.gatewayPaid = true
        // Progress 1000 is an amount of 10.0, the same amount the share test's page carries; with
        // the gateway set to pay, the balance goes from 20 to 30.
        reload.findViewById<SeekBar>(R.id.seekBarWallet).progress = 1000
        reload.findViewById<Button>(R.id.buttonReload).performClick()
        AppHost.idleUntil { reload.isFinishing }
        assertEquals("Recarga correcta", ShadowToast.getTextOfLatestToast())
        assertEquals(30.0, demo.balances["339"])

        // The pull gesture ends in a view animation, which Robolectric doesn't draw: the screen's own listener is called.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(wallet.findViewById(R.id.refreshView)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh puts the new Recharge above Welcome credit, newest first.
        AppHost.idleUntil { concepts() == listOf("Recharge", "Welcome credit") }
    }

    @Test
    fun aRefreshOfAWalletWithoutMovementsEnds() {
        // Every group's movements are emptied on the backend.
        backend.customers[0].movements.values.forEach { it.clear() }
        val (wallet, _) = open()
        val refreshView = wallet.findViewById<SwipeRefreshLayout>(R.id.refreshView)
        // The first load must finish before the refresh is started by hand.
        AppHost.idleUntil { !refreshView.isRefreshing }
        refreshView.isRefreshing = true // as the pull gesture leaves it
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(refreshView) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh indicator must stop even when the answer has no movements.
        AppHost.idleUntil(5_000) { !refreshView.isRefreshing }
    }

    @Test
    fun aShareReloadSharesTheWalletsPageAndAWebOneOpensItForTheAmount() {
        freshViewModelFactory() // RechargePaymentUtil starts from the view model's Application
        FenrolixApplication.configurationApp = ApiServiceConexion.apiService!!.configuration(UtilsFunction.getPermalink()).execute().body()
        val app = RuntimeEnvironment.getApplication()
        val reload = Robolectric.buildActivity(ReloadActivity::class.java, Intent(app, ReloadActivity::class.java).putExtra("ID_AGRUPACION", "339")).setup()
        val methods = reload.get().findViewById<Spinner>(R.id.spinnerReloadMethod)
        AppHost.idleUntil { methods.adapter.count == 3 }
        reload.get().findViewById<SeekBar>(R.id.seekBarWallet).progress = 1000
        // The page that both reload methods must lead to, with the amount 10.0 that progress 1000
        // gives.
        val page = "http://localhost:${backend.port}/account/recharge_page/339/${backend.customers[0].id}?amount=10.0"
        // Method 2 is a sharing one: the button turns to the share label, and the click starts a
        // chooser carrying the page as text.
        methods.setSelection(2)
        AppHost.idleUntil { reload.get().findViewById<Button>(R.id.buttonReload).text == app.getString(R.string.taxicoming_share) }
        reload.get().findViewById<Button>(R.id.buttonReload).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(page, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        reload.pause().resume() // back from the chooser
        // Method 1 opens the page in the app: the reload screen finishes, and DisclaimerActivity
        // loads the page with the stored token as the Authorization header.
        methods.setSelection(1)
        AppHost.idleUntil { reload.get().findViewById<Button>(R.id.buttonReload).text == app.getString(R.string.reload_continue_button) }
        reload.get().findViewById<Button>(R.id.buttonReload).performClick()
        assertTrue(reload.get().isFinishing)
        val web = Robolectric.buildActivity(DisclaimerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val view = shadowOf(web.findViewById<WebView>(R.id.webview_conditions))
        assertEquals(page, view.lastLoadedUrl)
        assertEquals(FenrolixApplication.prefs!!.token, view.lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    @Config(qualifiers = "h800dp") // a list a few rows high
    fun scrollingToTheEndBringsTheOlderMovementsEachOnce() {
        val movements = backend.customers[0].movements["339"]!!
        val now = System.currentTimeMillis()
        // 24 movements, Ride 1 one minute old through Ride 24 twenty-four minutes old, are added
        // to the group.
        repeat(24) { movements += BackendMovement(backend.newId(), java.util.Date(now - (it + 1) * 60_000L), 1.0, "Ride ${it + 1}", 2) }
        Thread.sleep(1000) // movements are dated to the second; the first page asks for those older than now
        val (wallet, _) = open()
        val list = wallet.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page is ten rows.
        AppHost.idleUntil { list.adapter!!.itemCount == 10 }
        list.smoothScrollToPosition(4) // halfway: nothing more is asked for yet
        // One second of looper time plus 500 ms of real time lets any request from that scroll
        // arrive; the count must still be 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, list.adapter!!.itemCount)
        list.smoothScrollToPosition(9)
        // Each poll advances the main looper by 100 ms, so the smooth scroll keeps moving while
        // the second page is awaited.
        AppHost.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount >= 20 }
        // The view model's list must equal the backend's first twenty movements in order, so the
        // second page neither repeats nor skips any.
        assertEquals(movements.take(20).map { it.concept }, wallet.modelView.movementArray.map { it.concept })
    }

    @Test
    fun aRecreatedReloadListsEachMethodOnce() {
        FenrolixApplication.configurationApp = ApiServiceConexion.apiService!!.configuration(UtilsFunction.getPermalink()).execute().body()
        val app = RuntimeEnvironment.getApplication()
        val reload = Robolectric.buildActivity(ReloadActivity::class.java, Intent(app, ReloadActivity::class.java).putExtra("ID_AGRUPACION", "339")).setup()
        AppHost.idleUntil { reload.get().findViewById<Spinner>(R.id.spinnerReloadMethod).adapter.count == 3 }
        reload.recreate() // a rotation: the view model and its list stay
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // After the recreate and a second for any reload, the spinner must still list three
        // methods.
        assertEquals(3, reload.get().findViewById<Spinner>(R.id.spinnerReloadMethod).adapter.count)
    }

    @Test
    fun cachedMovementsShowBeforeTheNetworkIsAsked() {
        // One cached movement is in the local database before the screen opens.
        val (_, concepts) = open(listOf(Movement("1", 1339, "2026-01-02 10:00:00", "1767348000", "7.00", "Cached", null)))
        AppHost.idleUntil { concepts().isNotEmpty() }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Half a second later, the laid-out rows are still just the cached one.
        assertEquals(listOf("Cached"), concepts())
    }

    @Test
    fun theHelpListsTheMovementTypes() {
        FenrolixApplication.configurationApp = ApiServiceConexion.apiService!!.configuration(UtilsFunction.getPermalink()).execute().body()
        val (wallet, _) = open()
        // Waits for the balance spinner to have a selection before opening help.
        AppHost.idleUntil { wallet.findViewById<Spinner>(R.id.spinnerBalance).selectedView != null }
        wallet.findViewById<android.view.View>(R.id.buttonHelp).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The help dialog fragment is found by its "dialog" tag; its list shows two movement
        // types, with Recharge first.
        val help = (wallet.supportFragmentManager.findFragmentByTag("dialog") as HelpMovementFragment).requireView().findViewById<RecyclerView>(R.id.list)
        AppHost.idleUntil { help.childCount == 2 }
        assertEquals("Recharge", help.getChildAt(0).findViewById<TextView>(R.id.textNameHelpMovement).text.toString())
    }


    @Test
    fun rowsReboundToATypeWithoutIconShowTheMoneyIconAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Two types, one with an icon URL and one without; the movement adapter wraps each type in
        // a Movement, and the help adapter takes them directly.
        val types = arrayListOf(MetaType("Recharge", "", "http://localhost:1/icon.png"), MetaType("Trip", "", null))
        val movements = MovementAdapter(ArrayList(types.map { Movement("1", 1339, null, "1767348000", "7.00", "", it) })) {}
        val row = movements.createViewHolder(FrameLayout(app), 0)
        val help = HelpItemAdapter(types)
        val helpRow = help.createViewHolder(FrameLayout(app), 0)
        (0..1).forEach { movements.bindViewHolder(row, it); help.bindViewHolder(helpRow, it) }
        // Both images end on the money drawable.
        assertEquals(listOf(R.drawable.ic_movement_money, R.drawable.ic_movement_money),
            listOf(row.itemView.findViewById<ImageView>(R.id.imgMovement), helpRow.itemView.findViewById<ImageView>(R.id.imageHelpMovement)).map { image -> image.drawable?.let { shadowOf(it).createdFromResId } })
    }
}
