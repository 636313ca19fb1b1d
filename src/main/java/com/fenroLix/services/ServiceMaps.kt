/*
 * Builds a Retrofit client for a directions endpoint whose JSON replies Gson parses into
 * DirectionsResponse. create() reads url each time it is called, so a url changed beforehand
 * points the new client at that server. Body-level logging is attached to the shared http builder.
 */
package com.fenroLix.services

import com.fenroLix.datamodel.maps.DirectionsResponse

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object ServiceMaps {

    /** Base URL setting: runs and tests point it at the replacement server. */
    var url = "https://maps.googleapis.com/maps/api/directions/"
    val http = OkHttpClient.Builder()
    private val builder: Retrofit.Builder = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())

    fun create(): APiMaps {

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        http.addInterceptor(logging)

        val client = http.build()

        // baseUrl is set again here, so a url changed after the builder was created still takes
        // effect.
        return builder
            .baseUrl(url)
            .client(client)
            .build()
            .create(APiMaps::class.java)

    }

    interface APiMaps {

        /**
         * Retrofit URL-encodes all five arguments into the query string of the GET on "json".
         */
        @GET("json")
        fun getRoute(@Query("origin") origin: String, @Query("destination") destination: String,
                     @Query("mode") mode: String, @Query("client") client: String,
                     @Query("signature") signature: String) : Call<DirectionsResponse>
    }


}
