/*
 * Favorite is a Suggestion of the favorite type that carries an id, an editable alias, an Address
 * and a default flag. Gson maps the default flag from the default_favorite key. The Parcel layout
 * is id, alias, Address as a nested Parcelable, then the flag stored as the int 1 or 0.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Favorite : Suggestion, Parcelable {
    val id: String?
    var alias: String?
    val address: Address?

    @SerializedName("default_favorite")
    var isDefaultFavorite: Boolean
    /**
     * isSelected is neither written by writeToParcel nor read back, so an unparcelled Favorite
     * always starts with false. Gson honours this Expose annotation only when it is configured to
     * exclude fields that lack Expose.
     */
    @Expose(serialize = false, deserialize = false)
    var isSelected = false

    constructor(id: String?, alias: String?, address: Address?, isDefaultFavorite: Boolean) : super(Suggestion.TYPE_FAVORITE) {
        this.id = id
        this.alias = alias
        this.address = address
        this.isDefaultFavorite = isDefaultFavorite
    }

    /**
     * Reads in the same order writeToParcel writes. Any int other than 1 becomes false.
     */
    constructor(source: Parcel) : this(
        source.readString(), source.readString(),
        source.readParcelable<Address>(Address::class.java.classLoader),
        1 == source.readInt()
    )

    override fun toString(): String {
        return "Favorite(id='$id', alias=$alias, address=$address, isDefaultFavorite=$isDefaultFavorite, isSelected=$isSelected)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(alias)
        dest.writeParcelable(address, 0)
        dest.writeInt(if (isDefaultFavorite) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Favorite> = object : Parcelable.Creator<Favorite> {
            override fun createFromParcel(source: Parcel): Favorite {
                return Favorite(source)
            }

            override fun newArray(size: Int): Array<Favorite?> {
                return arrayOfNulls(size)
            }
        }
    }
}
