/*
 * Carries a traveler's name and phone, which Gson maps from the keys nombre and telefono_aviso,
 * and makes them Parcelable so they can pass between Android components.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Traveler(

		@SerializedName("nombre")
	var name: String?,
	
		@SerializedName("telefono_aviso")
	var phone: String?) : Parcelable {

	/**
	 * Reads name, then phone, matching writeToParcel, so changing either order swaps the two
	 * fields.
	 */
	constructor(source: Parcel) : this(
		source.readString(),
		source.readString()
	)

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(name)
		dest.writeString(phone)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Traveler> = object : Parcelable.Creator<Traveler> {
			override fun createFromParcel(source: Parcel): Traveler {
				return Traveler(source)
			}

			override fun newArray(size: Int): Array<Traveler?> {
				return arrayOfNulls(size)
			}
		}
	}
}
