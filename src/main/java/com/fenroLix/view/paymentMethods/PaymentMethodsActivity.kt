/*
 * Hosts the user's payment methods screen. It creates the activity-scoped PaymentsMethodModelView
 * and feeds it the launch extras and the last known location, which the add-payment dialog reads
 * through the same instance. A payment picked in that dialog comes back through
 * onPaymentToAddClicked. Returning from WalletActivity, started with request code 2, refreshes the
 * payment methods fragment.
 */
package com.fenroLix.view.paymentMethods

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.firebaseCrashlytics
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.wallet.WalletActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class PaymentMethodsActivity : AppCompatActivity(), AddNewPaymentListDialogFragment.OnPaymentSelectedListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var modelView: PaymentsMethodModelView
    /**
     * Kept so the same extras can be passed on to WalletActivity when recharging.
     */
    private var extras: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_methods)
        modelView = ViewModelProviders.of(this)[PaymentsMethodModelView::class.java]
        extras = intent.extras
        // Runs before the view is built, so the shared model has its extras before the add dialog
        // can be opened.
        modelView.initExtras(intent.extras)
        initToolbar()
        initLocationClient()
        initView()
        setupFont()
    }

    private fun setupFont() {
        UtilsFunction.fontAlsaRegular(findViewById<Button>(R.id.rechargeButton), 22f)
        UtilsFunction.fontAlsaRegular(findViewById<Button>(R.id.addNewButton), 22f)
    }

    private fun initView() {
        findViewById<Button>(R.id.addNewButton).setOnClickListener {
            AddNewPaymentListDialogFragment().show(
                    supportFragmentManager,
                    "AddNewPaymentListDialogFragment"
            )
        }

        findViewById<Button>(R.id.rechargeButton).setOnClickListener {
            try {
                val intent = Intent(baseContext, WalletActivity::class.java)
                // Fails when the activity was started without extras. The catch below logs the
                // error and reports it to Crashlytics instead of opening the wallet.
                intent.putExtras(extras!!)
                startActivityForResult(intent, 2)
            } catch (e: Throwable) {
                Log.e("RECHARGE", e.message.toString())
                firebaseCrashlytics.recordException(e)
            }
        }
    }

    private fun initLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The last location can be null when the device has none cached, and that null is still
        // passed to initLocation.
        fusedLocationClient.lastLocation.addOnSuccessListener {
            modelView.initLocation(it)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onPaymentToAddClicked(selected: Payment) {
        // Does nothing if no fragment has this id. A fragment that is not a PaymentMethodsFragment
        // would fail the cast.
        supportFragmentManager.findFragmentById(R.id.user_payment_methofragemnt)?.apply {
            (this as PaymentMethodsFragment).addPayment(selected)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matches the request code used for WalletActivity. The refresh runs whatever resultCode
        // the wallet returned, including a cancel.
        if (requestCode == 2) {
            supportFragmentManager.findFragmentById(R.id.user_payment_methofragemnt)?.apply {
                (this as PaymentMethodsFragment).updateFromRecharge()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
