/*
 * Wraps one token string that Gson maps from the JSON key token.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class Token(@SerializedName("token")
                 val token: String)
