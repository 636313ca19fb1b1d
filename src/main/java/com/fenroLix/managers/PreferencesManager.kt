/*
 * Wraps one private SharedPreferences file in typed properties. Each getter reads the stored value
 * or a default, and each setter writes at once with apply, so callers only assign. The active
 * client and the accounts list are stored as Gson JSON and rebuilt from it on every read. Setting
 * client also sets token, which keeps the session token in step with the active client.
 * clearPreferences wipes every key at once.
 */
package com.fenroLix.managers

import android.content.Context
import android.content.SharedPreferences
import com.fenroLix.datamodel.Client
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's stored settings and session: the active client (as JSON), the accounts logged in,
 * the session token, the backend URL and the agrupation chosen in the debug screen.
 */
class PreferencesManager(context: Context) {

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Storing a client also stores its auth token as the session token.
     */
    var client: Client?
        get() = preferences.getString(CLIENT, null)?.let { gson.fromJson(it, Client::class.java) }
        set(value) {
            // A null client stores a null string, which removes the key; the token line then
            // clears the session too, because a null client gives a null auth_token.
            preferences.edit().putString(CLIENT, value?.let { gson.toJson(it) }).apply()
            token = value?.auth_token
        }

    /**
     * Every read parses a new list, so changing its items stores nothing until the list is
     * assigned back; with no stored list the getter gives an empty one.
     */
    var clients: ArrayList<Client>
        get() = preferences.getString(CLIENTS, null)
            ?.let { gson.fromJson<ArrayList<Client>>(it, object : TypeToken<ArrayList<Client>>() {}.type) }
            ?: ArrayList()
        set(value) = preferences.edit().putString(CLIENTS, gson.toJson(value)).apply()

    /**
     * Also written by the client setter; assigning it directly changes the session token without
     * touching the stored client.
     */
    var token: String?
        get() = preferences.getString(TOKEN, null)
        set(value) = preferences.edit().putString(TOKEN, value).apply()

    /**
     * Reads as 0 when never set.
     */
    var versionhelp: Int
        get() = preferences.getInt(VERSION_HELP, 0)
        set(value) = preferences.edit().putInt(VERSION_HELP, value).apply()

    /**
     * Null until set.
     */
    var urlBase: String?
        get() = preferences.getString(URL_BASE, null)
        set(value) = preferences.edit().putString(URL_BASE, value).apply()

    var customUrl: String?
        get() = preferences.getString(CUSTOM_URL, null)
        set(value) = preferences.edit().putString(CUSTOM_URL, value).apply()

    /**
     * Reads as 0 when never set.
     */
    var typeUrl: Int
        get() = preferences.getInt(TYPE_URL, 0)
        set(value) = preferences.edit().putInt(TYPE_URL, value).apply()

    /**
     * Reads as empty text when unset; UtilsFunction treats empty as absent and falls back to its
     * default agrupation values.
     */
    var agrupationId: String
        get() = preferences.getString(AGRUPATION_ID, "") ?: ""
        set(value) = preferences.edit().putString(AGRUPATION_ID, value).apply()

    var agrupationPermalink: String
        get() = preferences.getString(AGRUPATION_PERMALINK, "") ?: ""
        set(value) = preferences.edit().putString(AGRUPATION_PERMALINK, value).apply()

    /**
     * Reads as false until set.
     */
    var notShowAgainAddCreditCard: Boolean
        get() = preferences.getBoolean(NOT_SHOW_AGAIN_ADD_CREDIT_CARD, false)
        set(value) = preferences.edit().putBoolean(NOT_SHOW_AGAIN_ADD_CREDIT_CARD, value).apply()

    /**
     * Profile fields of the active client; each reads as empty text when unset, never null,
     * because of the elvis fallback on the platform string.
     */
    var nameClient: String
        get() = preferences.getString(NAME_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(NAME_CLIENT, value).apply()

    var logoClient: String
        get() = preferences.getString(LOGO_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(LOGO_CLIENT, value).apply()

    var avatarClient: String
        get() = preferences.getString(AVATAR_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(AVATAR_CLIENT, value).apply()

    var invoiceAddresClient: String
        get() = preferences.getString(INVOICE_ADDRESS_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(INVOICE_ADDRESS_CLIENT, value).apply()

    var addressClient: String
        get() = preferences.getString(ADDRESS_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(ADDRESS_CLIENT, value).apply()

    var nifClient: String
        get() = preferences.getString(NIF_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(NIF_CLIENT, value).apply()

    /**
     * Reads as false when unset.
     */
    var company: Boolean
        get() = preferences.getBoolean(COMPANY, false)
        set(value) = preferences.edit().putBoolean(COMPANY, value).apply()

    var invoiceClient: Boolean
        get() = preferences.getBoolean(INVOICE_CLIENT, false)
        set(value) = preferences.edit().putBoolean(INVOICE_CLIENT, value).apply()

    /**
     * Removes every stored value, session included.
     */
    fun clearPreferences() {
        // apply clears the in-memory values at once and writes the file in the background, so
        // reads made right after already see the defaults.
        preferences.edit().clear().apply()
    }

    companion object {
        /**
         * Key names of the stored values; renaming one leaves anything stored under the old name
         * unreachable.
         */
        private const val PREFERENCES_NAME = "fenrolix_preferences"
        private const val CLIENT = "client"
        private const val CLIENTS = "clients"
        private const val TOKEN = "token"
        private const val VERSION_HELP = "version_help"
        private const val URL_BASE = "url_base"
        private const val CUSTOM_URL = "custom_url"
        private const val TYPE_URL = "type_url"
        private const val AGRUPATION_ID = "agrupation_id"
        private const val AGRUPATION_PERMALINK = "agrupation_permalink"
        private const val NOT_SHOW_AGAIN_ADD_CREDIT_CARD = "not_show_again_add_credit_card"
        private const val NAME_CLIENT = "name_client"
        private const val LOGO_CLIENT = "logo_client"
        private const val AVATAR_CLIENT = "avatar_client"
        private const val INVOICE_ADDRESS_CLIENT = "invoice_address_client"
        private const val ADDRESS_CLIENT = "address_client"
        private const val NIF_CLIENT = "nif_client"
        private const val COMPANY = "company"
        private const val INVOICE_CLIENT = "invoice_client"
    }
}
