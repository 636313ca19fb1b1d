package com.fenroLix.datamodel

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A wallet movement of an account; also kept in the local database.
 */
@Entity
data class Movement(
    @PrimaryKey
    val id: String,
    @SerializedName("account_id", alternate = ["accountId"])
    val accountId: Int,
    val date: String?,
    val timestamp: String?,
    val amount: String?,
    val concept: String?,
    @Embedded(prefix = "meta_")
    val metaType: MetaType?
)
