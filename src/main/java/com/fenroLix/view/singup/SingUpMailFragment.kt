/*
 * Collects a phone number, an email and the email typed again for the first sign-up step, checks
 * them locally, then asks SingUpModelView whether the phone and mail are free. The field checks
 * run when the continue button is tapped. Only when all of them pass does checkFields show the
 * progress layout and observe the availability LiveData. A successful answer carrying data goes to
 * the host activity through OnFragmentSingUpListener, which onAttach requires the host to
 * implement. An error answer opens an alert dialog instead.
 */
package com.fenroLix.view.singup

import android.content.Context
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.fragment_mail_sing_up.*

class SingUpMailFragment : Fragment() {

    // Set from the host context in onAttach; the continue callback goes through it.
    private var mListener: OnFragmentSingUpListener? = null

    var modelView : SingUpModelView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mail_sing_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        setModelView()
    }

    private fun initView(){
        UtilsFunction.fontAlsaRegular(phone_imput)
        UtilsFunction.fontAlsaRegular(phone_edt, 20f)

        UtilsFunction.fontAlsaRegular(emailRememberImput)
        UtilsFunction.fontAlsaRegular(email_edt, 20f)

        UtilsFunction.fontAlsaRegular(email_repeat_imput)
        UtilsFunction.fontAlsaRegular(email_repeat_edt, 20f)

        UtilsFunction.fontAlsaRegular(continueButton, 22f)
        UtilsFunction.fontAlsaRegular(hepButton, 22f)

        // The checks run in order and stop at the first failure, so a tap shows at most one field
        // error; for example, an empty phone with a bad email marks only the phone field.
        continueButton.setOnClickListener {
            clearErrors()

            // Error display on the phone field has to be switched back on here because clearErrors
            // turns it off.
            phone_imput.isErrorEnabled = true
            if (phone_edt.text.toString().isEmpty()){
                phone_imput.error = getString(R.string.sing_up_phone_error)
            } else if (!UtilsFunction.isPhoneValid(phone_edt.text.toString())){
                phone_imput.error = getString(R.string.sing_up_invalid_phone)
            } else if (!UtilsFunction.isEmailValid(email_edt.text.toString())) {
                emailRememberImput.error = getString(R.string.sing_up_invalid_mail)
            } else if (!emailsAreEquals()){
                email_repeat_imput.error = getString(R.string.sing_up_error_mail)
            } else {
                showProgress(true)
                checkFields()
            }
        }
        setHelpText()
    }

    private fun setHelpText() {
        val spannableString = SpannableStringBuilder(getString(R.string.login_help))
        // The span covers the whole text, so a tap anywhere on the help text follows the link;
        // LinkMovementMethod is what lets the TextView pass clicks to the span.
        spannableString.setSpan(LinkClickableSpan(UtilsFunction.getHelpLoginURL(), getString(R.string.login_help), context),
                0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        hepButton.movementMethod = LinkMovementMethod.getInstance()
        hepButton.text = spannableString
    }

    private fun showProgress(progress: Boolean) {
        if (progress) lyProgress.visibility = View.VISIBLE
        else lyProgress.visibility = View.GONE
    }

    private fun clearErrors(){
        phone_imput.error = null
        emailRememberImput.error = null
        email_repeat_imput.error = null

        phone_imput.isErrorEnabled = false
    }

    private fun emailsAreEquals() : Boolean{
        return email_edt.text.toString() == email_repeat_edt.text.toString()
    }

    private fun setModelView() {
        modelView = ViewModelProviders.of(this).get(SingUpModelView::class.java)
    }

    private fun checkFields(){
        val country_code = countryCodeSpinner.selectedCountryCode
        // Phone in international form: "00" + country code + number
        val phone = "00$country_code${phone_edt.text}"
        // With country code 34 and number 612345678, the phone that gets checked is 0034612345678.
        // The progress layout is hidden on every emission, before the status is looked at.
        modelView!!.isAvailableMailPhone(email_edt.text.toString(), phone)?.observe(viewLifecycleOwner, Observer {
            showProgress(false)
            if (it?.status == Resource.Status.SUCCESS && it.data != null){
                modelView!!.mailClient?.value = email_edt.text.toString()
                modelView!!.phoneClient?.value = phone_edt.text.toString()
                // The listener gets the typed local number and the country name code, not the
                // combined international number that was checked.
                mListener?.onClickContinueButton(email_edt.text.toString(), phone_edt.text.toString(), countryCodeSpinner.selectedCountryNameCode)
            } else if (it?.status == Resource.Status.ERROR) {
                UtilsFunction.showDialogAlert(context, getString(R.string.sing_up_error_in_data), "${it.error?.message}", false, {})
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws during attach when the host does not implement the listener.
        if (context is OnFragmentSingUpListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnOrderNowFragmentListener")
        }
    }
}
