package com.fenroLix.view

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction

/**
 * Shown by the splash when the configuration's min_version_android is above this version: a
 * message and a button that opens the app's store page.
 */
class AppUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_update)
        findViewById<Button>(R.id.updateButton).setOnClickListener {
            UtilsFunction.openBrowser(this, "https://play.google.com/store/apps/details?id=$packageName")
        }
    }
}
