/*
 * Shows an information screen with styled text and a continue button that starts the payment and
 * closes this screen. onCreate builds the toolbar, applies fonts and then wires the button;
 * navigating up behaves like pressing back.
 */
package com.fenroLix.view.redsys

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction

class CardDataInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        initToolbar()
        setupFont()
        findViewById<Button>(R.id.buttonContinueInfo).setOnClickListener {
            // Forwards the intent's payment parcel with a zero tip; finish removes this screen
            // from the back stack so returning does not land here again.
            PaymentUtil(this).launchPayment(intent.getParcelableExtra<Payment>("payment"), 0f)
            finish()
        }
    }

    private fun setupFont() {
        UtilsFunction.fontAlsaBold(findViewById(R.id.textView11), 26f)
        UtilsFunction.fontAlsaRegular(findViewById(R.id.textViewInfo), 18f)
        UtilsFunction.fontAlsaRegular(findViewById(R.id.textView12), 18f)
        UtilsFunction.fontAlsaRegular(findViewById<Button>(R.id.buttonContinueInfo), 22f)
    }

    private fun initToolbar() {
        // Must run before the action bar calls below, which use !! on the result.
        setSupportActionBar(findViewById(R.id.toolbarInfo))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
