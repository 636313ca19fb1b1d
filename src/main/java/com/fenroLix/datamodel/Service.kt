/*
 * Holds one service record decoded from JSON through Gson's SerializedName keys, and lets it
 * travel between Android components as a Parcelable. writeToParcel flattens every constructor
 * property in declaration order. CREATOR.createFromParcel reads them back in that same order
 * straight into the primary constructor, so the two lists must stay aligned one to one. Nested
 * objects go through their own CREATOR and writeToParcel, booleans travel as 1/0 ints, and the
 * secondary no-arg constructor builds a blank instance. Adding, removing or reordering a property
 * means changing the constructor, writeToParcel and createFromParcel together.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.google.gson.annotations.SerializedName

/**
 * Properties without a SerializedName, such as permalink, id, route and chat, are matched by their
 * own names in JSON. address accepts either the "direccion" or the "address" key. rawStatus, taxi
 * and route are var, so they can be replaced after decoding; every other property is fixed once
 * built.
 */
data class Service(
    val permalink: String?,
    val id: String?,
    @SerializedName(value = "status_code")
    var rawStatus: Int,
    @SerializedName(value = "passengers")
    val passengers: String?,
    @SerializedName(value = "characteristics")
    val characteristics: String?,
    @SerializedName(value = "status_name")
    val statusName: String?,
    @SerializedName(value = "programacion")
    val schedule: Schedule?,
    @SerializedName(value = "taxi")
    var taxi: Taxi?,
    @SerializedName(value = "cancellation_allowed_on_pickup_point")
    val cancelatedAllowedOnPickup: Boolean = false,
    @SerializedName(value = "times_and_distances")
    val timeAndDistances: TimeDistances?,
    @SerializedName(value = "use_ivr_to_call_taxi")
    val isUvrToCallTaxi: Boolean,
    @SerializedName(value = "max_call_time")
    val maxCallTime: Int?,
    @SerializedName(value = "viajero")
    val traveler: String?,
    @SerializedName (value = "direccion", alternate = [ "address" ])
    val address: Address?,
    @SerializedName(value = "destination")
    val destination: Address?,
    @SerializedName(value = "fare")
    val fare: Fare?,
    @SerializedName(value = "calculated_fare")
    val calculated_fare: Fare?,
    @SerializedName(value = "other_amount_breakdown")
    val otherAmountBreakdown: ArrayList<Breakdown>?,
    @SerializedName(value = "can_be_paid")
    val canBePaid: Boolean = false,
    @SerializedName(value = "taxidriver_cancellation_reason")
    val taxidriverCancellationReason: String? = null,
    @SerializedName(value = "customer_cancellation_reason")
    val customerCancellationReason: String? = null,
    @SerializedName(value = "numeric_amounts")
    val numericAmounts: NumericAmount? = null,
    @SerializedName(value = "amounts")
    val amounts: Amounts? = null,
    @SerializedName(value = "currency")
    val currency: String? = null,
    @SerializedName(value = "locale")
    val locale: String? = null,
    @SerializedName(value = "agrupation")
    val agrupation: Agrupation? = null,

    @SerializedName(value = "hours_count")
    val hoursCount: String? = null,

    @SerializedName(value = "hours_price")
    val hoursPrice: String? = null,
    @SerializedName(value = "rate")
    val rate: Int = 0,

    @SerializedName(value = "date")
    val date: String? = null,
    @SerializedName(value = "time")
    val time: String? = null,

    var route: DirectionsResponse? = null,
    @SerializedName(value = "customer_rate")
    val rateCustomer: CustomerRate? = null,
    @SerializedName(value = "payment_method")
    val paymentMethod: Payment? = null,
    @SerializedName(value = "paid")
    val paid: Boolean = false,
    @SerializedName(value = "show_no_taxi_message_incentivator")
    val showIncentivatorMessage: Boolean = false,
    val chat: Chat? = null,
    @SerializedName(value = "prepaid")
    val prepaid: Boolean = false,
    @SerializedName(value = "cancellation_penalty")
    val penalty: CancellationPenalty? = null,
    @SerializedName(value = "has_penalty")
    val has_penalty: Boolean = false,
    @SerializedName(value = "cancellable")
    val cancellable: Boolean = false,
) : Parcelable {

    // Fills the first 21 parameters by position, giving rawStatus 0, passengers "1",
    // characteristics an empty string and false to the three booleans among them; every later
    // property takes its declared default. Gson uses a class's no-arg constructor when one exists,
    // so JSON that omits a key leaves these values in place.
    constructor() : this(
        null, null, 0, "1", "", null, null, null, false, null, false, null, null, null, null, null, null, null,
        false, null, null
    )

    // Named CREATOR so it becomes the static CREATOR field that the Android platform looks up when
    // recreating a Service from a Parcel.
    companion object CREATOR : Parcelable.Creator<Service> {
        // Each argument consumes the parcel exactly where writeToParcel left it, so the reads must
        // mirror the writes one for one; a single missing or extra read shifts every later field.
        // Flagged fields read an int first and build the object only when it is non-zero. address,
        // destination and rateCustomer use readParcelable instead, because writeParcelable records
        // its own null marker and class name.
        override fun createFromParcel(parcel: Parcel): Service {
            return Service(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) Schedule.CREATOR.createFromParcel(parcel) else null,

                if (parcel.readInt() != 0) Taxi.CREATOR.createFromParcel(parcel) else null,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) TimeDistances.CREATOR.createFromParcel(parcel) else null,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readParcelable(Service::class.java.classLoader),
                parcel.readParcelable(Service::class.java.classLoader),
                if (parcel.readInt() != 0) Fare.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) Fare.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) {
                    // The count written after the flag sizes the list, and the loop reads that
                    // many Breakdown entries. For example, the ints 1, 2 followed by two entries
                    // give a two-item list, while 1, 0 give an empty list rather than null.
                    parcel.readInt().let {
                        val breakdowns = ArrayList<Breakdown>(it)
                        var i = it
                        while (i != 0) {
                            breakdowns.add(Breakdown.CREATOR.createFromParcel(parcel))
                            i--
                        }
                        breakdowns
                    }
                } else {
                    null
                },
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) NumericAmount.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) Amounts.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) Agrupation.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) DirectionsResponse.CREATOR.createFromParcel(parcel) else null,
                parcel.readParcelable(Service::class.java.classLoader),
                if (parcel.readInt() != 0) Payment.CREATOR.createFromParcel(parcel) else null,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) Chat.CREATOR.createFromParcel(parcel) else null,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) CancellationPenalty.CREATOR.createFromParcel(parcel) else null,
                parcel.readInt() != 0,
                parcel.readInt() != 0,

                )
        }

        // Used when a Parcel holds an array of Service; every slot starts null.
        override fun newArray(size: Int): Array<Service?> {
            return arrayOfNulls(size)
        }
    }

    // Returns 0 because no field carries a file descriptor that would need the
    // CONTENTS_FILE_DESCRIPTOR bit.
    override fun describeContents(): Int {
        return 0
    }

    // Nullable values are preceded by a 1/0 presence flag.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString handles null itself, so string fields need no presence flag and pair
        // directly with readString on the read side.
        parcel.writeString(this.permalink)
        parcel.writeString(this.id)
        parcel.writeInt(this.rawStatus)
        parcel.writeString(this.passengers)
        parcel.writeString(this.characteristics)
        parcel.writeString(this.statusName)
        if (this.schedule != null) {
            parcel.writeInt(1)
            // Nested objects are written with flags 0, while the writeParcelable calls below pass
            // the caller's flags through.
            this.schedule.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.taxi != null) {
            parcel.writeInt(1)
            // taxi is a var, so Kotlin cannot smart-cast it after the null check and the !! is
            // needed; the val properties are smart-cast without it.
            this.taxi!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.cancelatedAllowedOnPickup) parcel.writeInt(1) else parcel.writeInt(0)
        if (this.timeAndDistances != null) {
            parcel.writeInt(1)
            this.timeAndDistances.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.isUvrToCallTaxi) parcel.writeInt(1) else parcel.writeInt(0)
        if (this.maxCallTime != null) {
            parcel.writeInt(1)
            // A maxCallTime of 30 is written as 1 then 30, and null as a lone 0; the reader
            // rebuilds it with the same two-step read.
            parcel.writeInt(this.maxCallTime)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(this.traveler)
        // writeParcelable writes the class name before the object, or a null marker, which
        // readParcelable with Service's class loader resolves on the way back.
        parcel.writeParcelable(this.address, flags)

        parcel.writeParcelable(this.destination, flags)
        if (this.fare != null) {
            parcel.writeInt(1)
            this.fare.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.calculated_fare != null) {
            parcel.writeInt(1)
            this.calculated_fare.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // A non-null list writes the flag, then its size, then each Breakdown in order;
        // createFromParcel reads the size back to know how many entries follow.
        if (this.otherAmountBreakdown != null) {
            parcel.writeInt(1)
            parcel.writeInt(otherAmountBreakdown.size)
            otherAmountBreakdown.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (this.canBePaid) parcel.writeInt(1) else parcel.writeInt(0)
        parcel.writeString(this.taxidriverCancellationReason)
        parcel.writeString(this.customerCancellationReason)
        if (this.numericAmounts != null) {
            parcel.writeInt(1)
            this.numericAmounts.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        if (this.amounts != null) {
            parcel.writeInt(1)
            this.amounts.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(this.currency)
        parcel.writeString(this.locale)
        if (this.agrupation != null) {
            parcel.writeInt(1)
            this.agrupation.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(this.hoursCount)
        parcel.writeString(this.hoursPrice)
        // rate, like rawStatus, is a non-null Int, so it is written with no presence flag.
        parcel.writeInt(this.rate)
        parcel.writeString(this.date)

        parcel.writeString(this.time)

        if (this.route != null) {
            parcel.writeInt(1)
            // route is also a var, hence the !! after the null check.
            this.route!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeParcelable(this.rateCustomer, flags)

        if (this.paymentMethod != null) {
            parcel.writeInt(1)
            this.paymentMethod.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.paid) parcel.writeInt(1) else parcel.writeInt(0)
        if (this.showIncentivatorMessage) parcel.writeInt(1) else parcel.writeInt(0)
        if (this.chat != null) {
            parcel.writeInt(1)
            this.chat.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        if (this.prepaid) parcel.writeInt(1) else parcel.writeInt(0)
        if (this.penalty != null) {
            parcel.writeInt(1)
            this.penalty.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.has_penalty) parcel.writeInt(1) else parcel.writeInt(0)
        // Last value written; it matches the final readInt in createFromParcel, so new fields
        // appended here must also be read after it.
        if (this.cancellable) parcel.writeInt(1) else parcel.writeInt(0)

    }
}
