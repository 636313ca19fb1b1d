/*
 * Lists the saved accounts and lets the user switch to one, or, when started with the "delete"
 * extra, remove one. The list is read from prefs.clients and shared with the adapter. Choosing an
 * account marks it selected, stores it in prefs and on FenrolixApplication, and puts its token on
 * the HTTP client. Deleting first unregisters this device's push token as that account, then drops
 * it locally. Every exit path finishes with RESULT_OK, and removing the last account adds a
 * "logout" extra.
 */
package com.fenroLix.view.main

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.content.Intent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.TokenRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.UsersListAdapter
import com.fenroLix.view.login.LoginActivity
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.activity_accounts_active.*

class AccountsActive : AppCompatActivity(R.layout.activity_accounts_active) {
    private var list : ArrayList<Client> = ArrayList()
    private var adapterClient : UsersListAdapter? = null
    private var progress: MaterialDialog? = null
    // Switches the screen between switch mode and delete mode; it drives the title, the add
    // button's visibility and the adapter's behaviour.
    private var delete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before init() because the title, the button and the adapter all depend on it.
        delete = intent.getBooleanExtra("delete", false)
        initToolbar()
        init()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<View>(R.id.toolBarHistory) as Toolbar)
        supportActionBar?.setTitle(R.string.users)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        (findViewById<View>(R.id.toolBarHistory) as Toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun showProgress() {
        // The dialog is kept so that dismissProgress() can close it later from the asynchronous
        // callbacks in deleteToken.
        progress = UtilsFunction.showProgressDialog(
            this,
            getString(R.string.loading)
        )
    }

    fun dismissProgress() = progress?.dismiss()

    private fun init() {
        UtilsFunction.fontAlsaRegular(title_user, 20f)
        // The adapter gets this same list object, so later removeAt calls show up after
        // notifyDataSetChanged.
        list = prefs.clients
        initializeRecycler()
        title_user.text = getString(if(delete) R.string.select_user_delete else R.string.select_user)
        if(delete) btn_add_user.hide() else btn_add_user.show()
        btn_add_user.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    private fun initializeRecycler(){
        // The second callback argument says whether the tap was a delete; a plain selection saves
        // the account and closes the screen at once.
        adapterClient = UsersListAdapter(delete, list){ client, isDelete ->
            if(isDelete)
                deleteUser(client)
            else {
                updateUsers(client)
                finishResultWithoutData()
            }
        }
        LinearLayoutManager(this).orientation = LinearLayoutManager.VERTICAL
        list_users.apply {
            layoutManager = LinearLayoutManager(this@AccountsActive, LinearLayoutManager.VERTICAL, false)
            adapter = adapterClient
        }
    }

    private fun updateUsers(client: Client){
        list.forEach {
            // Clears the flag on every entry except those whose id matches the chosen client.
            it.selected = client.id == it.id
        }
        prefs.clients = list
        prefs.client = client
        FenrolixApplication.client = client
        // Later requests go out with the chosen account's token.
        ApiServiceConexion.setTokenInteceptorToHttp(client.auth_token)
    }


    private fun deleteUser(client: Client){
        // Local removal waits for the token callback, which runs whether or not unregistering
        // succeeded.
        deleteToken(client){
            val index = list.indexOf(client)
            list.removeAt(index)
            // With no accounts left, the caller receives "logout" = true.
            if(list.isEmpty()){
                val intent = Intent().apply {
                    putExtra("logout", true)
                }
                finishResult(intent)
            }else{
                // deleteToken swapped the HTTP token to the deleted account. If that account was
                // not the active one, re-applying the still-selected entry restores its token. If
                // it was active, the first remaining entry becomes active.
                if(!client.selected)
                    list.find { it.selected }?.let {
                        updateUsers(it)
                    }
                else
                    updateUsers(list[0])
                adapterClient?.notifyDataSetChanged()
            }
        }
    }

    // Unregisters this device's push token for the given account, then runs the callback either way.
    private fun deleteToken(client: Client, function: () -> Unit){
        showProgress()
        // The delete request must be authorised as the account being removed, not as the current
        // one.
        ApiServiceConexion.setTokenInteceptorToHttp(client.auth_token)
        val authRepository = TokenRepository()
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (it.isSuccessful) {
                if(!TextUtils.isEmpty(it.result.toString())){
                    authRepository.deleteToken(it.result.toString()).observe(this,
                        Observer<Resource<Message>> {
                            // The observer ignores the returned message and proceeds whatever the
                            // server answered.
                            dismissProgress()
                            function(
                            )
                        })
                }else{
                    dismissProgress()
                    function()
                }
            } else {
                dismissProgress()
                function()
            }
        }
    }

    private fun finishResultWithoutData(){
        // An empty intent tells the caller there is no logout.
        val intent = Intent()
        finishResult(intent)
    }

    private fun finishResult(intent: Intent){
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Overrides the default so that going back also reports RESULT_OK without data.
    override fun onBackPressed() {
        finishResultWithoutData()
    }

}
