/*
 * An Android screen that shows wallet balances for each grouping and a paged list of movements,
 * backed by WalletViewModel. onCreate checks the location permissions, then sets up the toolbar,
 * the balance spinner and the movement list. The spinner's observer fills the view model's
 * grouping list, and picking a grouping stores it as the selected one. Movement rows live in the
 * view model's movementArray, which the adapter reads directly, so the LiveData observer only has
 * to notify the adapter. Scrolling near the end asks for older movements, pull-to-refresh asks for
 * newer ones, and onResume asks for balances.
 */
package com.fenroLix.view.wallet

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.AgrupationSpinnerAdapter
import com.fenroLix.view.adapter.MovementAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.android.synthetic.main.activity_wallet.*

class WalletActivity : AppCompatActivity() {

    internal lateinit var modelView: WalletViewModel
    internal var adapterSpinner: AgrupationSpinnerAdapter? = null
    internal var progressDialog: MaterialDialog? = null
    // Set when older or newer movements are requested and cleared by the movement observer; while
    // it is true the scroll listener asks for nothing more.
    private var isLoading: Boolean = false
    private var lastItemVisible: Int = 0
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    // Both location permissions go to PermissionUtil.hasPermissions; without a positive result the
    // screen closes at once.
    private val LOCATION_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        modelView = ViewModelProvider(this).get(WalletViewModel::class.java)
        if (PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
            initLocationClient()
        } else {
            Toast.makeText(
                baseContext,
                baseContext.getString(R.string.permissions_location_not_granted),
                Toast.LENGTH_SHORT
            ).show()
            // finish only schedules the close, so onCreate carries on and the setup below still
            // runs.
            finish()
        }
        //Init toolbar
        initToolbar()
        //Init spinner balance
        iniSpinnerBalance()
        //Init table movement
        initMovementList()
        //Get help
        modelView.getHelp()
        //Refresh table
        refreshView.isRefreshing = true
        //Init button reload
        buttonReload.isEnabled = false
    }

    // Reads the last known location once and hands it, possibly null, to the view model; no
    // further location updates are requested.
    private fun initLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location : Location? -> modelView.initLocation(location)
            }
    }

    private fun initMovementList() {
        val movementArray = modelView.movementArray
        // The adapter is given the view model's own list, so rows added there appear after
        // notifyDataSetChanged; row clicks do nothing.
        val adapterMovement = MovementAdapter(movementArray) {}
        recyclerView.adapter = adapterMovement
        val viewManager = LinearLayoutManager(baseContext)
        viewManager.apply { orientation = androidx.recyclerview.widget.LinearLayoutManager.VERTICAL }
        recyclerView.layoutManager = viewManager

        // One observer serves both older and newer loads: it ends the loading state and the
        // refresh spinner even for a null value, then shows the empty-state group only when the
        // adapter has no rows.
        modelView.liveDatamovementArray.observe(this, Observer {
            if (it != null) {
                adapterMovement.notifyDataSetChanged()
            }
            isLoading = false
            refreshView.isRefreshing = false
            if(adapterMovement.itemCount > 0) {
                emptyMovementGroup.visibility = View.GONE
            } else {
                emptyMovementGroup.visibility = View.VISIBLE
            }
        })

        recyclerView.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // With no adapter attached the total counts as 0.
                val totalItem: Int = recyclerView.adapter?.itemCount ?: 0

                if (!isLoading) {
                    // Older movements load when the last fully visible row is within three rows
                    // of the end and row 0 isn't fully shown. With 20 items, a last fully
                    // visible index of 17 or higher fires it.
                    if (viewManager.findLastCompletelyVisibleItemPosition() >= totalItem - 3 &&
                            viewManager.findFirstCompletelyVisibleItemPosition() != 0) {
                        // The flag is set before the request so that further scroll-state changes
                        // while it is pending start no second load.
                        isLoading = true
                        modelView.getOlderMovement()
                        lastItemVisible = viewManager.findLastVisibleItemPosition()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is allowed only while row 0 is fully shown, which is the
                // opposite of the condition for loading older rows, so a single scroll position
                // can't trigger both.
                refreshView.isEnabled =
                    viewManager.findFirstCompletelyVisibleItemPosition() == 0
            }
        })

        refreshView.setOnRefreshListener(
            object :SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshTable()
                }
            }
        )

        buttonHelp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                val helpMovementFragment = HelpMovementFragment()
                helpMovementFragment.show(transaction,"dialog")
            }
        })

        buttonReload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@WalletActivity, ReloadActivity::class.java)
                // The button starts disabled in onCreate and is enabled only by the groupings
                // observer after a successful, non-empty load.
                intent.putExtra("ID_AGRUPACION", modelView.selectedAgrupation?.id)
                startActivity(intent)
            }
        })
    }

    // Marks loading so that scrolling starts no older load while newer movements are pending; the
    // result arrives through the same movement observer.
    private fun refreshTable() {
        isLoading = true
        modelView.getNewerMovement()
    }


    private fun iniSpinnerBalance() {
        // The progress dialog stays up until the groupings LiveData emits anything, whatever its
        // status.
        progressDialog = UtilsFunction.showProgressDialog(this, getString(R.string.get_groups_wallet))

        modelView.getRelatedAgrupations().observe(this, Observer {
            if ((progressDialog != null) && (progressDialog?.isShowing == true)) {
                progressDialog?.dismiss()
            }
            // Only a successful, non-empty result fills the spinner. The spinner can be opened
            // only with two or more groupings, and a single grouping loses its background. A
            // successful empty result changes nothing except closing the dialog.
            if ((it != null) && (it.status == Resource.Status.SUCCESS)
                    && (it.data != null) && (!it.data.isEmpty())) {
                modelView.agrupationBalanceList.addAll(it.data)
                adapterSpinner?.notifyDataSetChanged()
                buttonReload.isEnabled = true
                spinnerBalance.isEnabled = (modelView.agrupationBalanceList.size > 1)
                if (modelView.agrupationBalanceList.size == 1) {
                    spinnerBalance.background = null
                }
            } else if ((it != null) && (it.status == Resource.Status.ERROR)) {
                // An error shows an alert whose callback closes the screen, with "Error" as the
                // message when none is given.
                UtilsFunction.showDialogAlert(this, getString(R.string.message_todriver_title),
                    it.error?.message ?: "Error", false) {
                    finish()
                }
            }
        })

        // The adapter is created after the observer is registered but shares
        // agrupationBalanceList, which is why the observer reaches it through a safe call.
        adapterSpinner = AgrupationSpinnerAdapter(applicationContext, R.layout.item_agrupation_balance, modelView.agrupationBalanceList)
        spinnerBalance.adapter = adapterSpinner
        spinnerBalance.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing a grouping stores it as the selected one and shows the refresh
                // indicator; the currency label is blank when the item has no currency.
                modelView.selectedAgrupation = adapterSpinner?.getItem(position)
                refreshView.isRefreshing = true
                textCurrency.text = adapterSpinner?.getItem(position)?.currency ?: ""
            }
        }
    }

    private fun initToolbar() {
        val materialToolbar = findViewById<View>(R.id.toolbarWallet) as Toolbar
        setSupportActionBar(materialToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    // The toolbar's Up arrow acts like the back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()

        // Balances are requested again each time the screen comes to the foreground, and every
        // update redraws the spinner rows from the shared list.
        modelView.getBalance()
        modelView.balanceUpdate.observe(this, Observer {
            adapterSpinner?.notifyDataSetChanged()
        })
    }
}
