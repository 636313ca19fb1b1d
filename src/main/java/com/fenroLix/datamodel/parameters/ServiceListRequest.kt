package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.SerializedName

/**
 * By default this asks for ten entries starting at offset zero.
 */
class ServiceListRequest(
    @SerializedName("limit")
    var limit: Int = 10,
    //Recibimos 10 por default
    @SerializedName("offset")
    var offset: Int = 0,
    //Datos paginados, empezamos por la pagina 0
    @SerializedName("locale")
    var locale: String = ""
)
