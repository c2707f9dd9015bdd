/*
 * Shows a list of content categories read from cached JSON and checks the user's subscription
 * state against a server. reloadCategories parses the ALL_CATEGORY_DATA preference, removes the
 * "Free For All" category for premium members, appends a tree-planting row and refreshes the
 * CategoryAdapter, which shares the categories list. initViews picks one of three subscription
 * paths from App flags: the BillingManager listener, the Amazon PurchasingService, or a direct
 * server query. Each path ends in fetchSubscriptionStatus, whose result drives
 * handleSubscriptionResponse. That can continue through fetchTotalTrees, fetchCompletedClasses and
 * fetchMyClasses, whose ClassesUpdatedEvent comes back through the EventBus to reloadCategories.
 * Membership flags, prices, counters and tokens all live in Prefs, which every step reads or
 * writes.
 */
package com.welsalia.app.category

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.activities.ActMain
import com.welsalia.app.adapters.CategoryAdapter
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.billing.BillingListener
import com.welsalia.app.billing.IndexCallback
import com.welsalia.app.billing.ProgramCallback
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.model.ClassesUpdatedEvent
import com.welsalia.app.fragments.BaseFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.fragments.MyCategoryFragment
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.frameworks.Category
import com.welsalia.app.frameworks.GetCompletedClassesResponse
import com.welsalia.app.frameworks.GetJWTTokenErrorResponse
import com.welsalia.app.frameworks.GetSubsriptionResponse
import com.welsalia.app.frameworks.GetTotalTreesPlanted
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.BillingConfig
import com.welsalia.app.helper.BillingManager
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet

/**
 * Implements PurchasingListener so the Amazon in-app purchasing callbacks below reach this
 * fragment once initViews registers it.
 */
class AllCategoryFragment : BaseFragment(), PurchasingListener {

    /**
     * Created lazily by findCachedView and cleared in onDestroyView, so each view hierarchy starts
     * with an empty cache.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var adapter: CategoryAdapter? = null
    /**
     * The same list object is handed to CategoryAdapter, so reloadCategories edits it in place and
     * then notifies the adapter; assigning a new list would leave the adapter showing the old one.
     */
    private var categories = ArrayList<Category>()
    /**
     * Set by whoever creates this fragment. It is passed on to child fragments and is the target
     * of the dialog buttons that recheck the subscription.
     */
    var mainFragment: HomeFragment? = null

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_all_category
    }

    /**
     * Looks up the id once per view hierarchy and reuses the result. A null lookup is stored too,
     * but a null entry is searched again on the next call. Returns null while the fragment has no
     * view.
     */
    override fun findCachedView(id: Int): View? {
        if(viewCache ==null)
        viewCache = HashMap()
        // viewCache was just set if it was null, so this return only satisfies the nullable type.
        val cache = viewCache ?: return null

        var view: View? = cache[id]
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById(id)
            cache[id] = view
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without clearing, a recreated view would be handed views from the destroyed hierarchy.
        clearViewCache()
    }

    /**
     * Wires click listeners, loads the cached categories, starts the tree-count and subscription
     * requests and counts one more app open on each call.
     */
    override fun initViews() {
        (findCachedView(R.id.imgCategories) as ImageView).setOnClickListener {
            val fragment = MyCategoryFragment()
            fragment.mainFragment = mainFragment

            // Reads the same cached JSON that reloadCategories keeps up to date. Nothing opens if
            // it parses to null.
            val json = Prefs.getString("ALL_CATEGORY_DATA", "")
            val categories: AllData = Gson().fromJson(json, AllData::class.java) ?: return@setOnClickListener
            fragment.setCategories(categories.categories)
            AppHelper.addFragment(baseActivity.supportFragmentManager, fragment, R.id.containerCategory)
        }

        // The flag is stored right after the dialog, so this message appears only while the
        // preference is still empty.
        if (Prefs.getString("IS_FIRST_TIME_PHYSICIAN_MESSAGE", "") == "") {
            AppHelper.showMessageDialog(baseActivity, getString(R.string.physician_message))
            Prefs.putString("IS_FIRST_TIME_PHYSICIAN_MESSAGE", "1")
        }

        // The adapter is created only while an activity is attached. Otherwise it stays null and
        // every later adapter?. call does nothing.
        activity?.let {
            adapter = CategoryAdapter(it, categories)
            val recyclerView =
                findCachedView(R.id.rvCategories) as RecyclerView?
            recyclerView?.adapter = adapter

            adapter?.categoryListener = object : IndexCallback {
                // index is a position in categories, the list the adapter shows, so it can be used
                // directly to pick the programs and the name.
                override fun onIndexSelected(index: Int) {
                    val fragment = ProgramCategoryFragment()
                    fragment.updateData(
                        categories[index].programs,
                        categories[index].name, mainFragment
                    )
                    AppHelper.addFragment(
                        baseActivity.supportFragmentManager,
                        fragment, R.id.containerCategory
                    )
                }
            }

            adapter?.programListener = object : ProgramCallback{
                override fun onProgramSelected(program: Program) {
                    // A position of -1 opens the program's details directly. Any other value is
                    // used as an index into categories to open that whole category.
                    if(program.selectedCategoryPosition == -1){
                        openProgram(this@AllCategoryFragment, program)
                    }else {
                        val fragment = ProgramCategoryFragment()
                        fragment.updateData(
                            categories[program.selectedCategoryPosition].programs,
                            categories[program.selectedCategoryPosition].name, mainFragment
                        )
                        AppHelper.addFragment(
                            baseActivity.supportFragmentManager,
                            fragment, R.id.containerCategory
                        )
                    }
                }
            }
        }

        // this call will update adapter and PrefsManager
        reloadCategories()

        // The response is handled by TotalTreesCallback, which stores the overall total and
        // redraws the list.
        val webApi = WebAPIClient.create(baseActivity)
        if (webApi != null) {
            webApi.api.getTotalTreesPlanted().enqueue(TotalTreesCallback(this))
        }

        // Slide the logo out after a short delay
        Handler().postDelayed({
            // The safe cast skips the animation when the host activity is not an ActMain.
            val actMain = activity as? ActMain
            actMain?.let {
                val anim = AnimationUtils.loadAnimation(it.baseContext, R.anim.slide_out_left_logo)
                it.findViewById<ImageView>(R.id.imgLogo)?.startAnimation(anim)
                anim?.setAnimationListener(ActMain.LogoAnimationListener(it))
            }
        }, 2000)

        (mainFragment?.findCachedView(R.id.layoutHomeContent) as LinearLayout?)?.visibility = View.VISIBLE
        // Exactly one check runs. App.fcmEnabled selects BillingManager, otherwise App.logEnabled
        // selects Amazon, otherwise the server is asked directly.
        if(App.fcmEnabled) {
            BillingManager.getInstance()?.release()
            // onBillingInitialized starts verifySubscriptions. That sends the store details to the
            // server, and SubscriptionCallback then calls fetchSubscriptionStatus.
            BillingManager.getInstance()?.listener = object : BillingListener{
                override fun onBillingInitialized() {
                    verifySubscriptions(this@AllCategoryFragment)
                }

                override fun onProductPurchased(
                    productId: String,
                    details: TransactionDetails?
                ) {

                }
            }
        }else if(App.logEnabled){
            // Registering comes before the requests so their answers reach this fragment.
            // getProductData answers in onProductDataResponse and getPurchaseUpdates answers in
            // onPurchaseUpdatesResponse.
            PurchasingService.registerListener(activity?.applicationContext, this)
            val skuList = HashSet<String>()
            skuList.add(BillingConfig.amazonProductId)
            skuList.add(BillingConfig.amazonProductIdSecondary)
            PurchasingService.getProductData(skuList)
            PurchasingService.getPurchaseUpdates(true)
        }else {
            fetchSubscriptionStatus()
        }

        // Preferences.getInt defaults to 0, so the first open stores 1. handleSubscriptionResponse
        // uses this count modulo 5, so opens 5, 10, 15 and so on can show the renew dialog.
        Prefs.putInt("numberOfOpens", Prefs.getInt("numberOfOpens") + 1)

    }

    /*
        Amazon SDK methods
     */
    override fun onProductDataResponse(requestId: ProductDataResponse?) {
        // Prices are written only when the response exists and contains at least one product; an
        // empty response keeps the earlier stored prices.
        requestId?.let {
            if (it.productData.isNotEmpty()) {
                // Prices are stored under the *_PRODUCT_ID keys. The literals are used when the
                // store returns no price or no such product.
                val monthlyPrice = (it.productData[BillingConfig.amazonProductId] as Product?)?.price ?: "\$13.99"
                Prefs.putString("MONTHLY_PRODUCT_ID", monthlyPrice)
                val yearlyPrice = (it.productData[BillingConfig.amazonProductIdSecondary] as Product?)?.price ?: "\$119.99"
                Prefs.putString("YEARLY_PRODUCT_ID", yearlyPrice)
            }
        }
    }

    override fun onUserDataResponse(requestId: UserDataResponse?) {

    }

    override fun onPurchaseUpdatesResponse(requestId: PurchaseUpdatesResponse?) {
        // The whole response object is serialized with Gson and sent as the request body. Nothing
        // happens without a JWT, and a network failure skips the recheck.
        requestId?.let {
            // Send the Amazon purchase updates to the server, then re-check the subscription.
            if(AppHelper.getJwtToken().isNotEmpty()) {
                WebAPIClient.create(App.instance).api
                    .createAmazonSubscription(
                        "Bearer " + Prefs.getString("JWT_TOKEN", ""),
                        Gson().toJson(requestId)).enqueue(
                        object : Callback<GetSubsriptionResponse?> {
                            override fun onResponse(
                                call: Call<GetSubsriptionResponse?>,
                                response: Response<GetSubsriptionResponse?>
                            ) {
                                fetchSubscriptionStatus()
                            }

                            override fun onFailure(call: Call<GetSubsriptionResponse?>, t: Throwable) {}
                        })
            }
        }
    }

    override fun onPurchaseResponse(requestId: PurchaseResponse?) {
       
    }
     /**
      * The billing processor gets the result first, and super handles it only when the processor
      * returns false. When BillingManager or its processor is null, the comparison is false and
      * super is not called either.
      */
     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(BillingManager.getInstance()?.billingProcessor?.handleActivityResult(requestCode, resultCode, data) == false){
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStop() {
        // Releases billing before the fragment stops. initViews sets the listener again on the
        // next start.
        BillingManager.getInstance()?.release()
        super.onStop()
    }

    /**
     * Asks the server with the stored JWT. A 200 body goes to handleSubscriptionResponse, and a
     * 403 with code invalid_token logs the user out. A 404 shows a toast; other codes and network
     * failures only dismiss nothing or log the stack trace.
     */
    fun fetchSubscriptionStatus() {
        // Verify the subscription status with the backend.
        val webApiClient = WebAPIClient.create(App.instance)
        webApiClient.api.getSubscription("Bearer " + Prefs.getString("JWT_TOKEN", "")).enqueue(
            object : Callback<GetSubsriptionResponse?> {
                override fun onResponse(call: Call<GetSubsriptionResponse?>?, response: Response<GetSubsriptionResponse?>?) {
                    // isAdded keeps a late reply from touching a fragment that has already been
                    // removed.
                    if (response != null && isAdded) {
                        if (response.code() == 200) {
                            response.body()?.let { handleSubscriptionResponse(this@AllCategoryFragment, it) }
                        } else if (response.code() == 403) {
                            response.errorBody()?.let { errorBody ->
                                dismissProgressDialog()
                                // errorBody.string() consumes the body, so it is read only once
                                // here.
                                val errorResponse = Gson().fromJson(errorBody.string(),
                                    GetJWTTokenErrorResponse::class.java) as GetJWTTokenErrorResponse
                                if(errorResponse.code == "invalid_token"){
                                    logout()
                                    AppHelper.showToast(App.instance,"Session expired. Please log in again.", 0)
                                }
                            }
                            return
                        } else if (response.code() == 404) {
                            dismissProgressDialog()
                            AppHelper.showToast(App.instance,"Website could not be reached at this time .Please try again shortly.", 0)
                        }
                    }
                }

                override fun onFailure(call: Call<GetSubsriptionResponse?>?, t: Throwable?) {
                    t?.printStackTrace()
                }
            })
    }

    /**
     * Rebuilds categories from the ALL_CATEGORY_DATA preference. Runs from initViews and again
     * each time a ClassesUpdatedEvent arrives.
     */
    private fun reloadCategories() {
        val allData = Gson().fromJson(
            Prefs.getString(
                "ALL_CATEGORY_DATA",
                ""
            ), AllData::class.java
        ) ?: return
        // A parse with no category list returns early, so the list on screen stays as it was.
        if (allData.categories == null) return

        // The JSON is written back before the free category is removed, so the stored copy keeps
        // it even for premium members.
        Prefs.putString("ALL_CATEGORY_DATA", Gson().toJson(allData))

        categories.clear()

        // Premium members don't see the free category
        if (Prefs.getBoolean("isPremiumMember")) {
            // This Category only carries the name to compare; indexOfCategory matches by name
            // alone.
            val freeCategory = Category()
            freeCategory.name = "Free For All"
            val freeIndex = indexOfCategory(allData.categories, freeCategory)
            // Only one matching entry is removed, the last one that indexOfCategory finds.
            if (freeIndex >= 0) allData.categories.removeAt(freeIndex)
        }

        categories.addAll(allData.categories)

        // Formatted with the default locale's grouping, so a treeCounter of 12345 is stored as
        // "12,345" in a US locale.
        Prefs.putString(
            "TOTAL_TREE_PLANTED_FALLBACK",
            NumberFormat.getIntegerInstance().format(allData.treeCounter)
        )

        // This extra row is added after the real categories, so it is always the last item. All of
        // its fields except isPlanTree keep their defaults.
        categories.add(Category().apply {
            this.isPlanTree = true
        })

        // Does nothing when initViews created no adapter.
        adapter?.notifyDataSetChanged()

        // Prefetch images after a delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Uses allData.categories, so for premium members the removed free category is not
            // preloaded.
            preloadImages(allData.categories)
        }, 1000)
    }

    companion object {

        /**
         * Makes one loadImage call for each of a program's three images and one for each class
         * thumbnail. For example, 2 categories with 3 programs of 4 classes each gives 6 × (3 + 4)
         * = 42 calls.
         */
        fun preloadImages(categories: ArrayList<Category>) {
            for (i in categories.indices) {
                for (j in categories[i].programs.indices) {
                    AppHelper.loadImage(
                        categories[i].programs[j].instructorThumbnailURL,
                        null,
                        false, false
                    )
                    AppHelper.loadImage(
                        categories[i].programs[j].tallHeroImageURL,
                        null,
                        false, false
                    )
                    AppHelper.loadImage(
                        categories[i].programs[j].heroImageURL,
                        null,
                        true, false
                    )

                    for (k in categories[i].programs[j].classes.indices) {
                        AppHelper.loadImage(
                            categories[i].programs[j].classes[k].classThumbnailURL,
                            null,
                            false, true
                        )
                    }
                }
            }
        }

        // Index of the last category with the same name, or -1 if there is none
        private fun indexOfCategory(list: ArrayList<Category>, target: Category): Int {
            // Each match overwrites index, so the last match wins. An empty list or no match
            // returns -1.
            var index = -1
            list.forEachIndexed { i, category ->
                if (category.name == target.name) {
                    index = i
                }
            }

            return index
        }

        /**
         * OK calls fetchSubscriptionStatus on mainFragment, not on this fragment. activity!!
         * requires the fragment to be attached when the dialog is built.
         */
        private fun showDialog(fragment: AllCategoryFragment, title: String, text: String) {
            MaterialDialog.Builder(fragment.activity!!)
                .title(title)
                .content(text)
                .positiveText("OK")
                .onPositive { _, _ ->
                    fragment.mainFragment?.fetchSubscriptionStatus()
                }.show()
        }

        /**
         * Runs only with a JWT. It stores both store prices, falling back to the literals, and
         * picks the first product's transaction details or else the second's. It posts them as
         * JSON; with neither found, Gson serializes null as "null".
         */
        private fun verifySubscriptions(fragment: AllCategoryFragment) {
            if(AppHelper.getJwtToken().isNotEmpty()) {
                val subscriptionListingDetails = BillingManager.getInstance()?.billingProcessor?.getSubscriptionListingDetails(BillingConfig.productId)
                Prefs.putString("MONTHLY_PRODUCT_ID", subscriptionListingDetails?.priceText ?: "\$13.99")
                val yearlySubscriptionListingDetails = BillingManager.getInstance()?.billingProcessor?.getSubscriptionListingDetails(BillingConfig.productIdSecondary)
                Prefs.putString("YEARLY_PRODUCT_ID", yearlySubscriptionListingDetails?.priceText ?: "\$119.99")

                val subscriptionDetails = BillingManager.getInstance()?.billingProcessor?.getSubscriptionTransactionDetails(BillingConfig.productId)
                    ?: BillingManager.getInstance()?.billingProcessor?.getSubscriptionTransactionDetails(BillingConfig.productIdSecondary)
                Log.v("subtesting", "subscriptionDetails found = " + (subscriptionDetails != null))
                WebAPIClient.create(App.instance).api.createSubscription(
                    "Bearer " + Prefs.getString(
                        "JWT_TOKEN",
                        ""
                    ), Gson().toJson(subscriptionDetails)).enqueue(SubscriptionCallback(fragment)
                )
            }
        }

        /**
         * Uses the first element of each list, defaulting to "0" and "none" when a list is empty.
         * The branches compare that result with the stored isPremiumMember flag.
         */
        private fun handleSubscriptionResponse(fragment: AllCategoryFragment, subsriptionResponse: GetSubsriptionResponse) {
            val hasSubscription = if (subsriptionResponse.hasSubscription.isNotEmpty()) {
                subsriptionResponse.hasSubscription[0]
            } else {
                "0"
            }
            val subscriptionType = if (subsriptionResponse.subscriptionType.isNotEmpty()) {
                subsriptionResponse.subscriptionType[0]
            } else {
                "none"
            }

            Log.v("subtesting", "subscriptionStatus = $hasSubscription")
            Log.v("subtesting", "subscriptionType = $subscriptionType")
            // This preference holds a deadline, not the time of failure. Preferences.getLong
            // defaults to 0, which means no grace period has started.
            val failureDate = Prefs.getLong("lastFailureDateKey")
            Log.v("subtesting", "failureDate = $failureDate")
            Log.v("subtesting", "currentDate = " + Calendar.getInstance().timeInMillis)
            if (Prefs.getBoolean("isPremiumMember") && hasSubscription == "0") {
                // For example, a check at time T stores T + 172,800,000 ms. A later check after
                // that moment drops premium; a check before it keeps premium and continues with
                // fetchTotalTrees.
                if (failureDate == 0L) {
                    // Start a 48 hour grace period
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.HOUR_OF_DAY, 48)
                    Prefs.putLong("lastFailureDateKey", calendar.timeInMillis)
                } else {
                    val currentDate = Calendar.getInstance()
                    if (currentDate.timeInMillis > failureDate) {
                        // After expiry the deadline is reset to 0, so a future lapse starts a
                        // fresh 48 hour window. This branch does not call fetchTotalTrees.
                        Prefs.putLong("lastFailureDateKey", 0L)
                        Prefs.putBoolean("isPremiumMember", false)
                        when (subscriptionType) {
                            "website" -> showDialog(fragment,"Subscription Expired", "Your website subscription has expired. Please purchase another subscription to continue premium access.")
                            "ios" -> showDialog(fragment,"Subscription Expired", "Your Apple subscription has expired. Please purchase another subscription to continue premium access.")
                            "google" -> showDialog(fragment,"Subscription Expired", "Your Google subscription has expired. Please purchase another subscription to continue premium access.")
                            "amazon" -> showDialog(fragment,"Subscription Expired", "Your Amazon subscription has expired. Please purchase another subscription to continue premium access.")
                            else -> showDialog(fragment,"Subscription Expired", "Your subscription has expired. Please purchase another subscription to continue premium access.")
                        }
                    } else {
                        // still within the grace period
                        fragment.fetchTotalTrees()
                    }
                }
            } else if (!Prefs.getBoolean("isPremiumMember") && hasSubscription == "1") {
                // The server reports a subscription that the device did not know about, so premium
                // is granted at once and any pending deadline is cleared.
                Prefs.putLong("lastFailureDateKey", 0L)
                Prefs.putBoolean("isPremiumMember", true)
                fragment.fetchTotalTrees()
            } else if (!Prefs.getBoolean("isPremiumMember") && Prefs.getBoolean("wasPremiumMember")) {
                Prefs.putLong("lastFailureDateKey", 0L)
                // Depends on the open counter kept by initViews. This branch never calls
                // fetchTotalTrees, so the tree and class refresh chain stops here.
                if (Prefs.getInt("numberOfOpens") % 5 == 0) {
                    MaterialDialog.Builder(fragment.activity!!)
                        .title("Renew Membership")
                        .content("Renew your premium membership now to unlock all classes and features.")
                        .positiveText("Renew Now")
                        .onPositive(MembershipDialogListener(fragment))
                        .negativeText("Not Now")
                        .show()
                }
            } else {
                // The stored flag and the server agree, so any deadline is cleared and the refresh
                // chain continues.
                Prefs.putLong("lastFailureDateKey", 0L)
                fragment.fetchTotalTrees()
            }
        }

        /**
         * Called from fetchTotalTrees after a 200 reply. Its callback then calls fetchMyClasses.
         */
        private fun fetchCompletedClasses(fragment: AllCategoryFragment) {
            val webApi = WebAPIClient.create(App.instance)
            webApi.api.getCompletedClasses("Bearer " + Prefs.getString("JWT_TOKEN", "")).enqueue(CompletedClassesCallback(fragment))
        }

        /**
         * The last request in the chain. MyClassesCallback posts the event that reloads
         * categories.
         */
        private fun fetchMyClasses(fragment: AllCategoryFragment) {
            val webApi = WebAPIClient.create(App.instance)
            webApi?.fetchFavorites("Bearer " + Prefs.getString("JWT_TOKEN", ""), MyClassesCallback(fragment))
        }

        /**
         * Program details are added to fragContainerMain, while category screens above go to
         * containerCategory.
         */
        private fun openProgram(fragment: AllCategoryFragment, program: Program) {
            val fragProgram = ProgramDetailsFragment()
            fragProgram.setProgram(program, fragment.mainFragment)
            AppHelper.addFragment(fragment.baseActivity.supportFragmentManager, fragProgram, R.id.fragContainerMain)
        }

        /**
         * Rechecks the status after any HTTP response, including error codes. Network failures are
         * ignored.
         */
        class SubscriptionCallback(private val fragment: AllCategoryFragment) : Callback<GetSubsriptionResponse?> {
            override fun onResponse(call: Call<GetSubsriptionResponse?>, response: Response<GetSubsriptionResponse?>) {
                fragment.fetchSubscriptionStatus()
            }

            override fun onFailure(call: Call<GetSubsriptionResponse?>, t: Throwable) {

            }
        }

        /**
         * Same action as the OK button in showDialog: rechecks the subscription through
         * mainFragment.
         */
        class MembershipDialogListener(private val fragment: AllCategoryFragment) : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                fragment.mainFragment?.fetchSubscriptionStatus()
            }
        }

        class TotalTreesCallback(private val fragment: AllCategoryFragment) : Callback<GetTotalTreesPlanted?> {
            /**
             * Stores the overall total, not the user's, with "0" when the body or its total is
             * missing. The adapter is then redrawn so the value can be shown.
             */
            override fun onResponse(call: Call<GetTotalTreesPlanted?>?, response: Response<GetTotalTreesPlanted?>?) {
                val total = response?.body()?.total ?: "0"
                Prefs.putString("TOTAL_TREE_PLANTED", total)
                fragment.adapter?.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<GetTotalTreesPlanted?>?, t: Throwable?) {
                t?.printStackTrace()
            }
        }

        /**
         * Stores the favourites as raw JSON under MYCLASSES and posts ClassesUpdatedEvent, which
         * comes back to onEvent and rebuilds the category list.
         */
        class MyClassesCallback(private val fragment: AllCategoryFragment) : Callback<List<Any>> {
            override fun onResponse(call: Call<List<Any>>?, response: Response<List<Any>>?) {
                if (response == null) return
                if (response.code() == 200) {
                    response.body()?.let {
                        Prefs.putString("MYCLASSES", Gson().toJson(it))
                        EventBus.post(ClassesUpdatedEvent())
                    }
                } else if (response.code() == 403) {
                    response.errorBody()?.let { error ->
                        val errorResponse = Gson().fromJson(
                            error.string(),
                            GetJWTTokenErrorResponse::class.java
                        ) as GetJWTTokenErrorResponse
                        // Matches any error code that contains invalid_token. Both membership
                        // flags are cleared before logging out.
                        if (errorResponse.code.contains("invalid_token")) {
                            Prefs.putBoolean("isPremiumMember", false)
                            Prefs.putBoolean("wasPremiumMember", false)
                            fragment.logout()
                            AppHelper.showToast(App.instance,"Session expired. Please log in again.", 0)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<List<Any>>?, t: Throwable?) {
                t?.printStackTrace()
            }
        }

        /**
         * Continues to fetchMyClasses only when completedClassesArray is present. A null array
         * stores nothing and ends the chain.
         */
        class CompletedClassesCallback(private val fragment: AllCategoryFragment) : Callback<GetCompletedClassesResponse?> {
            override fun onResponse(call: Call<GetCompletedClassesResponse?>?, response: Response<GetCompletedClassesResponse?>?) {
                if (response == null) return
                if (response.code() == 200) {
                    response.body()?.let {
                        val completedClasses = it.completedClassesArray
                        if (completedClasses != null) {
                            Prefs.putString("COMPLETED_CLASSES", Gson().toJson(completedClasses))
                            fetchMyClasses(fragment)
                        }
                    }
                } else if (response.code() == 403) {
                    response.errorBody()?.let { error ->
                        val errorResponse = Gson().fromJson(
                            error.string(),
                            GetJWTTokenErrorResponse::class.java
                        ) as GetJWTTokenErrorResponse
                        if (errorResponse.code.contains("invalid_token")) {
                            Prefs.putBoolean("isPremiumMember", false)
                            Prefs.putBoolean("wasPremiumMember", false)
                            fragment.logout()
                            AppHelper.showToast(App.instance,"Session expired. Please log in again.", 0)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<GetCompletedClassesResponse?>?, t: Throwable?) {
                t?.printStackTrace()
            }
        }
    }

    /**
     * Stores the user's own tree count under USER_TOTAL_TREE_PLANTED, then starts
     * fetchCompletedClasses. Unlike fetchSubscriptionStatus, this callback does not check isAdded.
     */
    private fun fetchTotalTrees() {
        val webApiClient = WebAPIClient.create(App.instance)
        webApiClient.api.getUserTreesPlanted("Bearer " + Prefs.getString("JWT_TOKEN", "")).enqueue(
            object : Callback<GetTotalTreesPlanted?> {
                override fun onResponse(
                    call: Call<GetTotalTreesPlanted?>?,
                    response: Response<GetTotalTreesPlanted?>?
                ) {
                    if (response == null) return
                    if (response.code() == 200) {
                        Prefs.putString("USER_TOTAL_TREE_PLANTED", response.body()?.total)
                        fetchCompletedClasses(this@AllCategoryFragment)
                    } else if (response.code() == 403) {
                        response.errorBody()?.let { errorBody ->
                            val errorResponse = Gson().fromJson(
                                errorBody.string(),
                                GetJWTTokenErrorResponse::class.java
                            ) as GetJWTTokenErrorResponse
                            // Invalid token: clear membership flags and log out
                            if (errorResponse.code.contains("invalid_token")) {
                                Prefs.putBoolean("isPremiumMember", false)
                                Prefs.putBoolean("wasPremiumMember", false)
                                logout()
                                AppHelper.showToast(App.instance,"Session Expired. Please log in again.", 0)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<GetTotalTreesPlanted?>?, t: Throwable?) {
                    t?.printStackTrace()
                }
            })
    }

    /**
     * The subscription lasts from attach to detach, so events can arrive while there is no view.
     * In that case reloadCategories still rebuilds the list, but adapter may be null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.register(this)
    }

    override fun onDetach() {
        EventBus.unregister(this)
        super.onDetach()
    }

    @Subscribe
    fun onEvent(event: ClassesUpdatedEvent) {
        reloadCategories()
    }
}
