/*
 * ActBase is the base activity for the app's screens. On creation it listens to the shared Fetch
 * download manager and keeps the screen on. It also starts or stops MyService depending on whether
 * any download is running, and begins sending a saved queue of completed classes to the server.
 * That queue is two Prefs lists kept in step: the head is sent and removed, then put back at the
 * front if the send does not succeed. When a download starts for a class in the saved download
 * queue, its program id is added to the MYCLASSES favourites through the API. The class also
 * offers dialog helpers and a logout that keeps a few Prefs values.
 */
package com.welsalia.app.activities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.model.ClassesUpdatedEvent
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.frameworks.GetCompletedClassesResponse
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.LoadingDialog
import com.welsalia.app.helper.MyService
import com.welsalia.app.helper.SuccessDialog
import com.welsalia.app.helper.getDownloadUrl
import com.welsalia.app.helper.isMyServiceRunning
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("UNREACHABLE_CODE")
open class ActBase: AppCompatActivity(){
    /**
     * Set to this in onCreate, so it is null before then.
     */
    var activity: Activity? = null
    private var loader: LoadingDialog? = null
    private var signInLoader: LoadingDialog? = null
    private var successDialog: SuccessDialog? = null
    /**
     * Reloaded from the "DownloadQueueList" Prefs list each time a download starts.
     */
    private var programList = ArrayList<Program>()
    private var fetch: Fetch? = null
 /**
  * Parallel to completedPlantList: index i of both lists describes the same completed class, so
  * every change removes, adds or saves both together.
  */
 private var completedClassList = ArrayList<String>()
 private var completedPlantList = ArrayList<Boolean>()

     /**
      * Gives Gson the generic list type, so MYCLASSES parses to an ArrayList whose items are not
      * fixed to one type.
      */
     class MyClassesTypeToken : TypeToken<ArrayList<Any>>()
    /**
     * Sets act_base as the layout; a subclass that calls super and then its own setContentView
     * replaces it. If App.instance.fetch is null, no listener is registered.
     */
    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_base)
        activity = this
        App.instance.fetch?.addListener(fetchListener)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        checkIsDownloadingRunning()
        getCompletedClassToAPI()
    }

    private fun getCompletedClassToAPI()
    {
        // Reads the saved queue fresh from Prefs rather than trusting the fields, which may hold
        // another screen's older copy.
        completedClassList = AppHelper.loadList("CompletedClassListId") as ArrayList<String>
        completedPlantList = AppHelper.loadList("CompletedClassListPlant") as ArrayList<Boolean>
        // Nothing is sent unless both lists hold at least one item.
        if (!completedClassList.isEmpty() && !completedPlantList.isEmpty()) {
            // Offline, the queue stays saved untouched and is tried again on the next onCreate.
            if (AppHelper.checkInternet(this)) {
                sendCompletedClassToAPI(completedClassList[0], completedPlantList[0])
                // The head is dropped and the shortened lists are saved right after the request is
                // handed off, before any response arrives; a send that fails puts it back.
                completedClassList.removeAt(0)
                completedPlantList.removeAt(0)
                Prefs.putString("CompletedClassListId",Gson().toJson(completedClassList))
                Prefs.putString("CompletedClassListPlant",Gson().toJson(completedPlantList))
            }
        }
    }

    class FavoritesTypeToken : TypeToken<ArrayList<Any>>()

    /**
     * Asks Fetch for downloads in DOWNLOADING state and brings MyService in line. With none, a
     * running service is sent the stop action and Fetch is closed. With some, the start action is
     * sent unless the service already runs. It runs from onCreate, onResume, onPause and every
     * listener callback.
     */
    private fun checkIsDownloadingRunning() {
       App.instance.fetch?.getDownloadsWithStatus(Status.DOWNLOADING, object : Func<List<Download>> {
            override fun call(response: List<Download>) {
                if (response.isEmpty()) {
                    // With no Application or no running service there is nothing to stop, so the
                    // callback ends.
                    val application: Application = application ?: return
                    if (application.isMyServiceRunning(MyService::class.java) == false) {
                        return
                    }
                    val stopIntent = Intent(application, MyService::class.java)
                    stopIntent.action = "ACTION_STOP_FOREGROUND_SERVICE"

                    this@ActBase.application?.startService(stopIntent)

                    // The listener is removed before close() so this screen gets no callbacks from
                    // the closed instance.
                    App.instance.fetch?.removeListener(fetchListener)
                    App.instance.fetch?.close()
                    // The next download reaches this screen through the instance App builds now.
                    App.instance.fetch?.addListener(fetchListener)
                } else {


                    val application: Application? = application

                    // A null application also leads here, but startService then goes through a
                    // null receiver and sends nothing.
                    if(application == null || !application.isMyServiceRunning(MyService::class.java)) {

                        val startIntent = Intent(applicationContext, MyService::class.java)
                        startIntent.action = "ACTION_START_FOREGROUND_SERVICE"
                        this@ActBase.application?.startService(startIntent)

                    }

                }
            }
        })
    }

     /**
      * Removes five Prefs keys built from the package name; for a package "p" the first key is
      * "p_preferences.products.cache.v2_6.version".
      */
     fun clearBillingPrefs() {
        Prefs.remove("${packageName}_preferences.products.cache.v2_6.version")
        Prefs.remove("${packageName}_preferences.products.cache.v2_6")
        Prefs.remove("${packageName}_preferences.subscriptions.cache.v2_6")
        Prefs.remove("${packageName}_preferences.products.restored.v2_6")
        Prefs.remove("${packageName}_preferences.subscriptions.cache.v2_6.version")
    }

    /**
     * Wraps the base context with ViewPump so view inflation for this activity passes through
     * ViewPump.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    fun showLoader() {
        // One LoadingDialog is reused. The sign-in and success dialogs are replaced on every call,
        // so the close methods only dismiss the latest one.
        if (loader != null) {
            loader!!.show()
        } else {
            loader = LoadingDialog(this, "")
            loader!!.show()
        }
    }

    /**
     * Each call makes a new dialog, so an earlier sign-in dialog that is still shown is no longer
     * reachable from closesignLoader.
     */
    fun showsignInLoader(title: String) {
        signInLoader = LoadingDialog(this, title)
        signInLoader!!.show()
    }

    fun showSuccessDialog(message: String, title: String) {
        successDialog = SuccessDialog(this, message, title)
        successDialog!!.show()
    }

    /**
     * Does nothing if showLoader was never called.
     */
    fun closeLoader() {
        if (loader != null) loader!!.dismiss()
    }

    fun closesignLoader() {
        if (signInLoader != null) signInLoader!!.dismiss()
    }

    fun closeSuccessDialog() {
        if (successDialog != null) successDialog!!.dismiss()
    }

    /**
     * Clears all Prefs on logout but keeps the email-view flag, the physician-message flag, the
     * category data and the completed classes, so these survive into the next session.
     */
    fun logoutUser() {
        // Order matters: these four values are read before Prefs.clear() and written back after it.
        val emailViewFlag = Prefs.getString("IS_EMAIL_VIEW_VISIBLE","")
        val isFirstTimePhysicianFlag = Prefs.getString("IS_FIRST_TIME_PHYSICIAN_MESSAGE","")
        val allData = Gson().fromJson(Prefs.getString("ALL_CATEGORY_DATA",""),AllData::class.java)
        val completedClassList = AppHelper.getCompletedClasses()
        Prefs.clear()
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", emailViewFlag)
        Prefs.putString("IS_FIRST_TIME_PHYSICIAN_MESSAGE", isFirstTimePhysicianFlag)
        Prefs.putString("ALL_CATEGORY_DATA", Gson().toJson(allData))
        Prefs.putString("COMPLETED_CLASSES", Gson().toJson(completedClassList))
    }

    /**
     * One listener is shared by all callbacks. Start, completion and error each re-check the
     * service state, so the service follows the download queue.
     */
    private val fetchListener: FetchListener = object : AbstractFetchListener() {
        public override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            super.onStarted(download, downloadBlocks, totalBlocks)
            programList = AppHelper.loadList("DownloadQueueList") as ArrayList<Program>
            for (program in programList) {
                for (classe in program.classes) {
                    // Each class of each queued program is compared by its built download URL.
                    // Every class that matches calls decideToAddProgramToMyClasses with that
                    // class's program id.
                    if (download.request.url == program.getDownloadUrl(classe.videoID)) {
                        decideToAddProgramToMyClasses(program.programID)
                    }
                }
            }
            checkIsDownloadingRunning()
        }

        public override fun onCompleted(download: Download) {
            super.onCompleted(download)
            checkIsDownloadingRunning()
        }

        public override fun onError(download: Download, error: Error, throwable: Throwable?) {
            super.onError(download, error, throwable)
            checkIsDownloadingRunning()
        }
    }

    /**
     * Adds the program to MYCLASSES unless its id string is already there. A missing MYCLASSES
     * value gives an empty list. For example, saved ["12","7"] and programID 5 give
     * ["5","12","7"], which is posted. Prefs are written only when the post succeeds.
     */
    private fun decideToAddProgramToMyClasses(programID: Long) {
        try {
            val arrMyClasses =
                Gson().fromJson<Any>(Prefs.getString("MYCLASSES",""),MyClassesTypeToken().type) as ArrayList<Any>? ?: ArrayList()
            if (!arrMyClasses.contains(programID.toString())) {
                val tempStoreClasses = ArrayList<Any>()
                tempStoreClasses.addAll(arrMyClasses)
                tempStoreClasses.add(0, programID.toString())
                Log.e("arrMyClasses", tempStoreClasses.size.toString())
                pushUserFavoriteClasses(tempStoreClasses)
            }
        } catch (e: TypeCastException) {
            e.printStackTrace()
        }

    }

    /**
     * Posts one completed class as a JSON object. For example, videoId "v1" and isPlant true give
     * {"videoID":"v1","plantaTree":true}. The request is sent with the JWT_TOKEN Prefs value as a
     * Bearer token. When the call chain yields null, for example because checkConnectivity()
     * returns null, the ?: branch requeues the item at once.
     */
    private fun sendCompletedClassToAPI(videoId: String, isPlant: Boolean) {
        val videoIdJson = Gson().fromJson(Gson().toJson(videoId), JsonElement::class.java)
        val plantTreeJson = Gson().fromJson(Gson().toJson(isPlant), JsonElement::class.java)
        val params = JsonObject()
        params.add("videoID", videoIdJson)
        params.add("plantaTree", plantTreeJson)
        WebAPIClient.create(baseContext).checkConnectivity()?.postCompletedClasses("Bearer ${Prefs.getString("JWT_TOKEN", "")}", params, object : Callback<GetCompletedClassesResponse> {
            override fun onResponse(call: Call<GetCompletedClassesResponse>?, response: Response<GetCompletedClassesResponse>?) {
                // Each 200 sends the next queued item, draining the queue serially. Any other
                // result or a failure puts this item back and stops the chain until the next onCreate.
                if (response?.code() == 200)
                {
                    // The lists are read again here because the request was queued earlier and
                    // Prefs may have changed since then.
                    completedClassList = AppHelper.loadList("CompletedClassListId") as ArrayList<String>
                    completedPlantList = AppHelper.loadList("CompletedClassListPlant") as ArrayList<Boolean>
                    if (!completedClassList.isEmpty() && !completedPlantList.isEmpty()) {
                        sendCompletedClassToAPI(completedClassList[0], completedPlantList[0])
                        completedClassList.removeAt(0)
                        completedPlantList.removeAt(0)
                        Prefs.putString("CompletedClassListId",Gson().toJson(completedClassList))
                        Prefs.putString("CompletedClassListPlant",Gson().toJson(completedPlantList))
                    }
                } else requeueCompletedClass(videoId, isPlant)
            }
            override fun onFailure(call: Call<GetCompletedClassesResponse>?, t: Throwable?) {
             t?.printStackTrace()
             requeueCompletedClass(videoId, isPlant)
            }
        }) ?: requeueCompletedClass(videoId, isPlant)
    }

    /**
     * Puts the item back at the head of both saved lists. For example, saved ["b"] and [false]
     * with a failed ("a", true) become ["a","b"] and [true,false].
     */
    private fun requeueCompletedClass(videoId: String, isPlant: Boolean) {
        completedClassList = AppHelper.loadList("CompletedClassListId") as ArrayList<String>
        completedPlantList = AppHelper.loadList("CompletedClassListPlant") as ArrayList<Boolean>
        completedClassList.add(0, videoId)
        completedPlantList.add(0, isPlant)
        Prefs.putString("CompletedClassListId",Gson().toJson(completedClassList))
        Prefs.putString("CompletedClassListPlant",Gson().toJson(completedPlantList))
    }

    /**
     * Posts the full list as the "favorites" JSON array. MYCLASSES is saved and
     * ClassesUpdatedEvent posted only for a 200 with a non-null body. On failure nothing is saved,
     * so a later download start may try the same program again.
     */
    private fun pushUserFavoriteClasses(tempStoreClassesId: ArrayList<Any>) {
        val json = Gson().toJson(tempStoreClassesId, FavoritesTypeToken().type)
        val jsonElement = Gson().fromJson(json,
            JsonElement::class.java)
        val params = JsonObject()
        params.add("favorites", jsonElement)
        WebAPIClient.create(baseContext).checkConnectivity()?.postFavorites("Bearer ${Prefs.getString("JWT_TOKEN", "")}", params, object : Callback<List<Any>> {
            override fun onResponse(call: Call<List<Any>>?, response: Response<List<Any>>?) {
                if (response != null && response.code() == 200 && response.body() != null) {
                    Prefs.putString("MYCLASSES",Gson().toJson(tempStoreClassesId))
                    EventBus.post(ClassesUpdatedEvent())
                }
            }

            override fun onFailure(call: Call<List<Any>>?, t: Throwable?) {
                t?.printStackTrace()
            }
        })
    }

    /**
     * Re-checks downloads on each return to the foreground so the service state is current.
     */
    public override fun onResume() {
        super.onResume()

        checkIsDownloadingRunning()
    }

    public override fun onPause() {
        super.onPause()

        checkIsDownloadingRunning()
    }

}
