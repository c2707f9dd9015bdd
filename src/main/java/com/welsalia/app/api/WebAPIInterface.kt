/*
 * Declares the server endpoints as Retrofit calls relative to the base URL set in WebAPIClient.
 * User-specific endpoints take the Authorization header as a plain string from the caller.
 * Form-encoded POSTs send named fields, while the JSON POSTs send a JsonObject body serialized by
 * the Gson converter. Most paths are WordPress REST routes under wp-json, and the same path is
 * often paired as a GET that reads and a POST that writes.
 */
package com.welsalia.app.api

import com.google.gson.JsonObject
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.frameworks.GetCompletedClassesResponse
import com.welsalia.app.frameworks.GetJWTTokenJsonResponse
import com.welsalia.app.frameworks.GetSubsriptionResponse
import com.welsalia.app.frameworks.GetTotalTreesPlanted
import com.welsalia.app.frameworks.PostSignUpResponse
import com.welsalia.app.frameworks.SignUpResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface WebAPIInterface {

    @GET("wp-json/wp/v2/plantatree")
    fun getTotalTreesPlanted(): Call<GetTotalTreesPlanted>

    /**
     * Shares its path with createAmazonSubscription; the two differ only in the field name that
     * carries the receipt.
     */
    @FormUrlEncoded
    @POST("wp-json/wp/v2/user/subscription/create")
    fun createSubscription(
        @Header("Authorization") authorization: String,
        @Field("googleEncryptedReceipt") googleToken: String?,
    ): Call<GetSubsriptionResponse>

    /**
     * The only path outside wp-json, fetched from the same base URL as a static JSON file.
     */
    @GET("DataModel/CategoriesProgramsClasses.json")
    fun getCategories(): Call<AllData>

    @GET("wp-json/wp/v2/user/plantatree")
    fun getUserTreesPlanted(@Header("Authorization") authorization: String): Call<GetTotalTreesPlanted>

    /**
     * The body is written by the Gson converter as given, with no wrapping.
     */
    @POST("wp-json/wp/v2/user/classes")
    fun postCompletedClasses(
        @Header("Authorization") authorization: String,
        @Body list: JsonObject
    ): Call<GetCompletedClassesResponse>

    @FormUrlEncoded
    @POST("wp-json/wp/v2/user/register")
    fun signUp(
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<SignUpResponse>

    @FormUrlEncoded
    @POST("wp-json/subscribe/activecampaign")
    fun subscribeToMailingList(
        @Field("fname") firstName: String,
        @Field("email") email: String,
        @Field("list") list: String,
        @Field("tag") tag: String
    ): Call<PostSignUpResponse>

    @GET("wp-json/wp/v2/user/classes")
    fun getCompletedClasses(@Header("Authorization") authorization: String): Call<GetCompletedClassesResponse>

    /**
     * Without a concrete element type, Gson decodes each array element into generic structures
     * such as maps, strings and doubles.
     */
    @POST("wp-json/wp/v2/user/favorites")
    fun postFavorites(
        @Header("Authorization") authorization: String,
        @Body list: JsonObject
    ): Call<List<Any>>

    @FormUrlEncoded
    @POST("wp-json/wp/v2/user/subscription/create")
    fun createAmazonSubscription(
        @Header("Authorization") authorization: String,
        @Field("amazonEncryptedReceipt") amazonToken: String?
    ): Call<GetSubsriptionResponse>

    @GET("wp-json/wp/v2/user/favorites")
    fun getFavorites(@Header("Authorization") authorization: String): Call<List<Any>>

    /**
     * Both fields may be null; the reply type is the JWT token response.
     */
    @FormUrlEncoded
    @POST("wp-json/jwt-auth/v1/token")
    fun getJwtToken(
        @Field("username") username: String?,
        @Field("password") password: String?
    ): Call<GetJWTTokenJsonResponse>

    @GET("wp-json/wp/v2/user/subscription")
    fun getSubscription(@Header("Authorization") authorization: String): Call<GetSubsriptionResponse>
}
