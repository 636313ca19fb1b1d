/*
 * Bridges the Facebook SDK into LiveData: loginFacebook registers a result callback on the shared
 * LoginManager and returns the LiveData that the callback fills, and userFacebook reads the
 * current profile through a Graph me request. The two are meant to run in that order, because the
 * profile request uses AccessToken.getCurrentAccessToken, which exists only after a successful
 * login. The callbackManager field is the object through which login results reach the registered
 * callback.
 */
package com.fenroLix.apijson.repository

import android.os.Bundle
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import org.json.JSONObject

class LoginFacebookRepository {
    val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * This only registers the callback and does not start a login, so the LiveData stays empty
     * until a login runs and its result is delivered through callbackManager.
     */
    fun loginFacebook(): MutableLiveData<Resource<LoginResult?>> {
        val loginResult = MutableLiveData<Resource<LoginResult?>>()

        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                result.recentlyGrantedPermissions
                loginResult.value =Resource.success(result)
            }

            // A cancelled login is reported as an error with status code 5, not as a success.
            override fun onCancel() {
                loginResult.value =Resource.error(Error(
                    "operacion cancelada",
                    5
                ))
            }

            override fun onError(exception: FacebookException) {
                loginResult.value =Resource.error(Error(
                    exception.message,
                    400
                ))
            }
        })

        return loginResult
    }

    fun userFacebook():LiveData<Resource<Client>>{
        val client = MutableLiveData<Resource<Client>>()
        val request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken()
        ) { jsonObject: JSONObject?, response: GraphResponse ->
            if (response.error == null) {

                val newUser = Client()

                // email is copied only when the key is present, while name and id are read
                // directly.
                if (jsonObject!!.has("email")) {
                    newUser.email = jsonObject.getString("email")
                }

                newUser.name = jsonObject.getString("name")

                newUser.fbUid = jsonObject.getString("id")

                try {
                    // The avatar is the url found at picture.data.url; any failure while reading
                    // that nested path is logged and leaves avatar unset instead of failing the
                    // whole result.
                    if (jsonObject.has("picture")) {
                        newUser.avatar = jsonObject.getJSONObject("picture")
                                .getJSONObject("data")
                                .getString("url")
                    }
                }
                catch (ex:Throwable) {
                    Log.e("LoginFacebook", ex.message.toString())
                }
                client.value = Resource.success(newUser)
            } else {
                client.value = Resource.error(Error(
                    message = response.error!!.errorMessage,
                    statusCode = response.error!!.errorCode
                ))
            }
        }
        val parameters = Bundle()
        parameters.putString("fields", "id,name,link,email,picture.type(large)")
        request.parameters = parameters
        request.executeAsync()
        return client
    }
}
