/*
 * Builds a Retrofit client that POSTs a raw XML string to a SOAP endpoint and returns the raw
 * response body as a String; the scalars converter handles both. Each create() call builds a
 * client from the shared http builder, adds header logging and HeadersInterceptor, and uses the
 * current url as the base.
 */
package com.fenroLix.services

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

object ServiceRedsys {

    /** Base URL setting: runs and tests point it at the replacement server. */
    var url = "https://sis.redsys.es/sis/services/"
    val http = OkHttpClient.Builder()
    private val builder: Retrofit.Builder = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(ScalarsConverterFactory.create())

    fun create(): APiRedsys {

        val logging = HttpLoggingInterceptor()
        // At HEADERS level the request and response lines and headers are logged, but not the XML
        // bodies.
        logging.level = HttpLoggingInterceptor.Level.HEADERS
        // A copy of the shared builder, so each call adds its interceptors once.
        val httpClient = http.build().newBuilder()
        httpClient.addInterceptor(logging)
        httpClient.addInterceptor(HeadersInterceptor())

        val client = httpClient.build()

        return builder
            .baseUrl(url)
            .client(client)
            .build()
            .create(APiRedsys::class.java)

    }

    interface APiRedsys {

        @POST("SerClsWSEntrada")
        fun sendData(@Body xml: String) : Call<String>

    }

    /**
     * Adds an XML content type and an empty SOAPAction header to every request that passes through
     * the client.
     */
    class HeadersInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val requestBuilder = original.newBuilder()
                .addHeader("Content-Type", "text/xml;charset=utf-8")
                .addHeader("SOAPAction", "")
            // The URL is rebuilt unchanged, so the new request differs from the original only in
            // its added headers.
            val request = requestBuilder
                .url(original.url().newBuilder().build())
                .build()
            return chain.proceed(request)
        }
    }

}
