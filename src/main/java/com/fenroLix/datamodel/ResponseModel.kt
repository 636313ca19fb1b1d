/*
 * Gson model holding one nullable message from the JSON key message.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class ResponseModel(@SerializedName("message") var message: String?)
