/*
 * Agrupation carries a group's settings, parsed from JSON under the keys given by its
 * SerializedName annotations, and implements Parcelable so an instance can be passed between
 * Android components. writeToParcel writes every field in constructor order, and the Parcel
 * constructor reads them back in exactly that order, so a field added, removed or reordered in one
 * must be mirrored in the other. Booleans travel as ints 1 or 0, strings rely on the Parcel's own
 * null handling, and the nullable list, Ints and nested objects are each preceded by a 1/0
 * presence flag.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Agrupation(val id: String?,
                      val name: String?,
                      val logo: String?,
                      @SerializedName("extras")
                      val extras: ArrayList<Extra>? = null,
                      @SerializedName("show_extra_passengers")
                      val showExtraPassenger: Boolean,
                      @SerializedName("max_num_passengers")
                      var maxNumPassengers: Int? = null,
                      @SerializedName("show_special_languages")
                      val showExtraLanguage: Boolean,
                      @SerializedName("relatedAgrupations")
                      val relatedAgrupations: Boolean,
                      @SerializedName("optional_destination")
                      val optionalDestination: Boolean,
                      @SerializedName("reference_required")
                      val referenceRequired: Boolean,
                      @SerializedName("cancellation_reason_required")
                      val cancellationReasonRequired: Boolean,
                      val isNearest: Boolean,
                      @SerializedName("can_pay_customer_default_payment")
                      val canPaycustomerPayment: Boolean,
                      @SerializedName("tip_incentive_help_link")
                      val tipIncentiveHelpLink: String? = null,
                      @SerializedName("tip_incentive")
                      val tipIncentive: Boolean = false,
                      @SerializedName("tip_step")
                      val tipStep: Float,
                      @SerializedName("currency")
                      val currency: String? = null,
                      @SerializedName("show_near_taxis_for_customer")
                      val showNearTaxisCustomer: Boolean = false,
                      @SerializedName("search_policy")
                      val searchPolicy: String? = "",
                      @SerializedName("account_id")
                      val accountId: Int? = 0,
                      @SerializedName("only_scheduled_services")
                      var onlyScheduledServices: Boolean = false,
                      @SerializedName("fare")
                      var fare: Fare? = null,
                      @SerializedName("balance")
                      var balance: Balance? = null,
                      var isExpand: Boolean = false
) : Parcelable {
    // Android looks up the static CREATOR field to rebuild instances; naming the companion CREATOR
    // provides it, and newArray returns a null-filled array of the requested size.
    companion object CREATOR : Parcelable.Creator<Agrupation> {
        override fun createFromParcel(parcel: Parcel): Agrupation {
            return Agrupation(parcel)
        }

        override fun newArray(size: Int): Array<Agrupation?> {
            return arrayOfNulls(size)
        }
    }

    // Reads values in the same sequence writeToParcel wrote them; for example, a null extras list
    // occupies one int 0, while a two-item list occupies 1, 2 and then two parcelables.
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() != 0) {
                // num is the item count written right after the presence flag, and the loop counts
                // it down to zero.
                val num = parcel.readInt()
                val items = ArrayList<Extra>(num)
                var count = num
                while (count != 0) {
                    // Each item is read with Agrupation's class loader, and the non-null assertion
                    // throws if the parcel yields a null element.
                    items.add(parcel.readParcelable(Agrupation::class.java.classLoader)!!)
                    --count
                }
                items
            } else
                null,
            parcel.readInt() != 0,
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readFloat(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readString(),
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readInt() != 0,
            if (parcel.readInt() != 0) Fare.CREATOR.createFromParcel(parcel) as Fare else null,
            if (parcel.readInt() != 0) Balance.CREATOR.createFromParcel(parcel) else null,
            parcel.readInt() != 0
            ) {

    }

    // Returning 0 declares that the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(logo)
        // Writes the presence flag, then the size, then each Extra, matching the counted loop in
        // the Parcel constructor.
        if (extras != null) {
            parcel.writeInt(1)
            val items = extras.size
            parcel.writeInt(items)
            for (i in 0 until items) {
                parcel.writeParcelable(extras[i], flags)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (showExtraPassenger) 1 else 0)
        // The flag lets null be told apart from a number: a value of 4 writes 1 then 4, while null
        // writes only 0.
        if (maxNumPassengers != null) {
            parcel.writeInt(1)
            parcel.writeInt(maxNumPassengers!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (showExtraLanguage) 1 else 0)
        parcel.writeInt(if (relatedAgrupations) 1 else 0)
        parcel.writeInt(if (optionalDestination) 1 else 0)
        parcel.writeInt(if (referenceRequired) 1 else 0)
        parcel.writeInt(if (cancellationReasonRequired) 1 else 0)
        parcel.writeInt(if (isNearest) 1 else 0)
        parcel.writeInt(if (canPaycustomerPayment) 1 else 0)
        // writeString accepts null itself, so string fields need no separate presence flag.
        parcel.writeString(tipIncentiveHelpLink)
        parcel.writeInt(if (tipIncentive) 1 else 0)
        // tipStep is a non-null Float, so it is written raw and read back with readFloat.
        parcel.writeFloat(tipStep)
        parcel.writeString(currency)
        parcel.writeInt(if (showNearTaxisCustomer) 1 else 0)
        parcel.writeString(searchPolicy)
        if (accountId != null) {
            parcel.writeInt(1)
            parcel.writeInt(accountId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (onlyScheduledServices) 1 else 0)
        // Fare writes its own fields inline into this parcel, and the constructor reads them back
        // through Fare.CREATOR from the same position; flags is passed as 0 here, not the caller's
        // flags.
        if (fare != null) {
            parcel.writeInt(1)
            fare!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // Balance follows the same flag-then-inline pattern as fare.
        if (balance != null) {
            parcel.writeInt(1)
            balance!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // isExpand is written last, so the constructor must read it last.
        parcel.writeInt(if (isExpand) 1 else 0)
    }
}
