/*
 * Runs a message screen with a list and a detail view in one container. The list fragment is added
 * only on first creation. Clicking a message stores it in the activity-scoped MessagesModelView,
 * which the fragments share, and stacks a detail fragment on top. Back and up navigation pop that
 * detail and then re-run the visible list's onResume so it can refresh.
 */
package com.fenroLix.view.messages

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Messages

class MessagesActivity : AppCompatActivity(R.layout.activity_messages), MessagesListener {

    /**
     * Assigned in onCreate before any fragment callback can call onClickMessage, so later uses do
     * not hit an uninitialised property.
     */
    lateinit var modelView: MessagesModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProvider(this).get(MessagesModelView::class.java)
        initToolbar()
        // On recreation the fragment manager restores the list (and any detail) itself.
        if (savedInstanceState == null)
            initMessagesList()

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed has already popped the detail. fragments[0] is the list, because it
        // was added first, and its onResume is called by hand since popping an added fragment does
        // not resume the one beneath.
        if(supportFragmentManager.fragments.size > 0){
            val frgItem = supportFragmentManager.fragments[0]
            if(frgItem != null && frgItem is MessagesFragment && frgItem.isVisible){
                frgItem.onResume()
            }
        }
    }

    private fun initMessagesList(){
        val fragment = MessagesFragment()
        supportFragmentManager.beginTransaction().add(R.id.container, fragment, "LIST").commit()
    }

    private fun initMessagesDetail(){
        val fragment = MessagesDetailFragment()
        // Uses add rather than replace, so the list stays under the detail and reappears when the
        // back stack entry is popped.
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment, "DETAIL")
            .setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit)
            .addToBackStack("LIST")
            .commit()
    }

    private fun initToolbar() {
        val toolbar = findViewById<View>(R.id.toolBarHistory) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onClickMessage(message : Messages) {
        modelView.setSelectedMessage(message)
        initMessagesDetail()
    }


    override fun onClickReplyMessage() {
        if(supportFragmentManager.fragments.size > 0){
            // After a reply is sent, finds whichever detail fragment is visible and re-runs its
            // onResume, which reloads the message and its replies.
            for (frgItem in supportFragmentManager.fragments) {
                if(frgItem != null && frgItem is MessagesDetailFragment && frgItem.isVisible){
                    frgItem.onResume()
                }
            }
        }
    }
}
