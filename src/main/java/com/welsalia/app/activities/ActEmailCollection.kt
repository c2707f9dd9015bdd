/*
 * ActEmailCollection is a screen that asks for a first name and an email and signs the user up to
 * a mailing list. Opening it sets IS_EMAIL_VIEW_VISIBLE to "1" at once, whether or not the user
 * submits. The cancel button opens ActMain and closes this screen. The submit button runs
 * validateFields and then submitEmail. That call shows a loader and enqueues SignUpCallback, which
 * closes the loader and, on success, also opens ActMain. The listeners and the callback hold the
 * activity and call the companion functions.
 */
package com.welsalia.app.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.frameworks.PostSignUpRequest
import com.welsalia.app.frameworks.PostSignUpResponse
import com.welsalia.app.helper.AppHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Because it extends ActBase, super.onCreate also registers the download listener, checks the
 * service and sends queued completed classes.
 */
class ActEmailCollection : ActBase() {

    // The views of act_email_collection, looked up by their ids.
    private val ivCancel: View? get() = findViewById(R.id.ivCancel)
    private val tvEmailSubmit: View? get() = findViewById(R.id.tvEmailSubmit)
    private val etfname: EditText? get() = findViewById(R.id.etfname)
    private val edtEmail: EditText get() = findViewById(R.id.edtEmail)

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Replaces the act_base layout that ActBase.onCreate set.
        setContentView(R.layout.act_email_collection)
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE","1")

        ivCancel?.setOnClickListener(GoToMainClickListener(this))
        tvEmailSubmit?.setOnClickListener(SubmitClickListener(this))

        // When App.forceTablet is set, the screen is locked to landscape.
        if(App.forceTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Holds the activity so it can close the loader, show toasts and navigate once the request
     * returns.
     */
    class SignUpCallback(private val collection: ActEmailCollection): Callback<PostSignUpResponse> {
        override fun onResponse(call: Call<PostSignUpResponse>?, response: Response<PostSignUpResponse>?) {
            collection.closesignLoader()
            // Leaving the screen requires a non-null response and body(). Otherwise the loader
            // closes and the user stays, told that the site could not be reached.
            if (response != null && response.body() != null) {
                Prefs.putString("IS_EMAIL_VIEW_VISIBLE","1")
                AppHelper.showToast(collection, "Success", 2)
                openMainAndFinish(collection)
            } else AppHelper.showToast(collection, "Website could not be reached at this time .Please try again shortly.", 0)
        }

        override fun onFailure(call: Call<PostSignUpResponse>?, t: Throwable?) {
            collection.closesignLoader()
            t?.printStackTrace()
            AppHelper.showToast(collection, "Website could not be reached at this time .Please try again shortly.", 0)
        }
    }

    companion object{
        fun openMainAndFinish(collection: ActEmailCollection){
            collection.startActivity(Intent(collection, ActMain::class.java))
            collection.finish()
        }
        /**
         * Checks in order and stops at the first failure, showing that check's toast. For example,
         * first name "Ann" with an empty email shows the empty-email message and returns false;
         * the format check runs only on a non-empty email.
         */
        fun validateFields(collection: ActEmailCollection ) :Boolean{
            //------for first Name-----//

            if (collection.etfname?.text.toString().isEmpty()) {
                AppHelper.showToast(collection,
                    collection.getString(R.string.empty_first_name),
                    0)
                return false
            }

            //--------for email------//
            if (collection.edtEmail?.text.toString().isEmpty()) {
                AppHelper.showToast(collection,
                    collection.getString(R.string.empty_email_address),
                    0)
                return false
            }
            //----for valid email---//
            else if (!AppHelper.isValidEmail(collection.edtEmail.text.toString())) {
                AppHelper.showToast(collection,
                    collection.getString(R.string.invalid_email_message),
                    0)
                return false
            }
            return true
        }
        /**
         * Logs the analytics event only when App.fcmEnabled is true. The name and email are
         * trimmed before they are sent.
         */
        fun submitEmail(collection: ActEmailCollection) {
            if (App.fcmEnabled) {
                App.firebaseAnalytics.logEvent("submittedEmail", null)
            }
            val requestData = PostSignUpRequest()
            requestData.fname = collection.etfname?.text.toString().trim()
            requestData.email = collection.edtEmail?.text.toString().trim()
            collection.showsignInLoader("Submitting")

            // The call is null when checkConnectivity() or its api is null; the last two arguments
            // are fixed values.
            val call = WebAPIClient.create(collection).checkConnectivity()?.api?.subscribeToMailingList(requestData.fname, requestData.email,
                    "3", "AppEmailCollectAndroid")
            // The callback is only created and enqueued when a call exists; offline, the loader closes.
            val callBack = call?.let { SignUpCallback(collection) }
            callBack?.let { call?.enqueue(it) } ?: collection.closesignLoader()
        }
    }
    /**
     * Leaves for ActMain without sending anything.
     */
    class GoToMainClickListener(private val collection: ActEmailCollection): View.OnClickListener {
        override fun onClick(v: View?) {
            openMainAndFinish(collection)
        }
    }
    /**
     * Sends only when every field passes validation.
     */
    class SubmitClickListener(private val collection: ActEmailCollection): View.OnClickListener {
        override fun onClick(v: View?) {
            if(validateFields(collection)) {
              submitEmail(collection)
            }
        }
    }
}
