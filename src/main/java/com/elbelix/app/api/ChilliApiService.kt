/*
 * Declares the shop backend's endpoints as a Retrofit interface and builds the one instance
 * callers use. Each method names one path and sends fixed @Field names, a caller-built @FieldMap
 * or @Query parameters. It returns an RxJava2 Observable whose body Gson parses into the declared
 * type, or into a raw JsonObject that the caller reads itself. The request runs on each
 * subscription, on the subscribing thread unless the caller picks a scheduler. create wires the
 * base URL setting, an OkHttp client with Basic auth and the converter and adapter together.
 */
package com.elbelix.app.api

import android.content.Context
import com.elbelix.app.api.response.AddToCartResponse
import com.elbelix.app.api.response.CountryCodeRes
import com.elbelix.app.api.response.FavouriteResponse
import com.elbelix.app.api.response.LoginResponse
import com.elbelix.app.api.response.OderDetailsResponse
import com.elbelix.app.api.response.PlaceOrderResponse
import com.elbelix.app.api.response.ShowCartResponse
import com.elbelix.app.api.response.TruckDetailResponse
import com.elbelix.app.api.response.UserOrdersResponse
import com.elbelix.app.api.response.VerifyOtpResponse
import com.elbelix.app.api.response.model.PushTokenResponse
import com.elbelix.app.home.model.StoreDetail
import com.elbelix.app.pickup.model.AddressModel
import com.elbelix.app.product.model.ProductOption
import com.elbelix.app.product.model.SuccessModel
import com.elbelix.app.product.model.TipModel
import com.elbelix.app.utils.API_BASE_URL
import com.elbelix.app.utils.AUTH_PASSWORD
import com.elbelix.app.utils.AUTH_USERNAME
import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The shop's backend API. Form keys are the values of the key constants in utils/Commons.kt.
 */
interface ChilliApiService {

    /**
     * The three values go out under fixed form names. The reply stays a raw JsonObject, so the
     * caller picks the token field out itself.
     */
    @FormUrlEncoded
    @POST("getAccessToken")
    fun getAccessToken(
        @Field("device_token") token: String,
        @Field("app_type") type: String,
        @Field("datetime") datetime: String
    ): Observable<JsonObject>

    /**
     * Each map entry becomes one form field under its key. Callers must fill the keys the server
     * expects, because nothing here checks them.
     */
    @FormUrlEncoded
    @POST("registerDeviceToken")
    fun registerDeviceToken(@FieldMap map: Map<String, String>): Observable<PushTokenResponse>

    @GET("getAllCountryCode")
    fun getAllCountryCode(): Observable<CountryCodeRes>

    @FormUrlEncoded
    @POST("loginOrRegister")
    fun loginOrRegister(@FieldMap map: Map<String, String>): Observable<LoginResponse>

    @FormUrlEncoded
    @POST("verifyCustomerOtp")
    fun verifyCustomerOtp(@FieldMap map: Map<String, String>): Observable<VerifyOtpResponse>

    /**
     * The customer id goes under the form name "id". The same name is used by
     * deleteDeliveryAddress for an address id.
     */
    @FormUrlEncoded
    @POST("deleteAccount")
    fun deleteAccount(@Field("id") id: String): Observable<JsonObject>

    /**
     * Both values are appended as query parameters. An empty string is still sent, as "logo_url=".
     */
    @GET("getStoreDetail")
    fun getStoreDetail(@Query("logo_url") logoUrl: String, @Query("id") id: String): Observable<StoreDetail>

    @FormUrlEncoded
    @POST("favouriteTruck")
    fun favouriteTruck(@FieldMap map: Map<String, String>): Observable<FavouriteResponse>

    @FormUrlEncoded
    @POST("getTruckDetail")
    fun getTruckDetail(@FieldMap map: Map<String, String>): Observable<TruckDetailResponse>

    @GET("getOrderOptions")
    fun getOrderOptions(@Query("item_id") itemId: String): Observable<ProductOption>

    /**
     * addToCart and updateCart share AddToCartResponse, so both hand back the order id the cart
     * line belongs to.
     */
    @FormUrlEncoded
    @POST("addToCart")
    fun addToCart(@FieldMap map: Map<String, String>): Observable<AddToCartResponse>

    @FormUrlEncoded
    @POST("updateCart")
    fun updateCart(@FieldMap map: Map<String, String>): Observable<AddToCartResponse>

    @FormUrlEncoded
    @POST("showCartItems")
    fun showCartItems(@FieldMap map: Map<String, String>): Observable<ShowCartResponse>

    @FormUrlEncoded
    @POST("getCartSize")
    fun getCartSize(@FieldMap map: Map<String, String>): Observable<SuccessModel>

    @FormUrlEncoded
    @POST("removeProduct")
    fun removeProduct(@FieldMap map: Map<String, String>): Observable<JsonObject>

    @FormUrlEncoded
    @POST("updateOrder")
    fun updateOrder(@FieldMap map: Map<String, String>): Observable<JsonObject>

    /**
     * The customer id is sent as a query parameter even when it is empty.
     */
    @GET("getAddressList")
    fun getAddressList(@Query("customer_id") customerId: String): Observable<AddressModel>

    @FormUrlEncoded
    @POST("addDeliveryAddress")
    fun addDeliveryAddress(@FieldMap map: Map<String, String>): Observable<JsonObject>

    @FormUrlEncoded
    @POST("updateDeliveryAddress")
    fun updateDeliveryAddress(@FieldMap map: Map<String, String>): Observable<JsonObject>

    @FormUrlEncoded
    @POST("deleteDeliveryAddress")
    fun deleteDeliveryAddress(@Field("id") id: String): Observable<JsonObject>

    @GET("getTipData")
    fun getTipData(@Query("truck_id") truckId: String): Observable<TipModel>

    @FormUrlEncoded
    @POST("getOffers")
    fun getOffers(@FieldMap map: Map<String, String>): Observable<JsonObject>

    @FormUrlEncoded
    @POST("getItemStock")
    fun getItemStock(@FieldMap map: Map<String, String>): Observable<JsonObject>

    @FormUrlEncoded
    @POST("placeOrder")
    fun placeOrder(@FieldMap map: Map<String, String>): Observable<PlaceOrderResponse>

    @GET("getPastOrders")
    fun getPastOrders(@Query("customer_id") customerId: String): Observable<UserOrdersResponse>

    @GET("getOrderDetails")
    fun getOrderDetails(@Query("order_id") orderId: String): Observable<OderDetailsResponse>

    @FormUrlEncoded
    @POST("cancelOrder")
    fun cancelOrder(@FieldMap map: Map<String, String>): Observable<JsonObject>

    /**
     * Each call to create builds a new client. A changed base URL therefore reaches only services
     * created after the change.
     */
    companion object {
        /**
         * The base URL comes from the "settings" preferences file (not the app's own preferences,
         * which are cleared on account deletion), with API_BASE_URL as the default.
         */
        fun create(context: Context): ChilliApiService {
            // Retrofit's baseUrl rejects a URL whose path does not end in "/". A malformed value
            // throws when create runs, not on the first request.
            val baseUrl = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("api_base_url", API_BASE_URL) ?: API_BASE_URL
            // Same Basic credentials as the image client, sent when the server challenges.
            val client = OkHttpClient.Builder()
                .authenticator { _, response ->
                    response.request().newBuilder()
                        .header("Authorization", Credentials.basic(AUTH_USERNAME, AUTH_PASSWORD))
                        .build()
                }
                .build()
            // A non-2xx reply reaches subscribers as an HttpException through onError. A body that
            // does not fit the declared type fails the same way.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ChilliApiService::class.java)
        }
    }
}
