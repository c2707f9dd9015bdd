/*
 * Registration form. validateFields checks the three fields in a fixed order, signUp sends them,
 * and SignUpCallback routes the reply. The loader opened in signUp is closed first thing in both
 * callback methods, before any toast or navigation. On success this screen is replaced by ActLogin
 * and finished, so Back does not return to the filled form. On an error the screen stays open with
 * its fields intact.
 */
package com.welsalia.app.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.welsalia.app.R
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.frameworks.ErrorResponse
import com.welsalia.app.frameworks.SignUpResponse
import com.welsalia.app.helper.AppHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Creates an account. A registered user goes on to sign in (ActLogin); otherwise the server's
 * error message shows.
 */
class ActRegistration : ActBase() {

    /**
     * Each access looks the view up again, so these getters are valid only after setContentView.
     */
    private val edtUsername: EditText get() = findViewById(R.id.edtUsername)
    private val edtEmail: EditText get() = findViewById(R.id.edtEmail)
    private val edtPassword: EditText get() = findViewById(R.id.edtPassword)

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_registration)

        findViewById<View>(R.id.ivBack)?.setOnClickListener { finish() }
        findViewById<View>(R.id.txtRegister)?.setOnClickListener {
            if (validateFields(this)) {
                signUp(this)
            }
        }
    }

    /**
     * Success needs both a 200 and a body. Any other reply shows a message taken from the error
     * body, and the fixed text shows when that body gives no parsed message. A network failure
     * only closes the loader.
     */
    class SignUpCallback(private val activity: ActRegistration) : Callback<SignUpResponse> {
        override fun onResponse(call: Call<SignUpResponse>?, response: Response<SignUpResponse>?) {
            activity.closesignLoader()
            if (response != null && response.code() == 200 && response.body() != null) {
                // The toast shows the server's own success message.
                AppHelper.showToast(activity, response.body()!!.message, 1)
                activity.startActivity(Intent(activity, ActLogin::class.java))
                activity.finish()
            } else if (response != null) {
                val error = Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                // For example, a name already taken shows the server's text, while a 200 without a
                // body has no error body and so shows the fixed text.
                AppHelper.showToast(activity, error?.message ?: "Website could not be reached at this time .Please try again shortly.", 0)
            }
        }

        override fun onFailure(call: Call<SignUpResponse>?, t: Throwable?) {
            activity.closesignLoader()
            t?.printStackTrace()
        }
    }

    companion object {
        /**
         * Checks run in order and stop at the first failure, so only one toast shows.
         */
        fun validateFields(activity: ActRegistration): Boolean {
            // Trimming makes a name of only spaces count as empty.
            if (activity.edtUsername.text.toString().trim().isEmpty()) {
                AppHelper.showToast(activity, "Please enter a username.", 0)
                return false
            }
            // The empty check comes before the format check, so each case gets its own message.
            if (activity.edtEmail.text.toString().trim().isEmpty()) {
                AppHelper.showToast(activity, activity.getString(R.string.empty_email_address), 0)
                return false
            } else if (!AppHelper.isValidEmail(activity.edtEmail.text.toString().trim())) {
                AppHelper.showToast(activity, activity.getString(R.string.invalid_email_message), 0)
                return false
            }
            // The password is not trimmed, so spaces alone count as a password here.
            if (activity.edtPassword.text.toString().isEmpty()) {
                AppHelper.showToast(activity, "Please enter a password.", 0)
                return false
            }
            return true
        }

        fun signUp(activity: ActRegistration) {
            // Offline, checkConnectivity() shows the internet toast and nothing is sent.
            val api = WebAPIClient.create(activity).checkConnectivity()?.api ?: return
            // The loader opens only once connectivity has passed, so the offline return leaves
            // nothing to close.
            activity.showsignInLoader("Registering")
            // The username and email are trimmed as validateFields checked them; the password is
            // sent as typed.
            api.signUp(activity.edtUsername.text.toString().trim(), activity.edtEmail.text.toString().trim(),
                activity.edtPassword.text.toString()).enqueue(SignUpCallback(activity))
        }
    }
}
