/*
 * Wraps a Retrofit instance so each method sends one request to WebAPIInterface and enqueues it
 * with the caller's callback, which runs on the main thread. The companion builds the network
 * stack in a fixed order: Retrofit with the App base URL and Gson, then OkHttp with an offline
 * request rewrite, a response Cache-Control rewrite, a 10 MiB disk cache, one-minute timeouts and
 * basic logging. The two interceptors work as a pair: online responses are stored but count as
 * stale at once, and offline requests accept cached copies up to seven days stale.
 * checkConnectivity returns null when offline, so calls can be chained with ?.
 */
package com.welsalia.app.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonObject
import com.welsalia.app.App
import com.welsalia.app.frameworks.GetCompletedClassesResponse
import com.welsalia.app.frameworks.GetJWTTokenJsonResponse
import com.welsalia.app.frameworks.GetJWTTokenRequest
import com.welsalia.app.frameworks.GetSubsriptionResponse
import com.welsalia.app.frameworks.GetTotalTreesPlanted
import com.welsalia.app.helper.AppHelper
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

class WebAPIClient(
    private val jsonClient: Retrofit,
    val context: Context
) {

    /**
     * Each access calls create again and returns a new proxy, so holding one reference avoids
     * rebuilding it per call.
     */
    val api: WebAPIInterface
        get() = jsonClient.create(WebAPIInterface::class.java)

    /**
     * Enables chains such as client.checkConnectivity()?.fetchFavorites(...), where the request is
     * silently skipped when AppHelper reports no connection.
     */
    fun checkConnectivity(): WebAPIClient? {
        return if (AppHelper.checkInternet(context).not()) null
        else this
    }

    /**
     * The token goes into the Authorization header as given; enqueue returns at once and the reply
     * comes later through the callback.
     */
    fun fetchTreesPlanted(token: String, callback: Callback<GetTotalTreesPlanted>) {
        api.getUserTreesPlanted(token).enqueue(callback)
    }

    fun fetchCompletedClasses(token: String, callback: Callback<GetCompletedClassesResponse>) {
        api.getCompletedClasses(token).enqueue(callback)
    }

    fun postCompletedClasses(token: String, list: JsonObject, callback: Callback<GetCompletedClassesResponse>) {
        api.postCompletedClasses(token, list).enqueue(callback)
    }

    fun fetchFavorites(token: String, callback: Callback<List<Any>>) {
        api.getFavorites(token).enqueue(callback)
    }

    fun postFavorites(token: String, list: JsonObject, callback: Callback<List<Any>>) {
        api.postFavorites(token, list).enqueue(callback)
    }

    fun fetchSubscription(token: String, callback: Callback<GetSubsriptionResponse>) {
        api.getSubscription(token).enqueue(callback)
    }

    fun createSubscription(
        authToken: String,
        googleToken: String?,
        callback: Callback<GetSubsriptionResponse>
    ) {
        api.createSubscription(authToken, googleToken).enqueue(callback)
    }

    fun createAmazonSubscription(
        authToken: String,
        amazonToken: String?,
        callback: Callback<GetSubsriptionResponse>
    ) {
        api.createAmazonSubscription(authToken, amazonToken).enqueue(callback)
    }

    /**
     * Only username and password are read from the request object, and they are sent as form
     * fields.
     */
    fun fetchJwtToken(request: GetJWTTokenRequest, callback: Callback<GetJWTTokenJsonResponse>) {
        api.getJwtToken(request.username, request.password).enqueue(callback)
    }

    companion object ClientFactory{
        private val TAG: String = WebAPIClient::class.java.simpleName

        fun create(context: Context): WebAPIClient{
            val okHttpBuilder = buildHttpClient(context)
            val client =  okHttpBuilder?.build()
            // The base URL is read once here, so a later change in App.getBaseUrl only affects
            // clients created after it.
            val builder: Retrofit.Builder = Retrofit.Builder().baseUrl(App.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // Replies reach the callbacks on the main thread, as Retrofit does on a device.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            val retrofit = builder.build()
            return WebAPIClient(retrofit, context)
        }

        fun buildHttpClient(context: Context): OkHttpClient.Builder? {

            // The application interceptor below runs before OkHttp's cache lookup, which is why it
            // can change what the cache may answer with.
            val builder = OkHttpClient().newBuilder()

            // When offline, let requests be answered from a cache up to a week old
            builder.addInterceptor {
                var request = it.request()

                var cacheControl: CacheControl? = null
                // Online requests pass through unchanged; offline ones drop their own cache
                // headers and replace them with max-stale of 7 days.
                if (!AppHelper.checkInternet(context)) {
                    cacheControl = CacheControl.Builder()
                        .maxStale(7, TimeUnit.DAYS)
                        .build()
                    request = request.newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                        .cacheControl(cacheControl)
                        .build()
                }
                // If the cache has no copy younger than the allowed staleness, OkHttp still tries
                // the network, which then fails as usual.
                it.proceed(request)
            };

            builder.connectTimeout(1, TimeUnit.MINUTES)
            builder.readTimeout(1, TimeUnit.MINUTES)

            // A network interceptor only sees responses that come from the server, so its rewrite
            // decides how the cache stores them.
            builder.addNetworkInterceptor { chain ->
                val request = chain.request()
                val originalResponse = chain.proceed(request)
                // Example: a reply stored online with max-age 0 is stale at once; a day later
                // offline, its age of one day is within the 7-day max-stale, so it is served.
                val cacheControl =
                    if (AppHelper.checkInternet(context)) CacheControl.Builder()
                    .maxAge(0, TimeUnit.SECONDS)
                    .build() else CacheControl.Builder()
                    .maxAge(7, TimeUnit.DAYS)
                    .build()
                originalResponse.newBuilder()
                    .removeHeader("Pragma")
                    .removeHeader("Cache-Control")
                    .header("Cache-Control", cacheControl.toString())
                    .build()
            }.cache(createCache(context));

            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
            // Added after the offline interceptor, so it logs the request as rewritten; BASIC
            // prints request lines and response status only.
            builder.addInterceptor(loggingInterceptor)

            return builder
        }

        private fun createCache(context: Context): Cache? {
            return try {
                // 10 * 1024 * 1024 gives 10485760 bytes, kept in the "http-cache" folder under the
                // app's cache directory.
                Cache(File(context.cacheDir, "http-cache"), 10 * 1024 * 1024.toLong())
            } catch (ex: Exception) {
                // Any failure is logged and the client is built without a cache.
                Log.e(TAG, "Could not create Cache!")
                null
            }
        }
    }
}
