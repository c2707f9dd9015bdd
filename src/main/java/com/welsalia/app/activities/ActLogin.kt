/*
 * Signs the user in, then copies their server-side state onto the device before handing over to
 * the launcher. A click runs validateFields and then login, which sends the token request with a
 * TokenCallback. Each callback in the chain starts the next request through the companion
 * functions, so the same activity instance is passed along and must stay alive until
 * navigateToHome finishes it. TokenCallback stores the token before any later request is built,
 * because each of those sends AppHelper.getJwtToken() as its Bearer header. The loader opened in
 * login stays up across the whole chain.
 */
package com.welsalia.app.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.R
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.frameworks.GetJWTTokenErrorResponse
import com.welsalia.app.frameworks.GetJWTTokenJsonResponse
import com.welsalia.app.frameworks.GetJWTTokenRequest
import com.welsalia.app.helper.AppHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sign in. A token reply stores JWT_TOKEN and USER_NAME and runs the chain: completed classes
 * (CompletedClassesCallback), favourites (MyClassesCallback), the user's trees
 * (TotalTreesCallback), then home.
 */
class ActLogin : ActBase() {

    /**
     * These are getters, not cached fields: each access looks the view up again, so they work only
     * after setContentView has run in onCreate.
     */
    private val edtUsername: EditText get() = findViewById(R.id.edtUsername)
    private val edtPassword: EditText get() = findViewById(R.id.edtPassword)

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_login)

        // The safe calls mean that a layout without one of these views leaves that action unwired
        // instead of crashing.
        findViewById<View>(R.id.ivBack)?.setOnClickListener { finish() }
        findViewById<View>(R.id.txtRegister)?.setOnClickListener {
            startActivity(Intent(this, ActRegistration::class.java))
        }
        findViewById<View>(R.id.txtLogin)?.setOnClickListener {
            // Validation runs first, so an incomplete form never opens the loader or touches the
            // network.
            if (validateFields(this)) {
                login(this)
            }
        }
    }

    /**
     * A 200 with a token goes on to the completed classes. Otherwise the loader closes: a 403
     * shows the server's message.
     */
    class TokenCallback(private val activity: ActLogin, private val username: String) : Callback<GetJWTTokenJsonResponse> {
        override fun onResponse(call: Call<GetJWTTokenJsonResponse>?, response: Response<GetJWTTokenJsonResponse>?) {
            // Both the response and its body may be null in this signature; all four conditions
            // must hold, so a 200 whose token is empty takes the failure branch.
            val body = response?.body()
            if (response != null && response.code() == 200 && body != null && body.token.isNotEmpty()) {
                Prefs.putString("JWT_TOKEN", body.token)
                // This is the trimmed name that login actually sent, not a fresh read of the
                // field.
                Prefs.putString("USER_NAME", username)
                fetchCompletedClasses(activity)
            } else {
                // Codes other than 403 and 404 close the loader without showing any message.
                activity.closesignLoader()
                if (response?.code() == 403) {
                    // If Gson gets a null error body it gives null, and the toast text falls back
                    // to an empty string.
                    val error = Gson().fromJson(response.errorBody()?.string(), GetJWTTokenErrorResponse::class.java)
                    AppHelper.showToast(activity, error?.message ?: "", 0)
                } else if (response?.code() == 404) {
                    AppHelper.showToast(activity, "Website could not be reached at this time .Please try again shortly.", 0)
                }
            }
        }

        override fun onFailure(call: Call<GetJWTTokenJsonResponse>?, t: Throwable?) {
            // Only the loader closes here; the form keeps its text, so the user can tap again.
            activity.closesignLoader()
            t?.printStackTrace()
        }
    }

    companion object {
        /**
         * Checks run in order and stop at the first failure, so only one toast shows.
         */
        fun validateFields(activity: ActLogin): Boolean {
            if (activity.edtUsername.text.toString().trim().isEmpty()) {
                AppHelper.showToast(activity, "Please enter your username.", 0)
                return false
            }
            // The password is not trimmed, so a password made only of spaces passes this check.
            if (activity.edtPassword.text.toString().isEmpty()) {
                AppHelper.showToast(activity, "Please enter your password.", 0)
                return false
            }
            return true
        }

        fun login(activity: ActLogin) {
            // This matches validateFields: the username is sent trimmed and the password exactly
            // as typed.
            val request = GetJWTTokenRequest(activity.edtUsername.text.toString().trim(), activity.edtPassword.text.toString())
            // Offline, checkConnectivity() shows the internet toast and nothing is sent.
            val client = WebAPIClient.create(activity).checkConnectivity() ?: return
            // The loader opens only after the connectivity check has passed, so the offline return
            // never leaves it showing.
            activity.showsignInLoader("Signing In")
            client.fetchJwtToken(request, TokenCallback(activity, request.username))
        }

        fun fetchCompletedClasses(activity: ActLogin) {
            // This is the first request after the token; it must run after TokenCallback has
            // stored JWT_TOKEN.
            WebAPIClient.create(activity).fetchCompletedClasses("Bearer " + AppHelper.getJwtToken(), CompletedClassesCallback(activity))
        }

        /**
         * Sends one locally completed class to the server; the reply is not needed.
         */
        fun saveCompletedClass(activity: ActLogin, videoID: String) {
            // For example, videoID "10301" gives the body {"videoID":"10301","plantaTree":<member
            // flag>}.
            val params = JsonObject()
            params.addProperty("videoID", videoID)
            params.addProperty("plantaTree", AppHelper.isPremiumMember())
            WebAPIClient.create(activity).postCompletedClasses("Bearer " + AppHelper.getJwtToken(), params, NoOpCallback())
        }

        @Suppress("UNCHECKED_CAST")
        fun fetchMyClasses(activity: ActLogin) {
            // MyClassesCallback takes the untyped body that the favourites route answers.
            (WebAPIClient.create(activity).api.getFavorites("Bearer " + AppHelper.getJwtToken()) as Call<Any>)
                .enqueue(MyClassesCallback(activity))
        }

        fun fetchTotalTrees(activity: ActLogin) {
            WebAPIClient.create(activity).fetchTreesPlanted("Bearer " + AppHelper.getJwtToken(), TotalTreesCallback(activity))
        }

        /**
         * The end of the chain: the home screen starts afresh, so every screen reads the signed-in
         * state and the membership is checked again.
         */
        fun navigateToHome(activity: ActLogin) {
            // The loader belongs to this activity's window, so it is closed before finish tears
            // that window down.
            activity.closesignLoader()
            val intent = Intent(activity, ActMain::class.java)
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, including the
            // ActMain that opened this screen, so Back cannot return to the signed-out screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
