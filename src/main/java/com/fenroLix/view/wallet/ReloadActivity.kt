/*
 * Lets the user choose a wallet reload amount on a seek bar and a payment method in a spinner,
 * then passes both to WalletViewModel to run the recharge. The seek bar works in hundredths: its
 * progress is the amount times 100, snapped to the configured wallet step and checked against the
 * configured minimum. The spinner's selection is stored in the view model's selectedPayment, which
 * the reload button requires before it acts. The outcome comes back through paymentOk, which
 * either closes the screen or restores the button.
 */
package com.fenroLix.view.wallet

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.PaymentReloadSpinnerAdapter

import kotlinx.android.synthetic.main.activity_reload.*

import kotlin.math.roundToInt

class ReloadActivity : AppCompatActivity() {

    private var adapterPayment: PaymentReloadSpinnerAdapter? = null
    private lateinit var modelView: WalletViewModel
    /**
     * Blocks a second submission after processRechargeMethod has been called; it is cleared only
     * in onResume.
     */
    private var buttonClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProviders.of(this).get(WalletViewModel::class.java)
        modelView.idAgrupation = intent.getStringExtra("ID_AGRUPACION")
        setContentView(R.layout.activity_reload)
        initToolbar()
        setupFont()
        initseekBar()
        iniSpinnerPayment()

        if (!isFinishing)
                buttonReload?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // A reload needs a selected payment and a progress above zero and at or
                        // above the configured minimum after hundredToInt, the same conversion
                        // initseekBar uses for the seek bar minimum.
                        if (!buttonClicked && modelView.selectedPayment.value != null
                            && seekBarWallet.progress >= UtilsFunction.hundredToInt(UtilsFunction.checkDecimals(FenrolixApplication.configurationApp?.walletConfig?.minimumAmount, false))
                            && seekBarWallet.progress > 0) {
                            // Tokenized payments keep this screen open and swap the button for a
                            // progress bar until paymentOk reports. Webview payments finish the
                            // activity, but the recharge call below still runs, because finish
                            // does not stop this method.
                            if (modelView.selectedPayment.value?.type == "tokenized") {
                                buttonReload.visibility = View.GONE
                                progressBar5.visibility = View.VISIBLE
                            } else if (modelView.selectedPayment.value?.type == "webview") finish()
                            // Converts hundredths back to a currency amount, for example 1250
                            // becomes 12.5.
                            modelView.processRechargeMethod(seekBarWallet.progress / 100f)
                            buttonClicked = true
                        } else if (seekBarWallet.progress < UtilsFunction.hundredToInt(UtilsFunction.checkDecimals(FenrolixApplication.configurationApp?.walletConfig?.minimumAmount, false)))
                            UtilsFunction.longToast(this@ReloadActivity, R.string.reload_select)
                    }
                })

        modelView.selectedPayment.observe(this, Observer {
        })

        // A false result brings the button back and hides the progress bar, but buttonClicked
        // stays true until the next onResume.
        modelView.paymentOk.observe(this, Observer {
            if(it){
                Toast.makeText(application,"Recarga correcta",Toast.LENGTH_SHORT).show()
                finish()
            }else{
                buttonReload.visibility = View.VISIBLE
                progressBar5.visibility = View.GONE

            }

        })
    }

    private fun setupFont() {
        UtilsFunction.fontAlsaBold(textView38, 18f)
        UtilsFunction.fontAlsaBold(textView39,  18f)
        UtilsFunction.fontAlsaBold(textTotalToReload,  18f)
        UtilsFunction.fontAlsaRegular(buttonReload,  22f)
    }

    private fun initseekBar() {
        val steep =  UtilsFunction.hundredToInt(UtilsFunction.checkDecimals(FenrolixApplication.configurationApp?.walletConfig?.walletStep))
        // With no configured maximum the amount is capped at 100, which is 10000 in hundredths.
        seekBarWallet.max = (FenrolixApplication.configurationApp?.walletConfig?.maximumAmount ?: 100) * 100
        // SeekBar.min exists only from API 26, so older devices start at 0 with no preset label;
        // the minimum is still enforced by the button enabling below and the click check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            seekBarWallet.min = UtilsFunction.hundredToInt(UtilsFunction.checkDecimals(FenrolixApplication.configurationApp?.walletConfig?.minimumAmount, false))
            textTotalToReload.text = UtilsFunction.getStringFormattedCurrency(FenrolixApplication.configurationApp?.currency, UtilsFunction.checkDecimals(FenrolixApplication.configurationApp?.walletConfig?.minimumAmount))
        }
        seekBarWallet.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // Snap the progress to the nearest multiple of the configured step
                val steps = (progress/steep*1f).roundToInt() * steep
                // The division is on Ints, so with a step of 50 a progress of 130 gives 130/50 =
                // 2, then 2 * 50 = 100. Writing it back notifies this listener again only if the
                // value changed.
                seek.progress = steps
                textTotalToReload.text = UtilsFunction.getStringFormattedCurrency(FenrolixApplication.configurationApp?.currency, steps / 100f)
                // Keeps the button disabled while the snapped amount is below the minimum.
                buttonReload.isEnabled = steps >= UtilsFunction.hundredToInt(UtilsFunction.checkDecimals(FenrolixApplication.configurationApp?.walletConfig?.minimumAmount, false))
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun iniSpinnerPayment() {
        modelView.getRechargePayments().observe(
            this,
            Observer<ArrayList<RechargePayment>> { list ->
                if (!list.isNullOrEmpty()) {
                    // The adapter wraps this same list, so refilling it here and notifying is
                    // enough to refresh the spinner; a recreated activity keeps the view model's
                    // list, so it is cleared first.
                    modelView.payment.clear()
                    modelView.payment.addAll(list)
                    adapterPayment?.notifyDataSetChanged()
                }
                else finish()
            })

        // The adapter holds the view model's payment list itself, and observers registered in
        // onCreate get their first value only once the activity starts, so the adapter already
        // exists when the list arrives.
        adapterPayment = PaymentReloadSpinnerAdapter(
            applicationContext,
            R.layout.item_agrupation_balance,
            modelView.payment
        )

        spinnerReloadMethod.adapter = adapterPayment



        spinnerReloadMethod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // This write is what makes a payment count as selected for the click handler; the
                // "share" type only changes the button label.
                modelView.selectedPayment.value = adapterPayment?.getItem(position)
                if (modelView.selectedPayment.value?.type == "share"){
                    buttonReload.text = this@ReloadActivity.getString(R.string.taxicoming_share)
                } else {
                    buttonReload.text = this@ReloadActivity.getString(R.string.reload_continue_button)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun onResume() {
        super.onResume()
        buttonClicked = false
    }

    private fun initToolbar() {
        setSupportActionBar(toolbarReload as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * The toolbar up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
