/*
 * Declares the HTTP endpoints of the app's backend as a Retrofit interface: account and sign-up,
 * geocoding, fares, service booking and tracking, favorites, payments, messages, support tickets
 * and audio chat. Retrofit builds each request from the method's annotations. Methods without
 * suspend return a Call that the caller must execute or enqueue. Suspend methods run the request
 * when awaited and return a Response. Paths with a leading slash resolve against the host root of
 * the base URL, paths without one against the whole base URL, and @Url parameters replace the base
 * URL for that call.
 */
package com.fenroLix.apijson

import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Balance
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.FareResponse
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.GeocodeSearchResult
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.MessagesList
import com.fenroLix.datamodel.MetaType
import com.fenroLix.datamodel.Movement
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.NearestTaxi
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.ReplyMessage
import com.fenroLix.datamodel.ResponseAudioChat
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.ServiceDetail
import com.fenroLix.datamodel.TicketResponse
import com.fenroLix.datamodel.Tickets
import com.fenroLix.datamodel.Token
import com.fenroLix.datamodel.UrlPayment
import com.fenroLix.datamodel.maps.PositionsResponse
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters
import com.fenroLix.datamodel.parameters.LoginFacebookRequest

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiClient {

    /**
     * A non-2xx status does not throw here; body() is null and errorBody() holds the server's
     * reply, so callers must check isSuccessful first.
     */
    @GET("/account/info")
    suspend fun getInfoHelp() : Response<ArrayList<MetaType>>


    @GET("/v4/configuration/{permalink}")
    fun configuration(@Path("permalink") permalink: String): Call<ConfigurationApp>


    @POST("/authenticate")
    fun login(
        @Body body: AuthenticationRequest
    ): Call<Client>

    /**
     * No leading slash, so this path is appended to the base URL's path instead of the host root;
     * encoded = false lets Retrofit percent-encode the email.
     */
    @GET("customer/available/email")
    fun emailAvailable(
        @Query("value", encoded = false) email: String
    ): Call<ResponseModel>

    @POST("/customer/signup")
    fun signup(
        @Body body: RegistrationData
    ): Call<Client>

    @POST("/customer/confirm")
    fun confirm(
        @Body body: ConfirmationRequest
    ): Call<Client>

    @POST("/customer/resend_activation_code")
    fun resendCode(
        @Body body: ConfirmationRequest
    ): Call<ResponseModel>

    /**
     * The Content-Type header is added although a GET carries no body.
     */
    @GET("customer/available/telefono")
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    fun phoneAvailable(@Query("value", encoded = false) telefono: String): Call<ResponseModel>

    @POST("/geocode/reverse")
    fun geocodeReverse(
        @Body body: GeocodeReverseParameters
    ): Call<GeoResponse>

    /**
     * A null latitude or longitude drops that query parameter, so a search without a known
     * position sends only address and extras.
     */
    @GET("/geocode/search")
    fun geocodeSearch(
        @Query("address") address: String,
        @Query("near[latitude]") latitud: Double?,
        @Query("near[longitude]") longitud: Double?,
        @Query("extras") extras: Boolean
    ): Call<GeocodeSearchResult>

    /**
     * Coordinates are strings and go into the URL exactly as the caller formats them.
     */
    @GET("/taxis/nearest")
    fun getTaxiNearest(
        @Query("agrupacion_id") agrupacionId: String,
        @Query("latitude") lat: String,
        @Query("longitude") lng: String
    ): Call<NearestTaxi>

    @GET("/fares/get")
    fun getFare(
        @Query("origin[latitude]") originLat: Double,
        @Query("origin[longitude]") originLong: Double,
        @Query("destination[latitude]") destLat: Double,
        @Query("destination[longitude]") destLong: Double,
        @Query("agrupacion_id") agrupacionId: String
    ): Call<FareResponse>

    /**
     * A POST whose data travels only in the query string; each argument left null is omitted,
     * while accounting is always sent as true or false.
     */
    @POST("/v4/agrupations/search")
    fun agrupationsSearch(
        @Query("agrupation_id") agrupationId: String?,
        @Query("origin_latitude") origin_latitude: String?,
        @Query("origin_longitude") origin_longitude: String?,
        @Query("destination_latitude") destination_latitude: String?,
        @Query("destination_longitude") destination_longitude: String?,
        @Query("accounting") accounting: Boolean,
        @Query("alsa_locator") locator: String?,
        @Query("at") dateTime: String?,
        @Query("ignore_available_hours_closed") ignoreAvailable: Boolean?
    ): Call<ArrayList<Agrupation>>

    @POST("/services")
    fun createService(@Body requestService: ServiceApplication): Call<Service>

    @GET("/favorites")
    suspend fun getFavorites(): Response<ArrayList<Favorite>>

    @GET("/v3/services/scheduled")
    fun scheduleServices(): Call<ArrayList<Service>>

    /**
     * The caller builds the RequestBody, including its media type; Retrofit sends it unchanged.
     */
    @POST("/favorites")
    fun createFavorite(@Body favorite: RequestBody): Call<Message>


    /**
     * Update and delete use the singular /favorite/{id}, while listing and creating use
     * /favorites.
     */
    @DELETE("/favorite/{id}")
    suspend fun deleteFavorite(@Path("id") idFavorite: String): Response<Message>

    @PUT("/favorite/{id}")
    suspend fun updateFavorite(
        @Path("id") idFavorite: String,
        @Body favorite: RequestBody
    ): Response<Message>


    @GET("/service/{id}/positions")
    fun getPositions(
        @Path("id") idService: String
    ): Call<PositionsResponse>


    @PUT("/service/{id}/cancel")
    @FormUrlEncoded
    fun cancelService(
        @Path("id") idService: String,
        @Field("reason") reasonKey: String
    ): Call<ServiceCacelated>


    @PUT("/service/{id}/confirm")
    fun confirmService(
        @Path("id") idService: String
    ): Call<Service>

    @GET("/service/{id}")
    fun serviceStatus(
        @Path("id") idService: String
    ): Call<Service>

    @POST("/service/{id}/call_driver")
    fun callTaxi(
        @Path("id") idService: String
    ): Call<Message>


    @PUT("/customer/fcm_token")
    fun sendToken(
        @Body token: Token
    ): Call<Message>

    /**
     * The token to remove travels in the query string, since this DELETE has no body.
     */
    @DELETE("/customer/fcm_token")
    fun deleteToken(

        @Query("token") token: String
    ): Call<Message>

    /**
     * Both bounds null asks for movements with no time window; the bound strings are sent
     * verbatim.
     */
    @GET("/account/movements/{id}")
    fun getMovements(
        @Path("id") id: String,
        @Query("newer_than") newerThan: String?,
        @Query("older_than") olderThan: String?
    ): Call<ArrayList<Movement>>


    /**
     * This is the same request as getMovements, for coroutine callers. A null bound is left out of
     * the URL.
     */
    @GET("/account/movements/{id}")
    suspend fun getMovementsResponse(
        @Path("id") id: String,
        @Query("newer_than") newerThan: String?,
        @Query("older_than") olderThan: String?
    ): Response<ArrayList<Movement>>


    /**
     * Relative path, resolved against the full base URL.
     */
    @GET("account/balance/{id}")
    suspend fun getBalance(
        @Path("id") id: String
    ): Response<Balance>

    /**
     * limit is an Int but offset a String, so the caller passes the offset already formatted.
     */
    @GET("/services")
    fun seviceList(
        @Query("limit") limit: Int,
        @Query("offset") offset: String
    ): Call<ArrayList<Service>>


    @GET("/payments/available")
    fun getPaymentsAvailable(
        @Query("servicio_id") idService: String
    ): Call<PaymentsAvailable>

    @GET("/payments/available_for_agrupation")
    fun getPaymentsAvailableForAgrupation(
        @Query("agrupacion_id") agrupacionId: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): Call<PaymentsAvailable>


    /**
     * Sends only_cards as true or false on every call.
     */
    @GET("/customer/payment_methods")
    fun getPaymentsAvailableForCustomer(
        @Query("agrupacion_id") agrupacionId: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String,
        @Query("only_cards") onlycard: Boolean
    ): Call<PaymentsAvailableForCustomer>

    /**
     * This method and the two below send the same four query values and parse the reply as
     * PaymentsAvailableForCustomer, the type getPaymentsAvailableForCustomer returns.
     */
    @PUT("/customer/payment_method")
    fun addPaymentMethod(
        @Query("id") idMethod: String,
        @Query("agrupacion_id") agrupacionId: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): Call<PaymentsAvailableForCustomer>

    @DELETE("/customer/payment_method")
    fun deleteDefaultPaymentMethod(
        @Query("id") idMethod: String,
        @Query("agrupacion_id") agrupacionId: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): Call<PaymentsAvailableForCustomer>

    @PUT("/customer/default_payment_method")
    fun setDefaultPaymentMethod(
        @Query("id") idMethod: String,
        @Query("agrupacion_id") agrupacionId: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): Call<PaymentsAvailableForCustomer>


    /**
     * The rating goes in the query string; the POST has no body fields.
     */
    @POST("/service/{id}/rate")
    fun rate(
        @Path("id") idService: String,
        @Query("stars") stars: Int
    ): Call<Message>

    /**
     * Listing and replyMessage use the relative path messages, while single messages use
     * /message/{id}.
     */
    @GET("messages")
    fun getMessagesListing(@Query("offset") offset: String): Call<MessagesList>

    @GET("/message/{id}")
    fun getMessageDetails(@Path("id") id: String): Call<Messages>

    @PUT("/message/{id}/readed")
    fun putMessageReaded(@Path("id") id: String): Call<ResponseModel>

    @DELETE("/message/{id}")
    fun deleteMessage(@Path("id") id: String): Call<ResponseModel>

    /**
     * Each non-null RequestBody becomes a named form part; a null idService, files or type is
     * skipped. Each file part carries its own name, so the caller sets the field name when
     * building it.
     */
    @Multipart
    @POST("/support_ticket")
    fun sendReport(
        @Part("support_ticket[subject]") subject: RequestBody,
        @Part("support_ticket[content]") content: RequestBody,
        @Part("support_ticket[servicio_id]") idService: RequestBody?,
        @Part files: Array<MultipartBody.Part>?,
        @Part("support_ticket[ticket_type]") type: RequestBody? = null
    ): Call<TicketResponse>

    /**
     * Omitting limit sends 10; a null status leaves that filter out.
     */
    @GET("/support_tickets")
    fun getTickets(
        @Query("offset") offset: String,
        @Query("agrupation_id") agrupation: String,
        @Query("status") status: String?,
        @Query("limit") limit: Int = 10
    ): Call<ArrayList<Tickets>>

    @GET("/support_ticket/{id}")
    fun showTicket(
        @Path("id") id: String
    ): Call<Tickets>

    @Multipart
    @POST("/support_ticket/{id}/answer")
    fun answerTicket(
        @Path("id") id: String,
        @Part("answer[content]") content: RequestBody,
        @Part files: Array<MultipartBody.Part>?

    ): Call<TicketResponse>

    @GET("/support_ticket/download_attachment/{attachment_id}")
    @Streaming
    suspend fun downloadFileTicket(
        @Path("attachment_id") attachmentId: String
    ): Response<ResponseBody>

    /**
     * Returns a single service; serviceInProcessList below returns all of them as a list.
     */
    @GET("/services/in_process")
    fun seviceInProgress(): Call<Service>

    @GET("/services/in_process_list")
    fun serviceInProcessList(): Call<List<Service>>

    @GET("/service/{id}/detail")
    fun serviceDetail(
        @Path("id") idService: String
    ): Call<ServiceDetail>


    @POST("/customer/facebook_login")
    fun loginFacebook(
        @Body body: LoginFacebookRequest
    ): Call<Client>

    /**
     * Two overloads hit the same endpoint: this one sends every profile field, and the one below
     * sends only the avatar part.
     */
    @Multipart
    @PUT("/customer/update_profile")
    fun updateProfile(
        @Part("name") name: RequestBody,
        @Part("cifnif") cnif: RequestBody,
        @Part("address") addres: RequestBody,
        @Part("invoice_address") addressInvoice: RequestBody,
        @Part("invoice") invoice: RequestBody,
        @Part avatar: MultipartBody.Part?
    ): Call<Client>

    @Multipart
    @PUT("/customer/update_profile")
    fun updateProfile(
        @Part avatar: MultipartBody.Part?

    ): Call<Client>

    /**
     * The gateway's reply string is forwarded as one form field.
     */
    @POST("/payments/redsys/process_response_ws")
    @FormUrlEncoded
    fun processResponseWS(
        @Field("response") response: String
    ): Call<NativePayment>


    /**
     * The three path segments fill the URL in order; tip is appended as a query value.
     */
    @GET("/payments/redsys/send_to_gateway/{servicio}/{idService}/{paymentId}")
    fun sendToGateway(
        @Path("servicio") servicio: String,
        @Path("idService") idService: String,
        @Path("paymentId") paymentId: String,
        @Query("tip") tip: Float
    ): Call<NativePayment>


    @GET
    suspend fun sendToGateway(
        @Url url: String
    ): Response<NativePayment>

    @GET
    fun sendToGateway(
        @Url url: String,
        @Query("tip") tip: Float
    ): Call<NativePayment>

    /**
     * amount is appended to the given URL's query string, after any parameters it already has.
     */
    @GET
    suspend fun getUrlPrepaidPayment(
        @Url url: String,
        @Query("amount") amount: Float
    ): Response<UrlPayment>


    @FormUrlEncoded
    @POST("/payments/redsys/dummy")
    fun redsysDummy(
        @Field("id") id: String
    ): Call<NativePayment>


    @POST("messages")
    fun replyMessage(
        @Body replyMessage: ReplyMessage
    ): Call<Messages>

    @GET("/agrupations/info")
    fun getAgrupation(
        @Query("agrupation_id") agrupationId: String
    ): Call<Agrupation>


    @PUT("/customer/renew_privacy")
    fun renewPrivacy(): Call<ResponseModel>

    @FormUrlEncoded
    @POST("/customer/recover_password")
    fun recoverPassword(
        @Field("email") email: String,
        @Field("agrupacion_id") agrupationId: String
    ): Call<ResponseModel>

    /**
     * Like renewPrivacy, a body-less PUT that relies on the session's Authorization header.
     */
    @PUT("/customer/request_remove_account")
    fun deleteUSer(): Call<ResponseModel>

    /**
     * The caller learns whether the stored token is valid from the status; the token itself is
     * added by the client's interceptor.
     */
    @GET("/token/valid")
    fun validToken(): Call<Client>

    @GET("/chat/audio/{id}/upload_url")
    fun getUrlAudioChat(
        @Path("id") id: String
    ): Call<ResponseAudioChat>

    /**
     * Posts a multipart form to an external URL in the shape of an S3 presigned POST. Parts are
     * written in parameter order, and the file comes last because S3 ignores form fields that
     * follow the file.
     */
    @Multipart
    @POST
    fun uploadAudioChat(
        @Url url: String,
        @Part("key") key: RequestBody,
        @Part("x-amz-storage-class") storageClass: RequestBody,
        @Part("acl") acl: RequestBody,
        @Part("policy") policy: RequestBody,
        @Part("x-amz-credential") credencial: RequestBody,
        @Part("x-amz-algorithm") algorithm: RequestBody,
        @Part("x-amz-date") date: RequestBody,
        @Part("x-amz-security-token") securityToken: RequestBody,
        @Part("x-amz-signature") signature: RequestBody,
        @Part file: MultipartBody.Part?
    ): Call<ResponseModel>

    /**
     * Streams from an arbitrary URL; the caller must consume and close the body.
     */
    @GET
    @Streaming
    suspend fun downloadAudioChat(
        @Url url: String
    ): Response<ResponseBody>


    /**
     * The agrupation id is a path segment here, unlike the query parameter used by most other
     * payment calls.
     */
    @GET("/customer/recharge_methods/{agrupacion_id}")
    suspend fun getRechagePayments(@Path("agrupacion_id") agrupacionId: String): Response<ArrayList<RechargePayment>>


    @GET("/last_addresses")
    suspend fun getLastAddresses(
    ): Response<ArrayList<LastAddresses>>

}
