/*
 * Decides which activity follows the splash. The configuration property loads the app
 * configuration from ConfigurationRepository, tags its language and option extras, and publishes
 * the data to FenrolixApplication. navegateNextView switches on that resource's status, and on
 * success checkLogin picks the update, loading, intro, main, renew-policy or login screen from the
 * minimum version, the stored token and a server token check. saveData spreads a verified client
 * to prefs, the application and the HTTP token interceptor, while setExtras separately records
 * notification data from the launch extras.
 */
package com.fenroLix.view.splash

import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.BuildConfig
import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.ConfigurationRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.NotificationFirebase
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.TYPE
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.AppUpdateActivity
import com.fenroLix.view.LoadingActivity
import com.fenroLix.view.intro.IntroNewFeatureActivity
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.newPrivacy.AppRenewPolicyActivity

class SplashModelView: ViewModel(), LifecycleObserver {

    private var repository: ConfigurationRepository = ConfigurationRepository()
    private var configurationApp:LiveData<Resource<ConfigurationApp>>? = null

    /**
     * Load the configuration if it has not been loaded yet
     * and mark the type of its languages and extras
     */
    private val configuration:LiveData<Resource<ConfigurationApp>> get() {
        // The repository is asked only on the first read; later reads reuse the stored LiveData.
        if(configurationApp == null){
            configurationApp = MutableLiveData<Resource<ConfigurationApp>>()
            configurationApp = repository.loadConfiguration()
        }
        // Runs on every emitted resource, tagging the items in place and publishing the data to
        // the application even when it is null.
        val mapped = Transformations.map(configurationApp!!) {
            if(it.data?.taxiLanguages != null)for(extra in it.data.taxiLanguages)extra.typeOfExtra = TYPE.LANGUAGE
            if(it.data?.extras != null)for(extra in it.data.extras)extra.typeOfExtra = TYPE.OPTION
            FenrolixApplication.configurationApp = it.data
            it
        }
        // Later reads of this property map this mapped LiveData rather than the repository one.
        configurationApp = mapped
        return mapped
    }

    /**
     * Check the configuration and return the correct next view
     */
    fun navegateNextView(): LiveData<Class<*>> {
        // Any status other than SUCCESS routes to LoadingActivity; switchMap swaps the inner
        // LiveData on each new configuration emission.
        return Transformations.switchMap(configuration) { configuration ->
            if(configuration.status == Resource.Status.SUCCESS) {
                    checkLogin()
            } else {
                MutableLiveData<Class<*>>().apply { value = LoadingActivity::class.java }
            }
        }
    }

    /**
     * Return the next activity depending on the supported version and the token
     */
    private fun checkLogin(): LiveData<Class<*>> {
        // Reads the global set by the configuration map, which has already run for this emission
        // because checkLogin is called inside the switchMap.
        val minVersion = FenrolixApplication.configurationApp?.minVersion
        if (minVersion != null &&
            !UtilsFunction.checkIsSupportedVersion(minVersion)) {
            return MutableLiveData<Class<*>>().apply { value = AppUpdateActivity::class.java }
        }
        else if(TextUtils.isEmpty(prefs.token))return MutableLiveData<Class<*>>().apply { value = LoadingActivity::class.java }
        else return Transformations.switchMap(repository.checkToken()) {
            var screen = MutableLiveData<Class<*>>()
            // A valid client that does not need to renew privacy is stored before its screen is
            // chosen.
            if(it.status == Resource.Status.SUCCESS && it.data!=null && !it.data.renewPrivacy){
                saveData(it.data)
                // The intro is shown once per rise of VERSION_HELP: with 2 stored and 3 built it
                // shows and stores 3, so the next launch goes to MainActivity.
                if(prefs.versionhelp < BuildConfig.VERSION_HELP) {
                    screen.value = IntroNewFeatureActivity::class.java
                    prefs.versionhelp = BuildConfig.VERSION_HELP
                } else
                   screen.value = MainActivity::class.java
                }
            else if(it.status == Resource.Status.SUCCESS && it.data!= null && it.data.renewPrivacy){
                saveData(it.data)
                screen.value = AppRenewPolicyActivity::class.java
            } else{
                screen.value = LoginActivity::class.java
                // Clearing the token on any failed or empty check sends the next launch down the
                // empty-token branch to LoadingActivity.
                prefs.token = ""
            }
             screen
        }
    }

    /**
     * Save client
     */
    private fun saveData(client: Client){
        // The client is marked selected before being persisted and shared.
        client.selected = true
        prefs.client = client
        FenrolixApplication.client = client
        // Later HTTP calls carry this client's auth token.
        ApiServiceConexion.setTokenInteceptorToHttp(client.auth_token)
        UtilsFunction.validateClients(client)
    }

    /**
     * Check if we come from a notification
     * if we are come we save the notification variable
     */
    fun setExtras(extras:Bundle?) {
        if (extras != null) {
            // Only launches with an "id" extra create a notification; "action" is optional, and
            // both values are converted with toString.
            if(extras["id"] != null) {
                val notification = NotificationFirebase()
                notification.idService = extras["id"].toString()
                if (extras["action"] != null) notification.action = extras["action"].toString()
                FenrolixApplication.notification = notification
            }
        }
    }


}
