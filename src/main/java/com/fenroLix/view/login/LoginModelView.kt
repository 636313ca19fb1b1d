/*
 * Signs a client in with credentials or through Facebook and returns the outcome as LiveData built
 * by chaining repository LiveData with Transformations.map and switchMap, so the side effects
 * inside run only while the result is observed. On success, saveData stores the client in prefs
 * and on the application object and sets the HTTP token, then the Firebase messaging token is
 * sent. The Facebook path runs the SDK login, requires the email permission, fetches the Facebook
 * user, and exchanges its uid and email with the backend. It then keeps the Facebook avatar and
 * uploads it as a 100x100 JPEG.
 */
package com.fenroLix.view.login

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.LoginFacebookRepository
import com.fenroLix.apijson.repository.LoginRepository
import com.fenroLix.apijson.repository.TokenRepository
import com.fenroLix.apijson.repository.UserRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.datamodel.parameters.LoginFacebookRequest
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class LoginModelView(application: Application) : AndroidViewModel(application) {

    internal var repository: LoginRepository = LoginRepository()
    private val repositoryFacebook: LoginFacebookRepository = LoginFacebookRepository()
    /**
     * Holds the Facebook-side client from the SDK step, set before the backend exchange starts.
     */
    internal var dataClient: Client? = null
    /**
     * Replaced by login, loginFacebook and registerWithFbData alike, so only the LiveData from the
     * latest call is kept here.
     */
    private var client : LiveData<Resource<Client>>? = null
    /**
     * The Facebook SDK reports login results to the repository only through this manager.
     */
    val callbackManager: CallbackManager = repositoryFacebook.callbackManager
    var clientFromFacebook : LiveData<Resource<Client>>? = null

    fun login(authenticationRequest: AuthenticationRequest): LiveData<Resource<Client>>{
        if (client == null){
            client = MutableLiveData()
        }
        // On each SUCCESS emission carrying data, the client is saved before the Firebase token is
        // sent; every emission, whatever its status, is passed on unchanged.
        client = Transformations.map(repository.login(authenticationRequest)){
            if (it.status == Resource.Status.SUCCESS){
                it.data?.let { client ->
                    saveData(client)
                    sendFirebaseToken()
                }
            }
            return@map it as Resource<Client>
        }
        return client as LiveData<Resource<Client>>
    }

    internal fun sendFirebaseToken() {
        val repository = TokenRepository()
        val instanceId: FirebaseMessaging = FirebaseMessaging.getInstance()
        // The token arrives asynchronously; a failed task or an empty token sends nothing and
        // reports nothing.
        instanceId.token.addOnCompleteListener {
            if (it.isSuccessful){
                if (!TextUtils.isEmpty(it.result))
                    repository.sendToken(it.result)
            }
        }
    }

    /**
     * Marks the client selected, then copies it to prefs, the application object and the HTTP
     * interceptor; a null avatar is stored as an empty string.
     */
    internal fun saveData(client: Client){
        client.selected = true
        prefs.client = client
        prefs.avatarClient = client.avatar ?: ""
        FenrolixApplication.client = client
        ApiServiceConexion.setTokenInteceptorToHttp(client.auth_token)
        UtilsFunction.validateClients(client)
    }

    // Fetches the Facebook user only when the email permission was granted
    private fun continueWithFacebook() : LiveData<Resource<Client>>{
        val context = getApplication<Application>()
        // switchMap drops the previous inner source whenever the Facebook login emits again.
        return Transformations.switchMap(repositoryFacebook.loginFacebook()){
            var data = it.data
            val clientFlow : LiveData<Resource<Client>> = when{
                // The user is fetched only for SUCCESS with data whose recently granted
                // permissions include "email".
                it.status == Resource.Status.SUCCESS  && data != null && data.recentlyGrantedPermissions.contains("email") ->
                    repositoryFacebook.userFacebook()
                else -> {
                    val clientData = MutableLiveData<Resource<Client>>()
                    when{
                        // If data is null or email was granted, the first branch failed on status,
                        // so the repository's error is forwarded; otherwise the email permission
                        // was denied and a 400 error is built from two string resources.
                        data == null || data.recentlyGrantedPermissions.contains("email") ->
                            clientData.value = Resource.error(it.error)
                        else ->
                            clientData.value = Resource.error(com.fenroLix.datamodel.Error("${context.getString(R.string.app_name)} ${context.getString(R.string.error_fb_no_mail_permission)}", 400))
                    }
                    clientData
                }
            }
            clientFlow
        }
    }

    fun loginFacebook(): LiveData<Resource<Client>>{
        clientFromFacebook = continueWithFacebook()

        // One holder serves every failed emission; an emission without an error object leaves its
        // previous value in place.
        val loadingLive : MutableLiveData<Resource<Client>> = MutableLiveData()
        client = Transformations.switchMap(clientFromFacebook as LiveData<Resource<Client>>){
            val data = it.data
            when{
                it.status == Resource.Status.ERROR || data == null -> {
                    it.error?.let {
                        loadingLive.value = Resource.error(it)
                    }
                    loadingLive
                }
                else -> {
                    // The Facebook client's fbUid, email and avatar feed the backend request and
                    // the saved result below.
                    dataClient = data
                    val requestParameter = LoginFacebookRequest()
                    requestParameter.fb_uid = data.fbUid
                    requestParameter.email = data.email
                    requestParameter.agrupacion_id = UtilsFunction.getPermalink()
                    Transformations.map(repository.loginFacebook(requestParameter)){
                        val resultData = it.data
                        if (it.status == Resource.Status.SUCCESS && resultData != null){
                            // The Facebook avatar replaces the backend one before saving, so prefs
                            // and the upload both use the Facebook picture; the SDK session is
                            // then logged out.
                            resultData.avatar = data.avatar
                            saveData(resultData)
                            LoginManager.getInstance().logOut()
                            sendFirebaseToken()
                            uploadPhotoFb(resultData)
                        }
                        return@map it as Resource<Client>
                    }
                }
            }
        }
        return client as LiveData<Resource<Client>>
    }

    /**
     * Unlike login, any emission with data is saved regardless of status, and neither the Firebase
     * token nor a photo is sent.
     */
    fun registerWithFbData(requestParameter: LoginFacebookRequest): LiveData<Resource<Client>> {
        if (client == null){
            client = MutableLiveData()
        }
        client = Transformations.map(repository.loginFacebook(requestParameter)){
            it.data?.let {
                saveData(it)
            }
            return@map it as Resource<Client>
        }
        return client as LiveData<Resource<Client>>
    }

    /**
     * A null client skips the download; a failed load is ignored, and only a loaded bitmap is
     * written to a file and uploaded.
     */
    internal fun uploadPhotoFb(data: Client?){
        data?.apply {
            val target = object: Target{
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {

                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    bitmap?.let {
                        bitmapToFile(it)?.let {
                            sendFile(it)
                        }
                    }
                }
            }
            Picasso.get().load(data.avatar).resize(100, 100).into(target)
        }

    }

    /**
     * Writes a JPEG at quality 100 into a new file from createImageFile; any error yields null, so
     * no upload follows.
     */
    private fun bitmapToFile(bmpBitmap: Bitmap): File? {
        val file = UtilsFunction.createImageFile(getApplication())
        return try {
            FileOutputStream(file).use { out ->
                bmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
            }
            file
        } catch (e: Throwable) {
            null
        }

    }

    private fun sendFile(file: File){
        val client = FenrolixApplication.client
        // Reads the client saved by saveData: company clients upload under the form field "logo",
        // all others, including a null client, under "avatar".
        val parameter = if (client != null && client.isCompany)"logo" else "avatar"
        val reqFile = RequestBody.create(MediaType.parse("image/*"), file)
        val body = MultipartBody.Part.createFormData(parameter, file.name, reqFile)
        UserRepository().updateAvatar(body)
    }
}
