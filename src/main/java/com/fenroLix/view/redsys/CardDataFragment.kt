/*
 * Collects card details either to pay now or to save a card, and hands them to a CardViewModel
 * shared with the host activity. When the view model's payment arrives, the fragment shows the
 * card form if no stored token is available and hides it otherwise, and shows the button and total
 * that fit pay-now or save mode. A click either validates the form and sends the typed data, or,
 * with the form hidden, asks the gateway to charge the stored token. Each request disables its
 * button and shows a progress dialog until the returned LiveData emits. The response code then
 * picks a dialog, which may finish the activity.
 */
package com.fenroLix.view.redsys

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.fenroLix.R
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.CreditCardUtils
import com.fenroLix.utils.UtilsFunction
import com.google.android.material.textfield.TextInputEditText


class CardDataFragment : Fragment() {
    /**
     * Obtained from the activity scope in onCreate, so it is set before onViewCreated registers
     * observers; other fragments of the same activity get the same instance and its payment,
     * totalFinal and isPayNow.
     */
    private lateinit var modelView: CardViewModel
    /**
     * Mirrors the form layout's visibility as set by showForm; it decides whether the pay button
     * sends typed card data or uses the stored token, and whether the save button acts at all.
     */
    private var isFormVisible  = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  = inflater.inflate(R.layout.fragment_card_datas, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProviders.of(activity!!).get(CardViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWebView()
        // Only non-empty totals are shown, so an empty emission leaves the previous amount on
        // screen.
        modelView.totalFinal.observe(this, Observer<String> {
            if (!TextUtils.isEmpty(it)) {
                requireView().findViewById<TextView>(R.id.totalAmountToPay).text = it
            }
        })

        requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Runs after every edit, so the brand icon on the right of the number field follows
            // the digits as they are typed or deleted.
            override fun afterTextChanged(s: android.text.Editable) {
                val creditCard = s.toString()
                val icon = CreditCardUtils.getIconCard(creditCard)
                requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).setCompoundDrawablesWithIntrinsicBounds( 0, 0, icon, 0)
            }
        })

        requireView().findViewById<Button>(R.id.buttonPayWithCreditCard)!!.setOnClickListener {
            // With the form shown, nothing is sent if any field fails validation; with it hidden,
            // no validation runs and the stored token is charged.
            if (isFormVisible) {
                 if (!checkFormErrors())
                     initPaymentWithOutToken()
            }else  initPaymentWithToken()
        }

        requireView().findViewById<Button>(R.id.buttonSaveCard).setOnClickListener {
            // Save is ignored while the form is hidden, since there is no typed card to store.
            if (!isFormVisible) return@setOnClickListener
            if (!checkFormErrors())
                saveCreditCard()
        }
    }

    /**
     * Returns true when the form has an error. It checks number, month, year and CVV in that order
     * and stops at the first failure, which gets an error message on its field; false means every
     * check passed.
     */
    private fun checkFormErrors():Boolean {
        if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).text)) {
            requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).error = getString(R.string.credit_card_form_mandatory)
           return true
        }
        // A non-empty number must also pass validateCreditCardNumber, and a failure is marked
        // invalid rather than mandatory.
        if (!CreditCardUtils.validateCreditCardNumber(requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).text.toString())) {
            requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).error = getString(R.string.credit_card_form_invalid)
            return true
        }

        if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.monthExpireEdit).text)) {
            requireView().findViewById<TextInputEditText>(R.id.monthExpireEdit).error = getString(R.string.credit_card_form_mandatory)
            return true
        }

        var result = CreditCardUtils.checkIsValidMonth(requireView().findViewById<TextInputEditText>(R.id.monthExpireEdit).text.toString())
        // The month is rejected when checkIsValidMonth returns true or it has fewer than two
        // characters, so a single digit such as 5 fails whatever checkIsValidMonth says.
        if (result || requireView().findViewById<TextInputEditText>(R.id.monthExpireEdit).text!!.length < 2) {
            requireView().findViewById<TextInputEditText>(R.id.monthExpireEdit).error = getString(R.string.credit_card_form_invalid)
            return true
        }

        result  = TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.yearExpireEdit).text)
        if (result) {
            requireView().findViewById<TextInputEditText>(R.id.yearExpireEdit).error = getString(R.string.credit_card_form_mandatory)
            return true
        }

        // The year needs at least two characters; no upper length is checked here.
        result  = requireView().findViewById<TextInputEditText>(R.id.yearExpireEdit).text!!.length < 2
        if (result) {
            requireView().findViewById<TextInputEditText>(R.id.yearExpireEdit).error = getString(R.string.credit_card_form_invalid)
            return true
        }

        result = TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.cvvEdit).text)
        if (result) {
            requireView().findViewById<TextInputEditText>(R.id.cvvEdit).error =  getString(R.string.credit_card_form_mandatory)
            return true
        }

        return false
    }

    /**
     * Stores the typed card through saveCreditCardData; the button stays disabled until the
     * returned LiveData emits, so repeated taps cannot start a second request meanwhile.
     */
    private fun saveCreditCard() {
        requireView().findViewById<Button>(R.id.buttonSaveCard).isEnabled = false
        val progressDialog = UtilsFunction.showProgressDialog(context, getString(R.string.card_fragment_process))
        val creditCard = requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).text.toString()
        // Expiry date is sent as year followed by month
        val dateAux = requireView().findViewById<TextInputEditText>(R.id.yearExpireEdit).text.toString()
        // For example, year 27 and month 05 give the string 2705.
        val date = dateAux + requireView().findViewById<TextInputEditText>(R.id.monthExpireEdit).text
        val cvv = requireView().findViewById<TextInputEditText>(R.id.cvvEdit).text.toString()
        // Only a SUCCESS status reaches processCodeResponse; any other status just closes the
        // dialog and re-enables the button, with no message.
        modelView.saveCreditCardData(creditCard, date, cvv).observe(this, androidx.lifecycle.Observer<Resource<NativePayment>> { response ->
            if (response?.status == Resource.Status.SUCCESS)
                processCodeResponse(response?.data)
            progressDialog?.dismiss()
            requireView().findViewById<Button>(R.id.buttonSaveCard).isEnabled = true
        })
    }

    /**
     * Same flow as saveCreditCard but through sendCreditCardData, for paying with a card typed
     * into the form.
     */
    private fun initPaymentWithOutToken() {
        requireView().findViewById<Button>(R.id.buttonPayWithCreditCard).isEnabled = false
        val progressDialog = UtilsFunction.showProgressDialog(context, context!!.getString(R.string.credit_card_progress_text))
        val creditCard = requireView().findViewById<TextInputEditText>(R.id.creditCardNumberEdit).text.toString()
        // Expiry date is sent as year followed by month
        val dateAux = requireView().findViewById<TextInputEditText>(R.id.yearExpireEdit).text.toString()
        val date = dateAux + requireView().findViewById<TextInputEditText>(R.id.monthExpireEdit).text
        val cvv = requireView().findViewById<TextInputEditText>(R.id.cvvEdit).text.toString()
        modelView.sendCreditCardData(creditCard, date, cvv).observe(this, androidx.lifecycle.Observer<Resource<NativePayment>> { response ->
            if (response?.status == Resource.Status.SUCCESS)
                processCodeResponse(response?.data)
            progressDialog?.dismiss()
            requireView().findViewById<Button>(R.id.buttonPayWithCreditCard).isEnabled = true
        })
    }

    /**
     * Maps the gateway code to an outcome. 0 succeeds, and 1 and 2 alert and open the form so
     * another card can be typed. 6 alerts and leaves the screen as it is, while 4, 5, 7, 8 and 9
     * go to showError, which closes the activity. A null response or any other code, such as 3,
     * does nothing.
     */
    private fun processCodeResponse(response: NativePayment?) {
        when (response?.code) {
            0 -> showProcessOk(response)
            1,2 -> {
                UtilsFunction.showDialogAlert(context, getString(R.string.error_dialog_title_service), getString(R.string.credit_card_error_payment))
                showForm(true)
            }
            6 -> UtilsFunction.showDialogAlert(context, getString(R.string.error_dialog_title_service), getString(R.string.credit_card_error_payment))
            4, 5, 7, 8, 9 -> showError(response?.code)
        }
    }

    /**
     * Both branches finish the activity from the dialog callback; in save mode the code is
     * appended to the body, so code 7 shows the body text followed by 7.
     */
    private fun showError(code : Int?) {
        if (modelView.isPayNow) {
            UtilsFunction.showDialogAlert(context, getString(R.string.error_dialog_title_service), getString(R.string.credit_card_error_payment), false) {
                activity?.finish()
            }
        } else {
            UtilsFunction.showDialogAlert(context, getString(R.string.card_fragment_save_error), getString(R.string.card_fragment_save_error_body) + code , false) {
                activity?.finish()
            }
        }
    }

    /**
     * In save mode the activity returns RESULT_OK with the response's payments list under
     * PAYMENT_RESULT for its caller; in pay-now mode it only finishes.
     */
    private fun showProcessOk(response : NativePayment?) {
        if (modelView.isPayNow) {
            UtilsFunction.showDialogAlert(context, "", getString(R.string.credit_card_payment_ok),false) {
                activity?.finish()
            }
        } else {
            UtilsFunction.showDialogAlert(context, "", getString(R.string.card_fragment_save_ok),false) {
                val returnIntent = Intent()
                returnIntent.putParcelableArrayListExtra("PAYMENT_RESULT", response?.payments)
                activity?.setResult(Activity.RESULT_OK, returnIntent)
                activity?.finish()
            }
        }
    }

    /**
     * Charges the stored token without reading the form. On any emitted status it hides the inline
     * progress bar and its label and re-enables the button before the code is handled.
     */
    private fun initPaymentWithToken() {
        requireView().findViewById<Button>(R.id.buttonPayWithCreditCard).isEnabled = false
        val progressDialog = UtilsFunction.showProgressDialog(context, context!!.getString(R.string.credit_card_progress_text))
        modelView.sendToGateway().observe(this, androidx.lifecycle.Observer<Resource<NativePayment>> { response ->
            requireView().findViewById<ProgressBar>(R.id.progressBarCreditCard).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewProgress).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonPayWithCreditCard).isEnabled = true
            progressDialog?.dismiss()
            if (response?.status == Resource.Status.SUCCESS)
                processCodeResponse(response?.data)
        })
    }

    private fun initWebView() {
        // A plain WebViewClient keeps navigation to the conditions page inside this view instead
        // of handing links to another app.
        requireView().findViewById<WebView>(R.id.privacyWebView).webViewClient = WebViewClient()
        // Text is drawn at half its normal size.
        requireView().findViewById<WebView>(R.id.privacyWebView).settings.textZoom = 50
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
            requireView().findViewById<WebView>(R.id.privacyWebView).settings.allowFileAccessFromFileURLs = false

            requireView().findViewById<WebView>(R.id.privacyWebView).settings.allowFileAccessFromFileURLs = false
        }
        // Each payment emission loads the conditions URL when one is present and resets the form
        // and buttons. A null payment or a null tokenAvailable hides the form, and only
        // tokenAvailable false shows it.
        modelView.payment.observe(this, Observer<Payment> {
            if (it?.conditionsURl != null)
                requireView().findViewById<WebView>(R.id.privacyWebView).loadUrl(it.conditionsURl)
            showForm(!(it?.tokenAvailable ?: true))
            // Exactly one of the pay and save buttons is visible, so only that button's click
            // handler can be reached.
            if (modelView.isPayNow) {
                requireView().findViewById<Button>(R.id.buttonPayWithCreditCard).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.buttonSaveCard).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.textViewPayment).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.totalAmountToPay).visibility = View.VISIBLE
            } else {
                requireView().findViewById<Button>(R.id.buttonPayWithCreditCard).visibility = View.GONE
                requireView().findViewById<Button>(R.id.buttonSaveCard).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textViewPayment).visibility  = View.GONE
                requireView().findViewById<TextView>(R.id.totalAmountToPay).visibility  = View.GONE
            }
        })
    }

    /**
     * A null flag is treated like false, and isFormVisible is kept in step with the layout that
     * the click handlers rely on.
     */
    private fun showForm(showForm: Boolean?) {
        if (showForm == true) {
            isFormVisible = true
            requireView().findViewById<ConstraintLayout>(R.id.formCardLayout).visibility = View.VISIBLE
        } else {
            isFormVisible = false
            requireView().findViewById<ConstraintLayout>(R.id.formCardLayout).visibility = View.GONE
        }
    }
}
