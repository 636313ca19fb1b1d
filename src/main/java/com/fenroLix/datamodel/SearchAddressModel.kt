/*
 * Bundles an origin address, a destination address, a selection mode and a position so they can
 * travel in an Android Parcel. The Parcel constructor reads the values in the same order
 * writeToParcel writes them: origin, destination, mode, then position. Changing the order on one
 * side alone would assign values to the wrong fields.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

class SearchAddressModel(var addressOrigin: Address? = null, var addresDestination: Address? = null, var modeSelection: Int = ConfigAddressSelectionView.SELECIONMODE_ORIGIN, var position: Position?) : Parcelable {

	/**
	 * This constructor sets modeSelection to 0, not the primary default of SELECIONMODE_ORIGIN.
	 */
	constructor() : this(null, null, 0, null)

	constructor(source: Parcel) : this(
			source.readParcelable<Address>(Address::class.java.classLoader),
			source.readParcelable<Address>(Address::class.java.classLoader),
		    source.readInt(),
			source.readParcelable<Position?>(Position::class.java.classLoader)
	)

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeParcelable(addressOrigin, 0)
		writeParcelable(addresDestination, 0)
		writeInt(modeSelection)
		writeParcelable(position, 0)
	}

	override fun describeContents() = 0

	companion object {
		/**
		 * JvmField exposes CREATOR as a static field, which Android looks up by name when it
		 * rebuilds the object from a Parcel.
		 */
		@JvmField
		val CREATOR: Parcelable.Creator<SearchAddressModel> = object : Parcelable.Creator<SearchAddressModel> {
			override fun createFromParcel(source: Parcel): SearchAddressModel = SearchAddressModel(source)
			override fun newArray(size: Int): Array<SearchAddressModel?> = arrayOfNulls(size)
		}
	}
}
