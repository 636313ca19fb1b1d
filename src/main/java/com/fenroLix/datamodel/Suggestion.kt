/*
 * Base list item for address suggestions, tagged with a type code from the TYPE_ constants for
 * favorite, suggestion, header or last address. It is Parcelable so it can be passed between
 * Android components.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

open class Suggestion(@Suppress("CanBePrimaryConstructorProperty") var typeSuggestion : Int) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Suggestion> = object : Parcelable.Creator<Suggestion> {
            override fun createFromParcel(source: Parcel): Suggestion = Suggestion(source)
            override fun newArray(size: Int): Array<Suggestion?> = arrayOfNulls(size)
        }

        const val TYPE_FAVORITE = 1
        const val TYPE_SUGGESTION = 2
        const val TYPE_HEADER = 3
        const val TYPE_LAST_ADDRESS = 4

    }

    var title: String? = null

    var suggestion: Boolean = false

    constructor(source: Parcel) : this(
        source.readInt()
    )

    /**
     * Only typeSuggestion is parcelled, so title and suggestion come back as null and false after
     * a round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(typeSuggestion)

    }

    override fun describeContents(): Int {
        return 0
    }
}
