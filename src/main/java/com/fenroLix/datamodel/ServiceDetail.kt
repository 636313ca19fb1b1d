/*
 * Holds one service record as parsed from JSON, with each field bound to its wire key through
 * Gson's SerializedName annotation, including several Spanish keys. Nested values such as the
 * schedule, taxi, addresses, fare and route are typed objects rather than raw maps. Only
 * rawStatus, taxi and route are var, so they are the only fields callers can update after parsing.
 */
package com.fenroLix.datamodel

import com.fenroLix.datamodel.maps.DirectionsResponse
import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so Kotlin generates no no-argument constructor, and defaults
 * such as passengers = 1 apply only when Kotlin code calls this constructor. The address field
 * reads either "direccion" or "address" but is written back as "direccion". The route field has no
 * annotation, so Gson maps it by its own name, "route". Nullable fields can be absent, so readers
 * must check them before use.
 */
data class ServiceDetail (
    val permalink: String?,
    val id: String?,
    @SerializedName("status_code")
    var rawStatus: Int,
    @SerializedName("num_passengers")
    val passengers: Int = 1,
    @SerializedName("characteristics")
    val characteristics: String?,
    @SerializedName("status_name")
    val statusName: String?,
    @SerializedName("programacion")
    val schedule: Schedule?,
    @SerializedName("taxi")
    var taxi: Taxi?,
    @SerializedName("cancellation_allowed_on_pickup_point")
    val cancelatedAllowedOnPickup: Boolean = false,
    @SerializedName("times_and_distances")
    val timeAndDistances: TimeDistances?,
    @SerializedName("use_ivr_to_call_taxi")
    val isUvrToCallTaxi: Boolean,
    @SerializedName("max_call_time")
    val maxCallTime: Int?,
    @SerializedName("viajero")
    val traveler: String?,
    @SerializedName("viajero_telefono")
    val travelerPhone: String?,
    @SerializedName("direccion", alternate = ["address"])
    val address: Address?,
    @SerializedName("destination")
    val destination: Address?,
    @SerializedName("fare")
    val fare: FareResponse?,
    @SerializedName("can_be_paid")
    val canBePaid: Boolean = false,
    @SerializedName("taxidriver_cancellation_reason")
    val taxidriverCancellationReason: String? = null,
    @SerializedName("customer_cancellation_reason")
    val customerCancellationReason: String? = null,
    @SerializedName("numeric_amounts")
    val numericAmounts: NumericAmount? = null,
    @SerializedName("currency")
    val currency: String? = null,
    @SerializedName("locale")
    val locale: String? = null,
    @SerializedName("agrupation")
    val agrupation: Agrupation? = null,
    @SerializedName("hours_count")
    val hoursCount: String? = null,
    @SerializedName("hours_price")
    val hoursPrice: String? = null,
    @SerializedName("rate")
    val rate: Int = 0,
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("time")
    val time: String? = null,
    var route: DirectionsResponse? = null,
    @SerializedName("customer_rate")
    val rateCustomer: CustomerRate? = null,
    @SerializedName("extended_agrupation_info")
    val extendedAgrupation: Agrupation?,
    @SerializedName("selected_languages")
    val selectedLanguages: ArrayList<String>? = null,
    @SerializedName("extras")
    val extras: ArrayList<String>? = null,
    @SerializedName("show_no_taxi_message_incentivator")
    val showIncentivatorMessage: Boolean = false,
    @SerializedName("has_penalty")
    val has_penalty: Boolean = false,
    @SerializedName("cancellable")
    val cancellable: Boolean = false,
    @SerializedName("cancellation_penalty")
    val cancellation_penalty: CancellationPenalty?,
    @SerializedName("ticket_pdf_url")
    val ticketPdfUrl: String?
)
