package com.fenroLix.apijson

import android.os.Build

import com.fenroLix.FenrolixApplication
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * This is a singleton whose init runs on first access and reads prefs.token. It must not be
 * touched before prefs can be read.
 */
object ApiServiceConexion {

    const val origin = "Android"
    var retrofit: Retrofit? = null
    /**
     * create() adds interceptors to this shared builder, so every call stacks another pair.
     * setTokenInteceptorToHttp and changeApiBaseUrl replace it with a fresh builder first.
     */
    var http: OkHttpClient.Builder = OkHttpClient.Builder()
    var userAgent = " Rideapp 3.7.0 (72);  Api Version ${Build.VERSION.SDK_INT}"
    /**
     * This is the fallback host. builder() overwrites it with a stored non-empty urlBase, and the
     * override stays even if the stored value is later cleared.
     */
    private var url =  "https://passenger.example"
    var permalink: String? = null
    var apiService: ApiClient?

    init {
        val locale = Locale.getDefault()
        val token = prefs.token
        permalink = UtilsFunction.getPermalink()
        apiService = create(token, locale)
    }

    private fun builder(): Retrofit.Builder {
        val urlBaseShared = FenrolixApplication.prefs?.urlBase
        if (!urlBaseShared.isNullOrEmpty()) url = urlBaseShared
        // Converters are tried in the order they are added. Scalars comes first, so String and
        // primitive bodies are handled as plain text before Gson sees them.
        return Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(getGsonBuider()))
            .addConverterFactory(GsonConverterFactory.create())
    }

    /**
     * This client has no HeadersInterceptor, so no Authorization, Origin, Accept-Language or
     * App-Agrupation header is added.
     */
    fun apiWithOutHeader(): ApiClient {
        val http = OkHttpClient.Builder()
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        http.addInterceptor(logging)
        // callTimeout bounds the whole call. A request therefore fails after 30 s, even though
        // connect, read and write may each take up to 90 s.
        http.callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
        return builder().client(http.build()).build().create(ApiClient::class.java)
    }

    fun changeApiBaseUrl() {
        // The client is rebuilt on a fresh builder through builder(), which rereads the stored
        // urlBase. The token passed is null.
        http = OkHttpClient.Builder()
        apiService = create(null, Locale.getDefault())
    }

    fun create(token: String?, locale: Locale? = null): ApiClient {
        http.addInterceptor(HeadersInterceptor(token, locale ?: Locale.getDefault()))  // locale?: Locale.getDefault() indica que si no traigo el locale (viene null) entonces le paso un valor por defecto

        // The logger is added after HeadersInterceptor, so the logged request includes the headers
        // it adds.
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        // Keep the session token out of the request logs
        logging.redactHeader("Authorization")
        http.addInterceptor(logging)
        return createRetrofit()
    }

    private fun createRetrofit(): ApiClient {
        http.callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)

        retrofit = builder().client(http.build()).build()
        return retrofit!!.create(ApiClient::class.java)
    }

    /**
     * A fresh builder drops the interceptors from earlier create() calls, so only this token is
     * sent. A null token sends no Authorization header.
     */
    fun setTokenInteceptorToHttp(token: String?) {
        http = OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
        apiService = create(token, FenrolixApplication.locale)
    }

    private fun getGsonBuider(): Gson {
        val gsonBuilder = GsonBuilder()
        val jsonDeserializerSimpledBoolean = BooleanSerializer()
        gsonBuilder.registerTypeAdapter(Boolean::class.javaObjectType, jsonDeserializerSimpledBoolean)
        gsonBuilder.registerTypeAdapter(Boolean::class.javaPrimitiveType, jsonDeserializerSimpledBoolean)
        return gsonBuilder.create()
    }

    private fun getGsonNuller(): Gson {
        return GsonBuilder().serializeNulls().create()
    }

    // Adds only the Authorization header, when a token is present
    class TokenInterceptor(private val token: String?) : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val request = original.newBuilder()
            if (token != null) {
                request.addHeader("Authorization", token)
            }
            request.url(original.url().newBuilder().build())
            return chain.proceed(request.build())
        }
    }


    /*Esta Clase me permite crear un headersInterceptor Con un string que  se pasa Como parametro*/
    class HeadersInterceptor(private val token: String?, val locale: Locale) :
        Interceptor {

        /**
         * token and locale are fixed when the interceptor is created, so changing either needs a
         * new client. permalink and userAgent are read on every request. addHeader appends, so a
         * header already on the request is sent twice.
         */
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val request = original.newBuilder()
            request.addHeader("Origin", origin)
            request.addHeader("User-Agent", userAgent)
            // locale.language holds only the language code, for example "es" for a Spanish-Spain
            // locale, with no region.
            request.addHeader(
                "Accept-Language",
                locale.language
            ) // Aqui le pasas el lenguaje que uses en el dispositivo!
            request.addHeader("Accept", "application/json; q=0.5")
            request.addHeader("App-Agrupation", permalink
                ?: "04c9a123") // Valor hardcoded por si no hay valor en permalink
            if (token != null) {
                request.addHeader("Authorization", token)
            }
            request.url(chain.request().url().newBuilder().build())
            return chain.proceed(request.build())
        }
    }

}
