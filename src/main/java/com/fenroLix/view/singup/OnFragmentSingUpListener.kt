package com.fenroLix.view.singup

/**
 * Implemented by the activity that hosts the sign-up fragments.
 */
interface OnFragmentSingUpListener {
    fun onClickContinueButton(email: String, phone: String, countryCode: String)
    fun onRegistrationSuccessfull(code: Int, phone: String?)
}
