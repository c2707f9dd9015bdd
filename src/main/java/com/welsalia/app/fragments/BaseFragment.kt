/*
 * Base for the app's fragments. It inflates the layout a subclass names and keeps the hosting
 * ActBase. It calls the subclass's initViews only once the activity exists, by which time the view
 * has been inflated. It also shows and dismisses message dialogs, forwards logout to the activity,
 * and offers a preference wipe that keeps the values listed in resetPreservingData.
 */
package com.welsalia.app.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.welsalia.app.activities.ActBase
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.LoadingDialog
import com.welsalia.app.helper.SuccessDialog

abstract class BaseFragment : Fragment() {

    /**
     * Set in onAttach; as it is lateinit, reading it before attach throws.
     */
    lateinit var baseActivity: ActBase
    private var progressDialog: LoadingDialog? = null
    private var messageDialog: SuccessDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The as? cast yields null for any host that is not an ActBase, and !! then throws, so
        // these fragments only work inside an ActBase.
        baseActivity = (context as? ActBase)!!
    }

    /**
     * Final, so every subclass gets initViews after onCreateView has run; there requireView and
     * view lookups can find the inflated layout.
     */
    final override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    /**
     * Looks a view of this fragment up by id; null while the fragment has no view. Subclasses may
     * keep a cache.
     */
    open fun findCachedView(id: Int): View? = view?.findViewById(id)

    open fun clearViewCache() {}

    /**
     * Opens a screen whose result comes back to onActivityResult with request code 100.
     */
    fun openActivity(intent: Intent) {
        startActivityForResult(intent, 100)
    }

    fun logout() {
        baseActivity.logoutUser()
    }

    fun showMessageDialog(message: String, title: String) {
        // Each call builds a new dialog and overwrites the field, so dismissMessageDialog only
        // reaches the newest one.
        messageDialog = SuccessDialog(baseActivity, message, title)
        messageDialog?.show()
    }

    fun dismissMessageDialog() {
        messageDialog?.dismiss()
    }

    fun dismissProgressDialog() {
        // Dismissing after the window is gone can throw BadTokenException; that is printed and
        // otherwise ignored.
        try {
            progressDialog?.dismiss()
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }
    }

    companion object {

        // Clears all preferences but keeps the values that must survive a logout
        @JvmStatic
        fun resetPreservingData() {
            // All kept values are read before Prefs.clear() below; reading them afterwards would
            // give the defaults instead.
            val emailViewFlag = Prefs.getString("IS_EMAIL_VIEW_VISIBLE", "")
            val physicianMessageFlag = Prefs.getString("IS_FIRST_TIME_PHYSICIAN_MESSAGE", "")
            val allCategoryData = Prefs.getString("ALL_CATEGORY_DATA", "")

            // The category JSON goes through AllData and back, so anything AllData does not map is
            // dropped when it is written again.
            val data = Gson().fromJson(allCategoryData, AllData::class.java)
            val completedClasses = AppHelper.getCompletedClasses()

            Prefs.clear()

            Prefs.putString("IS_EMAIL_VIEW_VISIBLE", emailViewFlag)
            Prefs.putString("IS_FIRST_TIME_PHYSICIAN_MESSAGE", physicianMessageFlag)
            Prefs.putString("ALL_CATEGORY_DATA", Gson().toJson(data))
            Prefs.putString("COMPLETED_CLASSES", Gson().toJson(completedClasses))
        }
    }
}
