/*
 * Hosts a two-step sign-up flow in one container: a mail and phone form first, then a name form,
 * and then it hands off to account activation. SingUpMailFragment calls back through
 * OnFragmentSingUpListener once its data passes the checks. The later step reports success with a
 * code and a phone number, and the activity forwards both to ActivationCodeActivity.
 */
package com.fenroLix.view.singup

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroLix.R
import com.fenroLix.view.accountActivation.ActivationCodeActivity

class SingUpActivity : AppCompatActivity(), OnFragmentSingUpListener{
    private val TAG_FRAGMENT_SING_UP = "FRAGMENT_SING_UP_MAIL"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sing_up)

        initFragmentSingUp()
        initToolBar()

    }

    /**
     * The first step replaces the container without a back stack entry, so pressing back from it
     * leaves the activity.
     */
    private fun initFragmentSingUp() {
        val frgMobile = SingUpMailFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, frgMobile, TAG_FRAGMENT_SING_UP)
                .commit()
    }

    private fun initToolBar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onClickContinueButton(email: String, phone: String, countryCode: String) {
        // The name step goes on the back stack so that back returns to the already filled mail
        // form.
        val fragmentName = SingUpNameFragment.newInstance(email, phone, countryCode)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragmentName)
                .addToBackStack(TAG_FRAGMENT_SING_UP)
                .commit()
    }

    override fun onRegistrationSuccessfull(code: Int, phone: String?) {
        val intent = Intent(this, ActivationCodeActivity::class.java).apply {
            putExtra("extra_code", code)
            putExtra("extra_phone", phone)
        }
        startActivity(intent)

        // Finishing takes sign-up out of the task, so back from the activation screen does not
        // reopen it.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        val fm = this.fragmentManager

        // This pops a step when the platform fragment manager holds more than one entry and
        // otherwise acts like a back press; false is returned in both cases.
        if (fm.backStackEntryCount > 1) {
            fragmentManager.popBackStack()
        } else {
            onBackPressed()
        }

        return false
    }

}
