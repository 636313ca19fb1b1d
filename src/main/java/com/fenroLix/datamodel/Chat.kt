/*
 * Describes a chat channel by its URL and transport, with an optional pending-message count. It is
 * passed between Android components as a Parcelable, and the read order mirrors the write order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

data class Chat (
         val url: String,
         val transport: String,
         var pending_messages: Int?
): Parcelable {

     override fun writeToParcel(parcel: Parcel, flags: Int) {
         parcel.writeString(url)
         parcel.writeString(transport)
         // A presence flag comes before the count, so 3 writes 1 then 3, and null writes only 0.
         if (pending_messages != null) {
             parcel.writeInt(1)
             parcel.writeInt(pending_messages!!)
         } else {
             parcel.writeInt(0)
         }
     }

     override fun describeContents(): Int {
         return 0
     }

     companion object CREATOR : Parcelable.Creator<Chat> {
         override fun createFromParcel(parcel: Parcel): Chat {
             return Chat(
                 parcel.readString()!!,
                 parcel.readString()!!,
                 if (parcel.readInt() != 0) parcel.readInt() else null
             )
         }

         override fun newArray(size: Int): Array<Chat?> {
             return arrayOfNulls(size)
         }
     }

}
