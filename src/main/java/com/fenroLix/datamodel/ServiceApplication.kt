/*
 * Holds a service request that is serialized with Gson and passed between Android components as a
 * Parcelable. It is built either from the no-argument constructor's defaults or from the primary
 * constructor. updateServiceApplication then copies destination, origin, grouping, passenger,
 * traveler, language, extra and tip data from a ServiceDetail onto it. writeToParcel and
 * Creator.createFromParcel are a pair that must write and read the same fields in the same order,
 * using an int 1/0 marker ahead of each nullable field written by hand. The companion CREATOR
 * hands the Creator to the Android framework.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.fenroLix.AddressOrigin
import com.fenroLix.utils.UtilsFunction
import com.google.gson.annotations.SerializedName

/**
 * Property names map to the JSON keys in the SerializedName annotations; fare has none, so Gson
 * uses its field name.
 */
class ServiceApplication(
    @SerializedName("calculate_scheduled_as_arrival_time")
    var scheduledAsArrivalTime: Boolean,
    @SerializedName("caracteristicas")
    var options: HashMap<String, Boolean>?,
    @SerializedName("idiomas")
    var languages: HashMap<String, Boolean>?,
    @SerializedName("tipo_aplicacion_cliente_id")
    var appClientId: Int?,
    @SerializedName("direccion")
    var originDirection: AddressOrigin?,
    @SerializedName("destination_address")
    var destinationDirection: String?,
    @SerializedName("destination")
    var destination: PositionDestination?,
    @SerializedName("fecha_servicio_diferido")
    var dateService: String?,
    @SerializedName("passengers")
    var passenger: Int,
    @SerializedName("agrupacion_id")
    var agrupationId: String?,
    @SerializedName("estado")
    val state: Int,
    @SerializedName("tip")
    var tip: Float = 0.0f,
    @SerializedName("viajero")
    var traveler: Traveler?,
    @SerializedName("preferred_taxi_permalink")
    var preferredTaxiPermalink: String? = null,
    @SerializedName("favorite")
    val favorite: Favorite?,
    @SerializedName("alsa_locator")
    var alsaLocator : String? = null,
    var fare : Fare?
) : Parcelable {

    /**
     * Starts an empty request with passenger count 1, state 1, tip 0 and a grouping id taken from
     * UtilsFunction; every other nullable value is null and scheduledAsArrivalTime is false.
     */
    constructor() : this(
        false, null, null, null, null,
        null, null, null, 1, UtilsFunction.getAgrupationID(),1,0f,null,null,null, null,null
    )

    override fun toString(): String {
        return "ServiceApplication(clienId='$', options=$options, " +
                "languages=$languages, appClientId=$appClientId, " +
                "originDirection=$originDirection, destinationDirection=$destinationDirection, " +
                "dateService=$dateService, passenger=$passenger, agrupationId=$agrupationId, " +
                "state=$state, traveler=$traveler, favorite=$favorite)"
    }

    /**
     * Overwrites fields from a ServiceDetail. Most fields change only when the matching source
     * value is present, so data already set is kept otherwise, while appClientId, agrupationId and
     * passenger are always replaced.
     */
    fun updateServiceApplication(service: ServiceDetail) {

        service.destination?.let { destination ->

            // The destination text is only rebuilt when the destination has coordinates
            if (destination.latitude != null && service.destination?.longitude != null) {
                this.destination = PositionDestination(
                    destination.latitude.toDouble(),
                    destination.longitude!!.toDouble()
                )

                // A non-empty name wins; otherwise the text is assembled from street, number,
                // locality and province, skipping empty parts. For example, street "Main", number
                // "5", locality "Town" and no province give "Main 5, Town", and with no street the
                // result is "5, Town".
                destination.name.let { nameDestination ->
                    if (!nameDestination.isNullOrEmpty())
                        this.destinationDirection = nameDestination
                    else {
                        val builder = StringBuilder()

                        if (!destination.street.isNullOrEmpty()) {
                            builder.append(destination.street)
                        }

                        if (!destination.number.isNullOrEmpty()) {
                            // The separator is left off while nothing has been appended yet, so
                            // the text never starts with a space or comma.
                            if (builder.toString().isEmpty()) {
                                builder.append(destination.number)
                            } else {
                                builder.append(" ${destination.number}")
                            }
                        }

                        if (!destination.locality.isNullOrEmpty()) {
                            if (builder.toString().isEmpty()) {
                                builder.append(destination.locality)
                            } else {
                                builder.append(", ${destination.locality}")
                            }
                        }

                        if (!destination.province.isNullOrEmpty()) {
                            if (builder.toString().isEmpty()) {
                                builder.append(destination.province)
                            } else {
                                builder.append(", ${destination.province}")
                            }
                        }
                        this.destinationDirection = builder.toString()
                    }
                }
            }

        }

        service.address?.let { orgSelected ->
            originDirection = AddressOrigin.addressOrigin(orgSelected)
        }

        appClientId = 3

        // Uses the extended grouping's id when present, else falls back to the same generator the
        // no-argument constructor uses.
        service.extendedAgrupation?.let { agrupation ->
            this.agrupationId = agrupation.id

        } ?: run {
            this.agrupationId = UtilsFunction.getAgrupationID()
        }

        this.passenger = service.passengers

        // A Traveler is built when either value is present; with both null the previous traveler
        // is kept.
        if (service.traveler != null || service.travelerPhone != null) {
            this.traveler =
                Traveler(service.traveler, service.travelerPhone)
        }

        // Selected languages and extras each replace the whole map with one entry marked true per
        // item, so earlier entries are dropped; a null list leaves the map untouched.
        service.selectedLanguages?.let { languagesSelected ->

            languages = HashMap()
            languagesSelected.forEach { lg ->
                languages!![lg] = true
            }
        }
        service.extras?.let { charactersitics ->

            options = HashMap()
            charactersitics.forEach { extra ->

                options!![extra] = true
            }
        }

        // The tip is copied only when positive; a zero or negative amount keeps the current tip.
        service.numericAmounts?.let { amounts ->

            amounts.numericTip.let { tip ->
                if (tip > 0) this.tip = service.numericAmounts.numericTip
            }

        }

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each nullable map, appClientId, originDirection and fare is preceded by an int 1 or 0 so the
     * reader knows whether content follows; maps then write their size followed by key and flag
     * pairs, with booleans stored as ints 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (scheduledAsArrivalTime) 1 else 0)
        if (this.options != null) {
            dest.writeInt(1)
            dest.writeInt(this.options!!.size)
            for (entry in this.options!!.entries) {
                dest.writeString(entry.key)
                dest.writeInt(if (entry.value) 1 else 0)
            }
        } else {
            dest.writeInt(0)
        }
        if (this.languages != null) {
            dest.writeInt(1)
            dest.writeInt(this.languages!!.size)
            for (entry in this.languages!!.entries) {
                dest.writeString(entry.key)
                dest.writeInt(if (entry.value) 1 else 0)
            }
        } else {
            dest.writeInt(0)
        }
        if (appClientId != null) {
            dest.writeInt(1)
            dest.writeInt(this.appClientId!!)
        } else {
            dest.writeInt(0)
        }
        if (originDirection != null) {
            dest.writeInt(1)
            originDirection?.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        // From here the order must match the argument order in createFromParcel exactly, because
        // the parcel is read by position.
        dest.writeString(this.destinationDirection)
        dest.writeParcelable(this.destination, flags)
        dest.writeString(this.dateService)
        dest.writeInt(this.passenger)
        dest.writeString(this.agrupationId)
        dest.writeInt(this.state)
        dest.writeFloat(this.tip)
        dest.writeParcelable(this.traveler, flags)
        dest.writeString(this.preferredTaxiPermalink)
        dest.writeParcelable(this.favorite, flags)
        dest.writeString(this.alsaLocator)
        // fare is the last value written, so it is the last value read back.
        if (fare != null) {
            dest.writeInt(1)
            fare?.writeToParcel(dest,0)
        } else {
            dest.writeInt(0)
        }
    }


    /**
     * Rebuilds a ServiceApplication by reading values in the exact order writeToParcel wrote them.
     */
    class Creator : Parcelable.Creator<ServiceApplication> {
        override fun createFromParcel(parcel: Parcel): ServiceApplication {
            val scheduledAsArrivalTime = parcel.readInt() != 0
            var options: HashMap<String, Boolean>? = null
            if (parcel.readInt() != 0) {
                var size = parcel.readInt()
                options = HashMap(size)
                // Reads the counted key and flag pairs; for example, a size of 2 consumes two
                // strings and two ints.
                while (size != 0) {
                    options[parcel.readString()!!] = parcel.readInt() != 0
                    size--
                }
            }
            var languages: HashMap<String, Boolean>? = null
            if (parcel.readInt() != 0) {
                var size = parcel.readInt()
                languages = HashMap(size)
                while (size != 0) {
                    languages[parcel.readString()!!] = parcel.readInt() != 0
                    size--
                }
            }

            var appClientId : Int? = null
            if (parcel.readInt() != 0) {
                appClientId = parcel.readInt()
            }

            var originDirection : AddressOrigin? = null
            if (parcel.readInt() != 0) {
                originDirection = AddressOrigin.CREATOR.createFromParcel(parcel)
            }

            // The remaining reads happen inline in the argument list, relying on Kotlin's
            // left-to-right argument evaluation to consume the parcel in write order.
            return ServiceApplication(
                scheduledAsArrivalTime, options, languages, appClientId, originDirection,
                parcel.readString(), parcel.readParcelable<PositionDestination>(
                    ServiceApplication::class.java.classLoader
                ),
                parcel.readString(), parcel.readInt(),
                parcel.readString(), parcel.readInt(),
                parcel.readFloat(), parcel.readParcelable<Traveler>(ServiceApplication::class.java.classLoader),
                parcel.readString(), parcel.readParcelable<Favorite>(ServiceApplication::class.java.classLoader),parcel.readString(),
                if (parcel.readInt() != 0) Fare.CREATOR.createFromParcel(parcel) else null
            )

        }

        override fun newArray(size: Int): Array<ServiceApplication?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android framework looks
         * for a Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ServiceApplication> = ServiceApplication.Creator()
    }

}
