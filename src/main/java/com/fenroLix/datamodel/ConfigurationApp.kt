/*
 * Holds app settings decoded from JSON with Gson, which binds each property to the snake_case key
 * named in its @SerializedName annotation rather than to the Kotlin property name. There is no
 * behaviour of its own: it groups link strings, boolean feature switches, numeric limits, lists of
 * Extra and a nested WalletStepperConfig into one value. Renaming a Kotlin property is harmless,
 * but changing an annotation string changes which JSON key is read.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor; Gson
 * can then build the object and overwrite only the keys present in the JSON. A missing "accuracy"
 * therefore stays 15, and a missing "register_customer_promo_code_visible" stays true. The lists
 * default to null rather than empty, so callers must tell an absent key apart from an empty array.
 * Only onlyScheduledServices, maxNumPassengers and logo are var and can be changed after parsing;
 * the rest are read-only, so other changes go through copy().
 */
data class ConfigurationApp(
            @SerializedName("url_lost_password")
            val urlLostPassword: String? = null,
            @SerializedName("url_terms_conditions")
            val urlTermsConditions: String? = null,
            @SerializedName("url_help_login")
            val urlHelpLogin: String? = null,
            @SerializedName("url_help_menu")
            val urlHelpMenu: String? = null,
            @SerializedName("url_privacy")
            val urlPrivacy: String? = null,
            @SerializedName("show_extra_passengers")
            val showExtraPassengers: Boolean = false,
            @SerializedName("show_special_languages")
            val showSpecialLanguages: Boolean = false,
            @SerializedName("related_agrupations")
            val relatedAgrupations: Boolean = false,
            @SerializedName("min_version_android")
            val minVersion: String? = null,
            @SerializedName("taxi_languages")
            val taxiLanguages: ArrayList<Extra>? = null,
            @SerializedName("cancellation_reasons")
            val cancellationReasons: ArrayList<Extra>? = null,
            @SerializedName("show_hours_count")
            val showHoursCount: Boolean = false,
            @SerializedName("reference_required")
            val referenceRequired: Boolean = false,
            @SerializedName("show_any_agrupation")
            val showAnyAgrupation: Boolean = false,
            @SerializedName("extras")
            val extras: ArrayList<Extra>? = null,
            @SerializedName("slogan")
            val slogan: String? = null,
            @SerializedName("url_help_signup")
            val urlHelpSignup: String? = null,
            @SerializedName("subdomain")
            val subdomain: String? = null,
            @SerializedName("optional_destination")
            val optionalDestination: Boolean = false,
            @SerializedName("tip_incentive_help_link")
            val tipIncentiveHelpLink: String? = null,
            @SerializedName("tip_incentive")
            val tipIncentive: Boolean = false,
            @SerializedName("tip_step")
            val tipStep: Float = 0f,
            @SerializedName("currency")
            val currency: String? = null,
            @SerializedName("show_near_taxis_for_customer")
            val showNearTaxisCustomer: Boolean = false,
            @SerializedName("show_distance_to_near_taxis_for_customer")
            val showDistanceToNearTaxisForCustomer: Boolean = false,
            @SerializedName("search_policy")
            val searchPolicy: String = "",
            @SerializedName("accuracy")
            val accuracy: Int = 15,
            @SerializedName("google_maps_api_key_android")
            val googleMapsApikeyAndroid: String? = null,
            @SerializedName("register_customer_promo_code_required")
            val requireFeferred: Boolean = false,
            @SerializedName("register_customer_promo_code_visible")
            val visible_referred: Boolean = true,
            @SerializedName("register_customer_show_company")
            val registerCompany: Boolean = true,
            @SerializedName("accounting_enabled")
            val accountingEnabled: Boolean = false,
            @SerializedName("wallet")
            val walletConfig: WalletStepperConfig? = null,
            @SerializedName("only_scheduled_services")
            var onlyScheduledServices: Boolean = false,
            @SerializedName("max_num_passengers")
            var maxNumPassengers: Int? = null,
            @SerializedName("logo")
            var logo: String? = null) {
}
