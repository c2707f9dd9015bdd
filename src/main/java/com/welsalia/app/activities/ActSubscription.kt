/*
 * Runs a store subscription and syncs it with the server. Control passes from subscribe to
 * BillingManager's processor, then to onActivityResult, where the processor may claim the result.
 * From there it goes to PurchaseListener.onProductPurchased, then CreateCallback, which posts the
 * receipt, then StatusCallback, which reads the status, and finally done. Each network step goes
 * on whatever its outcome, so a reported purchase always ends the screen with RESULT_OK. Closing
 * by other means leaves the default cancelled result. Membership is written and announced only
 * when the server confirms it.
 */
package com.welsalia.app.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.R
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.billing.BillingListener
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.model.ClassesUpdatedEvent
import com.welsalia.app.frameworks.GetSubsriptionResponse
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.BillingConfig
import com.welsalia.app.helper.BillingManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Opened from the profile with openActivity. Shows the two stored prices; each button subscribes
 * through BillingManager. A purchase the store reports is posted to the server, the status is read
 * again, and RESULT_OK goes back to the profile. Without a purchase nothing changes.
 */
class ActSubscription : ActBase() {

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_subscription)

        // These texts are the strings stored under these keys, shown unchanged; when a key is
        // absent the text is empty.
        findViewById<TextView>(R.id.txtMonthlyPrice)?.text = Prefs.getString("MONTHLY_PRODUCT_ID", "")
        findViewById<TextView>(R.id.txtYearlyPrice)?.text = Prefs.getString("YEARLY_PRODUCT_ID", "")

        findViewById<View>(R.id.ivClose)?.setOnClickListener { finish() }
        // Monthly uses BillingConfig.productId and yearly uses productIdSecondary.
        findViewById<View>(R.id.txtSubscribeMonthly)?.setOnClickListener { subscribe(BillingConfig.productId) }
        findViewById<View>(R.id.txtSubscribeYearly)?.setOnClickListener { subscribe(BillingConfig.productIdSecondary) }
    }

    /**
     * The listener is set at each click: the categories screen releases the manager when it stops,
     * so the instance in use is the one getInstance() gives now.
     */
    private fun subscribe(productId: String) {
        val manager = BillingManager.getInstance()
        // Both calls use safe access, so with no manager a tap does nothing and no message shows.
        manager?.listener = PurchaseListener(this)
        manager?.billingProcessor?.subscribe(this, productId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that the billing processor claims are consumed here and are not passed to super.
        if (BillingManager.getInstance()?.billingProcessor?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    class PurchaseListener(private val activity: ActSubscription) : BillingListener {
        override fun onBillingInitialized() {
        }

        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            // The whole TransactionDetails is sent as the receipt after Gson serialises it; a null
            // details serialises to the JSON literal null.
            WebAPIClient.create(activity).createSubscription("Bearer " + AppHelper.getJwtToken(),
                Gson().toJson(details), CreateCallback(activity))
        }
    }

    /**
     * Whatever the server answers to the receipt, the status is read again.
     */
    class CreateCallback(private val activity: ActSubscription) : Callback<GetSubsriptionResponse> {
        override fun onResponse(call: Call<GetSubsriptionResponse>, response: Response<GetSubsriptionResponse>) {
            // The reply's code and body are ignored; only its arrival matters.
            WebAPIClient.create(activity).fetchSubscription("Bearer " + AppHelper.getJwtToken(), StatusCallback(activity))
        }

        override fun onFailure(call: Call<GetSubsriptionResponse>, t: Throwable) {
            WebAPIClient.create(activity).fetchSubscription("Bearer " + AppHelper.getJwtToken(), StatusCallback(activity))
        }
    }

    /**
     * A subscription the server reports makes the user a member, as on the categories screen. The
     * purchase is done either way, so the profile gets RESULT_OK.
     */
    class StatusCallback(private val activity: ActSubscription) : Callback<GetSubsriptionResponse> {
        override fun onResponse(call: Call<GetSubsriptionResponse>, response: Response<GetSubsriptionResponse>) {
            // hasSubscription is read as a list whose first entry must be "1". For example, ["1"]
            // makes a member, while ["0"], an empty list or a missing field does not.
            if (response.code() == 200 && response.body()?.hasSubscription?.firstOrNull() == "1") {
                Prefs.putLong("lastFailureDateKey", 0L)
                Prefs.putBoolean("isPremiumMember", true)
                // Posted after both Prefs writes, so subscribers that refresh read the new
                // membership.
                EventBus.post(ClassesUpdatedEvent())
            }
            done(activity)
        }

        override fun onFailure(call: Call<GetSubsriptionResponse>, t: Throwable) {
            t.printStackTrace()
            done(activity)
        }
    }

    companion object {
        fun done(activity: ActSubscription) {
            // The result is set before finish so that it reaches the profile.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
