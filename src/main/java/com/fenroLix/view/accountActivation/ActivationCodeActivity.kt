/*
 * Runs the account activation screen, where the user enters a phone number and a received code.
 * Each confirm or resend click builds a ConfirmationRequest and observes the LiveData that
 * ActivationModelView returns for it. A successful confirmation is followed by a lookup of payment
 * methods. If a redsys payment is found, the card data screen opens; otherwise the main screen
 * does. When the card screen returns, the main screen is opened.
 */
package com.fenroLix.view.accountActivation

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.BuildConfig
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.intro.IntroNewFeatureActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.redsys.CardDataInfoActivity
import kotlinx.android.synthetic.main.activity_activation_code.*

class ActivationCodeActivity : AppCompatActivity() {

    // ViewModel.
    var  modelView: ActivationModelView? = null

    // Taken from the "extra_phone" intent extra; when present, the phone field is filled in and
    // locked so the request uses exactly this number.
    var phone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_activation_code)

        phone = intent.getStringExtra("extra_phone")
        initToolbar()
        initView()
        // The view model is created after the listeners are set, which works because the listeners
        // only read modelView when clicked.
        setViewModel()

    }




    private fun setViewModel() {
        modelView = ViewModelProviders.of(this).get(ActivationModelView::class.java)
    }


    private fun initView() {

        // set Font
        (toolbar as Toolbar).setTitleTextAppearance(this, R.style.fontAlsaToolbar)

        UtilsFunction.fontAlsaRegular(phone_code_impt)
        UtilsFunction.fontAlsaRegular(phone_code_edt, 20f)

        UtilsFunction.fontAlsaRegular(code_impt)
        UtilsFunction.fontAlsaRegular(code_edt, 20f)




        UtilsFunction.fontAlsaRegular(textView2, 20f)
        UtilsFunction.fontAlsaRegular(activateButton, 22f)
        UtilsFunction.fontAlsaRegular(resendButton, 20f)

        if (phone != null){
            phone_code_edt.setText(phone)
            phone_code_edt.isEnabled = false
        }else{
            phone_code_edt.isEnabled = true
        }


        resendButton.setOnClickListener({
            // The resend request also carries whatever is in the code field, even when that field
            // is empty.
            val req = ConfirmationRequest(code_edt.text.toString(), phone_code_edt.text.toString(), UtilsFunction.getPermalink())
            // Each click asks the view model for a new LiveData and attaches a new observer to
            // this activity's lifecycle.
            val refresh = modelView?.reSendCode(req)
            refresh?.observe(this, Observer { resource ->
                when {
                    // On success, the server's message is shown through the same toast helper used
                    // for errors; otherwise the error message is shown, which may be null.
                    resource?.status === Resource.Status.SUCCESS && resource.data != null -> {
                        showToastError(resource.data.message)
                    }
                    else -> showToastError(resource?.error?.message)
                }
            })
        })


        activateButton.setOnClickListener({

            val req = ConfirmationRequest(code_edt.text.toString(), phone_code_edt.text.toString(), UtilsFunction.getPermalink())
            val client = modelView?.confirmation(req)
            client?.observe(this, Observer { resource ->

                when {
                    // By the time this branch runs, the view model's map step has already saved
                    // the client and set the auth token, so the payment lookup in checkPayment is
                    // made after the client is stored.
                    resource?.status === Resource.Status.SUCCESS && resource.data != null -> {
                        checkPayment()
                    }
                    else -> showToastError(resource?.error?.message)
                }
            })
        })



    }

    fun checkPayment() {
        val paymentavalaible = modelView?.addCreditCard()
        paymentavalaible?.observe(this, Observer {
            when{
                // The view model emits the first payment whose className is "redsys", or null, so
                // null means the user goes straight to the main screen.
                it != null -> startActivityRedsys(it)
                else ->startActivityMain()
            }
        })
    }

    private fun showAddCreditCardDialog(payment: Payment){
        MaterialDialog.Builder(this).canceledOnTouchOutside(false)
            .content(getString(R.string.add_creditcard_alert_info))
            .contentColor(resources.getColor(R.color.dark_grey))
            .negativeText(getString(R.string.add_creditcard_alert_omit_button))
            .onNegative(MaterialDialog.SingleButtonCallback { _, _ -> startActivityMain() })
            .positiveText(getString(R.string.alert_dialog_accept_button))
            .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                startActivityRedsys(payment)
                dialog.dismiss()
            })
            .show()
    }


    private fun startActivityRedsys(payment: Payment) {
        val intent = Intent(this, CardDataInfoActivity::class.java)
        intent.putExtra("payment", payment)
        // Request code 1 is matched in onActivityResult, so finishing the card screen in any way
        // leads to startActivityMain.
        startActivityForResult(intent, 1)
    }


    private fun startActivityMain() {
        var activityClass: Class<*> = MainActivity::class.java
        // The intro is shown once for each increase of VERSION_HELP: with a stored value of 2 and
        // a build value of 3, the intro opens and 3 is stored, so later calls go to MainActivity.
        if (prefs.versionhelp < BuildConfig.VERSION_HELP) {
            activityClass = IntroNewFeatureActivity::class.java
            prefs.versionhelp = BuildConfig.VERSION_HELP
        }
        val intent = Intent(this, activityClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // CLEAR_TASK together with NEW_TASK empties the task, so pressing back cannot return to
        // this activation screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }



    /*************************************** Helper method *************************************/

    fun showToastError(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }


    /**
     * Handles the up navigation.
     */
    override fun onSupportNavigateUp(): Boolean {
        val fm = fragmentManager
        // Pops a back stack entry only when more than one exists; otherwise it falls back to the
        // normal back behaviour.
        if (fm.backStackEntryCount > 1) {
            fragmentManager.popBackStack()
        } else {
            onBackPressed()
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so both a completed and a cancelled card entry end on
        // the main screen.
        if (requestCode == 1) startActivityMain()
    }

}
