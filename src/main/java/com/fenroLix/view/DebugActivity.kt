/*
 * Lets a tester choose the server the app talks to and the agrupation values it uses, then
 * restarts the app so they take effect. Three check boxes act as one exclusive choice. Checking a
 * box clears the other two, stores a type code (1 production, 2 staging, 3 custom) and the
 * matching base URL in prefs, and calls ApiServiceConexion.changeApiBaseUrl. onResume restores the
 * box for the stored code, and Save writes the two fields to prefs before the restart.
 */
package com.fenroLix.view

import android.app.AlertDialog
import android.os.Bundle
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.activity_debug.*
import kotlinx.android.synthetic.main.view_debug.view.*

class DebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        init()
    }

    // Each row's click only checks its box, so taps and the onResume restore both go through the
    // same check-change listeners below.
    private fun init() {
        clickProduction.setOnClickListener {
            checkProduction.isChecked = true
        }
        clickStaging.setOnClickListener {
            checkStaging.isChecked = true
        }
        clickCustom.setOnClickListener {
            showDialog {
                // Stored before the box is checked, because the custom listener reads customUrl
                // when the box turns on; a box already on is turned off first so it fires again.
                FenrolixApplication.prefs?.customUrl = it
                urlCustom.text = it
                checkCustom.isChecked = false
                checkCustom.isChecked = true
            }
        }
        // The fields are refilled with fixed values, but they reach prefs only when Save is
        // pressed.
        clickDefault.setOnClickListener {
            defaultUrl()
            dataDefault()
        }
        edt_permalink.setText(UtilsFunction.permalink)
        edt_agrupation_id.setText(UtilsFunction.agrupationID)

        // Turning the other boxes off fires their listeners with isChecked false, which do
        // nothing, so the updates never loop.
        checkProduction.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkStaging.isChecked = false
                checkCustom.isChecked = false
                FenrolixApplication.prefs?.typeUrl = 1
                FenrolixApplication.prefs?.urlBase = urlRelease.text.toString()
                ApiServiceConexion.changeApiBaseUrl()
            }
        }
        checkStaging.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkProduction.isChecked = false
                checkCustom.isChecked = false
                FenrolixApplication.prefs?.typeUrl = 2
                FenrolixApplication.prefs?.urlBase = urlDebug.text.toString()
                ApiServiceConexion.changeApiBaseUrl()
            }
        }
        checkCustom.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkProduction.isChecked = false
                checkStaging.isChecked = false
                FenrolixApplication.prefs?.typeUrl = 3
                // A stored customUrl is required here, because the !! throws when prefs holds
                // none.
                FenrolixApplication.prefs?.urlBase = FenrolixApplication.prefs?.customUrl!!
                ApiServiceConexion.changeApiBaseUrl()
            }
        }
        btn_save.setOnClickListener {
            prefs.agrupationId = edt_agrupation_id.text.toString()
            prefs.agrupationPermalink = edt_permalink.text.toString()
            // The 500 ms delay keeps the progress view on screen before restartApp runs.
            UtilsFunction.show(debug_progress)
            UtilsFunction.runDelayedOnUiThread(500){
                UtilsFunction.restartApp(this)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        verifyUrlCurrent()
    }

    private fun defaultUrl() {
        checkProduction.isChecked = true
    }

    private fun dataDefault() {
        prefs.agrupationId = ""
        prefs.agrupationPermalink = ""
        edt_permalink.setText("04c9a123")
        edt_agrupation_id.setText("339")
    }

    // Codes 0 and 1 both select production, and any other value checks nothing. A box that is
    // already on does not fire its listener again, so the base URL is reapplied only when the
    // state changes.
    private fun verifyUrlCurrent() {
        urlCustom.text = FenrolixApplication.prefs?.customUrl
        when (FenrolixApplication.prefs?.typeUrl) {
            0 -> checkProduction.isChecked = true
            1 -> checkProduction.isChecked = true
            2 -> checkStaging.isChecked = true
            3 -> checkCustom.isChecked = true
        }
    }

    // The field is prefilled with the shown custom URL. Text that fails Patterns.WEB_URL keeps the
    // dialog open with an error, and only valid text reaches the callback.
    private fun showDialog(accept: (url: String) -> Unit) {
        val view = layoutInflater.inflate(R.layout.view_debug, null, false)
        view.edtViewDebug.setText(urlCustom.text.toString())
        val dialog: AlertDialog = UtilsFunction.showAlertDialog(this, view, "Url personalizada")
        view.acceptViewDebug.setOnClickListener {
            if (!Patterns.WEB_URL.matcher(view.edtViewDebug.text.toString()).matches()) {
                view.edtViewDebug.error = "Ingrese una url valida"
                view.edtViewDebug.requestFocus()
            } else {
                accept.invoke(view.edtViewDebug.text.toString())
                dialog.dismiss()
            }
        }
        view.cancelViewDebug.setOnClickListener {
            // Cancelling also switches the selection back to production.
            defaultUrl()
            dialog.dismiss()
        }
        dialog.show()
    }

}
