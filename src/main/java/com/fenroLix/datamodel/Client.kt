/*
 * Client is a data holder for a client record. Gson fills it from JSON through the SerializedName
 * keys, and Android can pass it between components as a Parcelable. A Parcel stores no field
 * names, so writeToParcel and CREATOR.createFromParcel must handle the same fields in the same
 * order with the same types. Booleans travel as ints, and the nested Related and Employee objects
 * are each preceded by a presence flag. selected and fbUid have no SerializedName, so Gson maps
 * them by their own names, but both are still parceled.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Client(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("phone")
    var phone: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("avatar")
    var avatar: String? = null,
    @SerializedName("logo")
    var logo: String? = null,
    @SerializedName("auth_token")
    var auth_token: String? = null,
    @SerializedName("company")
    var isCompany: Boolean = false,
    @SerializedName("rating")
    var rating: String? = null,
    @SerializedName("renew_privacy")
    var renewPrivacy: Boolean = false,
    @SerializedName("related")
    var related: Related? = null,
    @SerializedName("cifnif")
    var cifnif: String? = null,
    @SerializedName("invoice_address")
    var invoiceAddress: String? = null,
    @SerializedName("invoice")
    var invoice: Boolean = false,
    @SerializedName("address")
    var address: String? = null,
    @SerializedName("employee")
    var employee: Employee? = null,
    var selected: Boolean = false,
    var fbUid: String? = null
) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(phone)
        dest.writeString(name)
        dest.writeString(email)
        dest.writeString(avatar)
        dest.writeString(logo)
        dest.writeString(auth_token)
        // Each boolean is written as 1 or 0, and createFromParcel turns any nonzero int back into
        // true.
        dest.writeInt(if (isCompany) 1 else 0)
        dest.writeString(rating)
        dest.writeInt(if (renewPrivacy) 1 else 0)
        // A non-null related is written as a 1 flag followed by its own parcel data, and a null
        // one as a lone 0. Inside run, writeToParcel resolves to Related's method because the
        // Related instance is the receiver.
        related?.run {
            dest.writeInt(1)
            writeToParcel(dest, 0)
        } ?: run {
            dest.writeInt(0)
        }
        dest.writeString(cifnif)
        dest.writeString(invoiceAddress)
        dest.writeInt(if (invoice) 1 else 0)
        dest.writeString(address)
        employee?.run {
            dest.writeInt(1)
            writeToParcel(dest, 0)
        } ?: run {
            dest.writeInt(0)
        }
        // A new field must be added at the same position in both writeToParcel and
        // createFromParcel, or every later read is shifted.
        dest.writeInt(if (selected) 1 else 0)
        dest.writeString(fbUid)
    }

    companion object CREATOR: Parcelable.Creator<Client> {
        /**
         * Kotlin evaluates these named arguments top to bottom, so the reads happen in the order
         * writeToParcel wrote the values.
         */
        override fun createFromParcel(parcel: Parcel): Client = Client(
            id = parcel.readString(),
            phone = parcel.readString(),
            name = parcel.readString(),
            email = parcel.readString(),
            avatar = parcel.readString(),
            logo = parcel.readString(),
            auth_token = parcel.readString(),
            isCompany = parcel.readInt() != 0,
            rating = parcel.readString(),
            renewPrivacy = parcel.readInt() != 0,
            related = parcel.run {
                // The flag decides whether a Related was written. On a nonzero flag, the same
                // parcel goes to Related.CREATOR, which continues reading from the current
                // position.
                if (readInt() != 0) Related.CREATOR.createFromParcel(parcel) else null
            },
            cifnif = parcel.readString(),
            invoiceAddress = parcel.readString(),
            invoice = parcel.readInt() != 0,
            address = parcel.readString(),
            employee = parcel.run {
                // This uses the same flag scheme as related, so the Employee data is read only
                // when writeToParcel found a non-null employee.
                if (readInt() != 0) Employee.CREATOR.createFromParcel(parcel) else null
            },
            selected = parcel.readInt() != 0,
            fbUid = parcel.readString(),
        )


        override fun newArray(size: Int): Array<Client?> {
            return arrayOfNulls(size)
        }
    }
}
