/*
 * Collects the rest of a sign-up form (name, DNI, password twice, promo code, a company switch and
 * acceptance of the legal terms) and submits it as a RegistrationData request. Email, phone and
 * country code come from the arguments set by newInstance. After onViewCreated gets the
 * SingUpModelView, its mailClient and phoneClient values can replace the email and phone. A button
 * click runs the checks in a fixed order and stops at the first failure. Only when every check
 * passes does it show the progress layout and call singUp, which observes the view model's result
 * and reports a success to the host activity. The host must implement OnFragmentSingUpListener,
 * because onAttach throws otherwise.
 */
package com.fenroLix.view.singup

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import com.google.android.material.textfield.TextInputLayout

/**
 * A simple [Fragment] subclass.
 * Use the [SingUpNameFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SingUpNameFragment : Fragment() {

    /**
     * Set from the arguments in onCreate, then replaced in setModelView whenever the view model's
     * phoneClient is non-null. It is sent as the phone number in singUp.
     */
    var phone: String? = null
    private var mail: String? = null
    private var countryCode: String? = null
    private var onFragmentSingUpListener: OnFragmentSingUpListener? = null
    /**
     * Stays null until setModelView runs from onViewCreated. singUp dereferences it with !!, so a
     * sign-up can only start once the view exists.
     */
    var modelView : SingUpModelView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Each key is read with getString, so a key that was never put yields null rather than
            // an error.
            mail = arguments!!.getString(ARG_MAIL)
            phone = arguments!!.getString(ARG_PHONE)
            countryCode = arguments!!.getString(ARG_COUNTRY_CODE)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_other_sing_up, container, false)
    }

    /**
     * setModelView must come before initView, because initView writes the mail value into
     * userMailTextView, and setModelView may have just replaced that value.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setModelView()
        initView()
        setupFont()
    }

    private fun setupFont() {
        // Every view id here must exist in fragment_other_sing_up, because
        // requireView().findViewById returns null for a missing id.
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.user_mail),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.userMailTextView),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.nameEditext),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.dniEditText),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.passwordEditext),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.repeatPassEditText),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.promoCodeEditext),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.companyRegisSwitch),20F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.legalNoticeTextV),19F)
        UtilsFunction.fontAlsaRegular(requireView().findViewById(R.id.singUpButton), 22F)
    }


    private fun setModelView() {
        this.modelView = ViewModelProviders.of(this@SingUpNameFragment).get(SingUpModelView::class.java)
        // When mailClient exists, its current value overwrites the argument email, even if that
        // value is null.
        this.modelView?.mailClient?.let { this.mail = it.value }
        this.modelView?.phoneClient?.let { this.phone = it.value }
    }


    private fun initView() {
        setConditionText()
        // Shows the email that will be submitted. It is read-only here, since singUp sends the
        // mail field and not this text.
        requireView().findViewById<TextView>(R.id.userMailTextView).setText(mail)
        requireView().findViewById<Button>(R.id.singUpButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only the name and repeat-password layouts are reset. Errors set on the DNI
                // field, the privacy checkbox and the promo code field stay until those views
                // change them.
                clearErrors()
                if ( TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.nameEditext).text.toString())) {
                    requireView().findViewById<TextInputLayout>(R.id.nameTextimput).setError(getString(R.string.sing_up))
                    return
                }
                if ( TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.passwordEditext).text.toString())) {
                    requireView().findViewById<TextInputLayout>(R.id.nameTextimput).setError(getString(R.string.sing_up))
                    return
                }
                if ( TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.dniEditText).text.toString())) {
                    requireView().findViewById<EditText>(R.id.dniEditText).setError(getString(R.string.sing_up))
                    return
                }
                // The match is checked only after both password fields and the DNI are known to be
                // non-empty, so two empty passwords never reach this point.
                if ( !checkPasswordAreEquals() ) {
                    requireView().findViewById<TextInputLayout>(R.id.repeatPassTextimput).setError(getString(R.string.sing_up_password_error))
                    return
                }
                if ( !requireView().findViewById<CheckBox>(R.id.checkPrivacy).isChecked ) {
                    requireView().findViewById<CheckBox>(R.id.checkPrivacy).setError(getString(R.string.sing_up_error_term_conditions))
                    return
                }
                // The promo code is mandatory only when configurationApp exists and
                // requireFeferred is exactly true. A null configuration makes it optional.
                if ( FenrolixApplication.configurationApp?.requireFeferred == true ) {
                    if ( TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.promoCodeEditext).text.toString())) {
                        requireView().findViewById<EditText>(R.id.promoCodeEditext).setError(getString(R.string.sign_up_code_info))
                        return
                    }
                }
                // Progress is shown before the request starts, and it is hidden again only by the
                // observer in singUp.
                showProgress(true)
                singUp()
            }
        })

        // The switch is hidden only for an explicit false. A null configuration or null flag
        // leaves it visible, and the value is still read in singUp.
        if (FenrolixApplication.configurationApp?.registerCompany == false) {
            requireView().findViewById<Switch>(R.id.companyRegisSwitch).setVisibility(View.GONE)
        }
        // When the code is optional, the hint gains the "optional" suffix. With a null
        // configuration the hint keeps its layout default.
        if (FenrolixApplication.configurationApp?.requireFeferred == false) {
            requireView().findViewById<TextInputLayout>(R.id.promoCodeTextImput).hint =
                getString(R.string.sing_up_promo_code) + " " + getString(R.string.sing_up_optional)
        }
        // Keeps the checkbox error in step with its state, so unchecking after a failed submit
        // shows the terms error again at once.
        requireView().findViewById<CheckBox>(R.id.checkPrivacy).setOnCheckedChangeListener { compoundButton, checked ->
            if (checked) compoundButton.error = null
            else  compoundButton.setError(getString(R.string.sing_up_error_term_conditions))
        }
    }

    /**
     * Appends clickableText and spans it from startPos to the new end, so startPos must be the
     * builder length just before the append. For example, a 7-character prefix with a 20-character
     * link gives a span covering 7 to 27. EXCLUSIVE_EXCLUSIVE keeps later appended text out of the
     * span.
     */
    private fun addClickableText(ssb : SpannableStringBuilder, startPos : Int, clickableText: String?, url : String?, title : String){
        ssb.append(clickableText)
        val clickableSpanTerm = LinkClickableSpan(url, title,context)
        ssb.setSpan(clickableSpanTerm, startPos, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE )
    }

    private fun setConditionText() {
        // The builder ends up as prefix, terms link, joining word, privacy link, and each link's
        // span starts at the length recorded just before it.
        val ssb = SpannableStringBuilder(getString(R.string.sing_up_first_part_conditios) + " " )
        var startPos = ssb.length
        addClickableText(ssb,startPos,getString(R.string.sing_up_terms_conditions),UtilsFunction.conditionsTermsURL,getString(R.string.sing_up_terms_conditions))

        ssb.append(" " + getString(R.string.sing_up_AndThe) + " ")
        startPos = ssb.length
        addClickableText(ssb,startPos,getString(R.string.sing_up_privacy),UtilsFunction.privacyURL,getString(R.string.sing_up_privacy))
        // Without LinkMovementMethod the TextView would not pass taps on to the LinkClickableSpan
        // objects.
        requireView().findViewById<TextView>(R.id.legalNoticeTextV).setMovementMethod(LinkMovementMethod.getInstance())
        requireView().findViewById<TextView>(R.id.legalNoticeTextV).setText(ssb)
    }

    /**
     * Every field is read at the moment of submission, so a value edited after validation but
     * before this call is still the value sent. Both password copies are sent, along with the time
     * zone and agrupationID from UtilsFunction.
     */
    private fun singUp() {
        val isRegistrationCompany: Boolean =
                requireView().findViewById<Switch>(R.id.companyRegisSwitch).isChecked()
        val country = countryCode
        val timeZone: Int? = UtilsFunction.timeZone
        val codePromo: String = requireView().findViewById<EditText>(R.id.promoCodeEditext).getText().toString()
        val name: String = requireView().findViewById<EditText>(R.id.nameEditext).getText().toString()
        val telefono: String? = phone
        val password: String = requireView().findViewById<EditText>(R.id.passwordEditext).getText().toString()
        val repeatPassword: String = requireView().findViewById<EditText>(R.id.repeatPassEditText).getText().toString()
        val email: String? = mail
        val dni : String = requireView().findViewById<EditText>(R.id.dniEditText).getText().toString()
        val agrupation = UtilsFunction.agrupationID
        val registrationData = RegistrationData(isRegistrationCompany, country, timeZone,codePromo,name, telefono, password, repeatPassword, email,dni,agrupation)
        // If signUp returns null, nothing is observed and the progress layout shown by the click
        // handler stays visible.
        val apiSingUp = modelView!!.signUp(registrationData)
        if (apiSingUp != null) {
            // Bound to viewLifecycleOwner, so the observer is removed when the fragment's view is
            // destroyed and cannot touch a missing view.
            apiSingUp.observe(viewLifecycleOwner, object : Observer<Resource<Client?>> {
                override fun onChanged(resource: Resource<Client?>?) {

                    // The progress layout is hidden for every emission, whatever its status,
                    // before the result is examined.
                    showProgress(false)

                    if (resource != null && resource.status === Resource.Status.SUCCESS && resource.data != null) {
                        // A success needs non-null data. The host receives 0 and the phone taken
                        // from the returned Client, not the phone field of this fragment.
                        if (onFragmentSingUpListener != null) onFragmentSingUpListener!!.onRegistrationSuccessfull(0, resource.data.phone)
                    } else {
                        // An ERROR is shown in a dialog only when it carries a message. Any other
                        // resource closes the progress without further feedback.
                        if (resource != null && resource.status === Resource.Status.ERROR) {
                            if (resource.error != null && resource.error.message != null) {
                                UtilsFunction.showDialogAlert(
                                        context, "", resource.error.message ?: "Error",
                                        false,
                                        { }
                                )
                            }

                        }
                    }
                }
            })
        }
    }
    /**
     * Toggles between VISIBLE and GONE, so the hidden overlay takes no layout space.
     */
    private fun showProgress(progress: Boolean) {
        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.lyProgress).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<LinearLayout>(R.id.lyProgress).setVisibility(View.GONE)
        }
    }


    private fun clearErrors() {
        requireView().findViewById<TextInputLayout>(R.id.nameTextimput).error = null;
        requireView().findViewById<TextInputLayout>(R.id.repeatPassTextimput).error = null;

    }

    /**
     * A plain, case-sensitive String equality of the two fields as typed, with no trimming.
     */
    private fun checkPasswordAreEquals(): Boolean {
        val password: String = requireView().findViewById<EditText>(R.id.passwordEditext).getText().toString()
        val repeatPassword: String = requireView().findViewById<EditText>(R.id.repeatPassEditText).getText().toString()
        return if (password == repeatPassword) true else false
    }


    /**
     * Keeps the host as the listener for successful registrations. Attaching to a context that
     * does not implement OnFragmentSingUpListener fails immediately with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentSingUpListener) {
            onFragmentSingUpListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnOrderNowFragmentListener")
        }
    }


    /**
     * These keys link newInstance to onCreate, so both sides must use the same constants.
     */
    companion object {
        private const val ARG_MAIL = "email"
        private const val ARG_PHONE = "phone"
        private const val ARG_COUNTRY_CODE = "country_code"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param email e-mail.
         * @param phone phone.
         * @param countryCode country code.
         * @return A new instance of fragment SingUpNameFragment.
         */
        fun newInstance(email: String, phone: String, countryCode: String): SingUpNameFragment {
            val fragment = SingUpNameFragment()
            val args = Bundle()
            args.putString(ARG_MAIL, email)
            args.putString(ARG_PHONE, phone)
            args.putString(ARG_COUNTRY_CODE, countryCode)
            // Passing values through the arguments Bundle lets onCreate read them again when the
            // fragment is recreated.
            fragment.arguments = args
            return fragment
        }
    }
}
