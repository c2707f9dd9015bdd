/*
 * Shows the profile screen: the login and premium panels, tree counts read from Prefs, and a
 * premium member's saved programs with the download state of each class video. initViews fills the
 * UI from Prefs. For premium members it also asks WebAPIClient for the saved program IDs
 * ("MYCLASSES") and the user's tree total, but only writes them back to Prefs, so the screen shows
 * them at the next updateLoginUi or loadMyClasses. loadMyClasses matches the stored IDs against
 * the cached "ALL_CATEGORY_DATA" catalog and passes the matches to showPrograms, which builds the
 * adapter. Download state lives in each class's programDownloadPrograms, which is filled from
 * Fetch and kept current by downloadListener between onResume and onPause.
 */
package com.welsalia.app.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.activities.ActLogin
import com.welsalia.app.activities.ActRegistration
import com.welsalia.app.activities.ActSubscription
import com.welsalia.app.adapters.FavoriteProgramAdapter
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.model.ClassesUpdatedEvent
import com.welsalia.app.category.ProgramDetailsFragment
import com.welsalia.app.customviews.SlideDisableViewpager
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.fragments.BaseFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.frameworks.AllData
import com.welsalia.app.frameworks.DownloadPrograms
import com.welsalia.app.frameworks.GetJWTTokenErrorResponse
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.getDownloadUrl
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class ProfileFragment : BaseFragment() {

    /**
     * onResume re-selects the current tab of this fragment's view pager, and opening a saved
     * program hands it to ProgramDetailsFragment; while it is null, the tab step is skipped.
     */
    var homeFragment: HomeFragment? = null

    var adapter: FavoriteProgramAdapter? = null
    /**
     * The list last passed to showPrograms, which the Fetch callbacks, downloadListener and the
     * delete dialog all update. It stays null until showPrograms runs, so those paths do nothing
     * before then.
     */
    private var programs: ArrayList<Program>? = null

    /**
     * Reads stay null until a premium onResume assigns a value, so before that startDownloads and
     * the delete dialog make no Fetch calls.
     */
    private var fetcher: Fetch? = null
        // Set in onResume; then App's current instance, as ActBase closes the old one when downloads stop.
        get() = field?.let { App.instance.fetch }


    private val baseUrl = "https://s3.us-east-2.amazonaws.com/sample-bucket/"

    override fun getLayoutId(): Int = R.layout.frag_profile

    override fun initViews() {

        updateLoginUi()

        // Sets the community tree text after 3 seconds, and only if the view still exists. It
        // reads "TOTAL_TREE_PLANTED", then "TOTAL_TREE_PLANTED_FALLBACK", and with neither stored
        // shows only the string resource.
        Handler().postDelayed({

            view?.findViewById<TextView>(com.welsalia.app.R.id.txtTotalTreePlanted)
                ?.text = Prefs.getString("TOTAL_TREE_PLANTED", Prefs.getString("TOTAL_TREE_PLANTED_FALLBACK", "")) +
                    getString(R.string.tree_planted_by_our_members_and_counting)

        }, 3000)

        // An empty JWT means signed out and opens registration with startActivity; a signed-in
        // user goes to subscription through BaseFragment's openActivity.
        view?.findViewById<TextView>(com.welsalia.app.R.id.txtRegisterSubscribe)?.setOnClickListener {  //register/subscription

            if (AppHelper.getJwtToken().isEmpty()) {
                val intent = Intent(baseActivity, ActRegistration::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(baseActivity, ActSubscription::class.java)
                openActivity(intent)
            }
        }

        view?.findViewById<TextView>(com.welsalia.app.R.id.txtLoginLogout)?.setOnClickListener { //login/logout
            if (AppHelper.getJwtToken().isEmpty()) {
                val intent = Intent(baseActivity, ActLogin::class.java)
                startActivity(intent)
            } else {
                showLogoutDialog()
            }
        }

        view?.findViewById<ImageView>(com.welsalia.app.R.id.imgLogout)?.setOnClickListener {
            showLogoutDialog()
        }

        // This runs before the favorites request below, so the list is built from the MYCLASSES
        // value stored earlier, not from this request's response.
        loadMyClasses()

        if (Prefs.getBoolean("isPremiumMember")) {

            // On 200 the body replaces MYCLASSES. On 403 the error body is parsed, and only the
            // "invalid_token" code resets the session. A 404 shows a toast, any other code
            // dismisses the progress dialog, and a null response does nothing.
            WebAPIClient.create(baseActivity).fetchFavorites(
                "Bearer ${Prefs.getString("JWT_TOKEN", "")}",
                object : Callback<List<Any>> {
                    override fun onResponse(call: Call<List<Any>>, response: Response<List<Any>>?) {
                        if (response != null) {
                            if (response.code() == 200) {
                                response.body()?.let {
                                    Prefs.putString("MYCLASSES", Gson().toJson(it))
                                }
                            } else if (response.code() == 403) {
                                response.errorBody()?.let {
                                    // errorBody().string() consumes the body, so it is read once
                                    // and parsed from that single string.
                                    val errorResponse: GetJWTTokenErrorResponse =
                                        Gson().fromJson(
                                            it.string(),
                                            GetJWTTokenErrorResponse::class.java
                                        )
                                    if (errorResponse.code == "invalid_token") {
                                        resetPreservingData()
                                        AppHelper.showToast(baseActivity, "Please log in again.", 2)
                                    }
                                }
                            } else if (response.code() == 404) {
                                AppHelper.showToast(
                                    baseActivity,
                                    "Website could not be reached at this time .Please try again shortly.",
                                    0
                                )
                            } else {
                                dismissProgressDialog()
                            }
                        }
                    }

                    override fun onFailure(call: Call<List<Any>>, t: Throwable?) {
                        dismissProgressDialog()
                        t?.printStackTrace()
                    }
                })
            // Only a 200 reply with a non-null total is stored, under USER_TOTAL_TREE_PLANTED,
            // which updateLoginUi reads for the personal tree line.
            WebAPIClient.create(baseActivity).fetchTreesPlanted(
                "Bearer ${Prefs.getString("JWT_TOKEN", "")}",
                object : Callback<com.welsalia.app.frameworks.GetTotalTreesPlanted> {
                    override fun onResponse(call: Call<com.welsalia.app.frameworks.GetTotalTreesPlanted>, response: Response<com.welsalia.app.frameworks.GetTotalTreesPlanted>?) {
                        if (response != null) {
                            if (response.code() == 200) {
                                response.body()?.let {
                                    it.total?.let { total ->
                                        Prefs.putString("USER_TOTAL_TREE_PLANTED", total)
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<com.welsalia.app.frameworks.GetTotalTreesPlanted>, t: Throwable?) {
                        t?.printStackTrace()
                    }
                })
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener and the state sync apply only to premium members, and onPause removes the
        // listener again.
        if (Prefs.getBoolean("isPremiumMember")) {
            fetcher = App.instance.fetch
            fetcher?.addListener(downloadListener)
            // Copies each existing Fetch download onto every class whose built video URL equals
            // the download URL. For example, a download that is 40% done sets that class's
            // progress to 40 and copies its status, request id and URL. If programs is still null,
            // the result changes nothing.
            fetcher?.getDownloads(object : Func<List<Download>> {
                override fun call(result: List<Download>) {
                    Log.e("Downloading", "checkDownloaded: $result")
                    for (downloaded in result) {
                        programs?.let {
                            for (i in it.indices) {
                                for (j in it[i].classes.indices) {
                                    if (AppHelper.buildVideoUrl(
                                            it[i].classes[j].videoID,
                                            it[i].folderName
                                        ) == downloaded.url
                                    ) {
                                        it[i].classes[j].programDownloadPrograms.status =
                                            downloaded.status
                                        it[i].classes[j].programDownloadPrograms.progress =
                                            downloaded.progress
                                        it[i].classes[j].programDownloadPrograms.downloadReqId =
                                            downloaded.request.id
                                        it[i].classes[j].programDownloadPrograms.url =
                                            downloaded.url
                                        adapter?.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }
        // currentItem is an Int? and is passed as its string form: page 2 becomes "2".
        homeFragment?.let {
            val currentPosition = it.view?.findViewById<SlideDisableViewpager>(com.welsalia.app.R.id.viewPager)?.currentItem
            it.selectTab(currentPosition.toString())
        }

    }

    override fun onPause() {
        // Added again in onResume.
        fetcher?.removeListener(downloadListener)
        super.onPause()
    }

    class ObjectListTypeToken : TypeToken<ArrayList<Any>>()
    class AnyListTypeToken : TypeToken<ArrayList<Any?>?>()
    /**
     * Gives Gson the generic list type needed to read the MYCLASSES JSON array.
     */
    class MyClassesTypeToken : TypeToken<ArrayList<Any?>?>()

    private fun loadMyClasses() {

        if (Prefs.getBoolean("isPremiumMember")) {
            // Gson returns null for an empty string, so with no cached catalog allData is null and
            // the matching block below is skipped.
            val allData = Gson().fromJson(
                Prefs.getString("ALL_CATEGORY_DATA", ""),
                AllData::class.java
            )

            try {
                // A missing MYCLASSES value parses to null and falls back to an empty list, which
                // shows the "no classes" text.
                val arrMyClasses = Gson().fromJson<Any>(
                    Prefs.getString("MYCLASSES", ""),
                    MyClassesTypeToken().type
                ) as ArrayList<Any>? ?: ArrayList()
                Log.e("arrMyClasses", Gson().toJson(arrMyClasses))

                if (arrMyClasses.isNotEmpty()) {
                    view?.findViewById<TextView>(com.welsalia.app.R.id.txtNoClasses)?.visibility = View.GONE

                    // let runs on both true and false, so this block runs whenever categories is
                    // non-null; an empty catalog just skips the loops.
                    allData?.categories?.isNotEmpty()?.let {
                        val arrProgram = ArrayList<Program>()
                        // The result follows the MYCLASSES order. A program listed in several
                        // categories is added once, because containsProgram checks the IDs first.
                        // showPrograms runs after each add, so three matches build three adapters
                        // over the same growing list. If nothing matches, the previously shown
                        // list stays.
                        for (i in arrMyClasses.indices) {
                            for (j in allData.categories.indices) {
                                for (k in allData.categories[j].programs.indices) {
                                    // Both sides are compared as strings, because the stored IDs
                                    // come back from Gson as untyped values.
                                    if (allData.categories[j].programs[k].programID.toString() == arrMyClasses[i].toString()) {
                                        val program = allData.categories[j].programs[k]
                                        if (!containsProgram(arrProgram, program)) {
                                            arrProgram.add(allData.categories[j].programs[k])
                                            showPrograms(arrProgram)
                                        }
                                    }
                                }
                            }
                        }

                    }
                } else {
                    view?.findViewById<TextView>(com.welsalia.app.R.id.txtNoClasses)?.visibility = View.VISIBLE
                }

            } catch (e: TypeCastException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Duplicates are detected by programID only, not by object identity.
     */
    private fun containsProgram(list: ArrayList<Program>, program: Program): Boolean {
        return list.any { it.programID == program.programID }
    }

    /**
     * Makes favorites the shared programs list, binds a new adapter to the RecyclerView and then
     * re-reads the download states from Fetch.
     */
    private fun showPrograms(favorites: ArrayList<Program>) {

        programs = favorites


        for (program in favorites) {
            Log.e("arrProgram", "initRcv: $program")
        }

        adapter = FavoriteProgramAdapter(baseActivity, favorites, this@ProfileFragment, object : FavoriteProgramAdapter.OnItemActionListener {
            override fun onItemAction(action: Any?, program: Program, position: Int) {
                // "ERROR" re-enqueues the program's downloads and "COMPLETED" offers to delete
                // them; any other action is ignored.
                if (action == "ERROR") {
                    startDownloads(program)
                } else if (action == "COMPLETED") {
                    showDeleteDialog(program, position)
                }
            }
        }, { pos ->
            val fragment = ProgramDetailsFragment()
            // The row position indexes the same favorites list that the adapter was given, so the
            // opened program matches the tapped row.
            val program = favorites[pos]
            fragment.setProgram(program,homeFragment)
            AppHelper.replaceFragment(baseActivity.supportFragmentManager, fragment, R.id.fragContainerMain)
        })
        view?.findViewById<RecyclerView>(com.welsalia.app.R.id.rcvMyClasses)?.adapter = adapter
        // A list rebuilt after onResume (a ClassesUpdatedEvent) takes the download states from
        // Fetch again, matched as in onResume.
        App.instance.fetch?.getDownloads(Func<List<Download>> { result ->
            for (downloaded in result) for (program in favorites) for (cls in program.classes) {
                if (AppHelper.buildVideoUrl(cls.videoID, program.folderName) == downloaded.url) {
                    // Unlike onResume, which changes the fields in place, this replaces the
                    // class's whole DownloadPrograms object.
                    cls.programDownloadPrograms = DownloadPrograms(downloaded.progress, downloaded.status, downloaded.request.id, downloaded.url)
                }
            }
            adapter?.notifyDataSetChanged()
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Subscribes for ClassesUpdatedEvent while the fragment is attached; onDetach
        // unsubscribes.
        EventBus.register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.unregister(this)
    }

    /**
     * Shows a message dialog only when the event carries text and closes it after 2 seconds, then
     * rebuilds the login UI and the saved-program list from Prefs.
     */
    @Subscribe
    fun onEvent(event: ClassesUpdatedEvent) {
        if (event.message.length > 0) {
            showMessageDialog(event.message, event.title)
            Handler().postDelayed({ dismissMessageDialog() }, 2000)
        }
        updateLoginUi()
        loadMyClasses()
    }

    private fun updateLoginUi() {
        if (Prefs.getBoolean("isPremiumMember")) {
            // Only a stored value of exactly "1" uses the singular string. Any other value,
            // including an empty one, uses the plural, so "" reads as the prefix plus "trees" with
            // no number.
            if (Prefs.getString("USER_TOTAL_TREE_PLANTED", "") == "1") {
                view?.findViewById<TextView>(com.welsalia.app.R.id.txtUserPlantTree)?.text =
                    getString(R.string.you_have_planted) + Prefs.getString("USER_TOTAL_TREE_PLANTED", "") + getString(R.string.tree)
            } else {
                view?.findViewById<TextView>(com.welsalia.app.R.id.txtUserPlantTree)?.text =
                    getString(R.string.you_have_planted) + Prefs.getString("USER_TOTAL_TREE_PLANTED", "") + getString(R.string.trees)
            }
            view?.findViewById<LinearLayout>(com.welsalia.app.R.id.layoutNonPremium)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(com.welsalia.app.R.id.layoutPremium)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(com.welsalia.app.R.id.layoutUserTrees)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<LinearLayout>(com.welsalia.app.R.id.layoutNonPremium)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(com.welsalia.app.R.id.layoutPremium)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(com.welsalia.app.R.id.layoutUserTrees)?.visibility = View.GONE
        }

        // The JWT, not the premium flag, decides the register, login and hint labels, so a
        // signed-in user without premium sees "subscribe" and "log out".
        if (AppHelper.getJwtToken().isEmpty()) {
            view?.findViewById<TextView>(com.welsalia.app.R.id.txtRegisterSubscribe)?.text = getString(R.string.start_your_practice)
            view?.findViewById<TextView>(com.welsalia.app.R.id.txtLoginLogout)?.text = getString(R.string.sign_in)
            view?.findViewById<TextView>(com.welsalia.app.R.id.txtSignInHint)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(com.welsalia.app.R.id.txtRegisterSubscribe)?.text = getString(R.string.subscribe_now)
            view?.findViewById<TextView>(com.welsalia.app.R.id.txtLoginLogout)?.text = getString(R.string.log_out)
            view?.findViewById<TextView>(com.welsalia.app.R.id.txtSignInHint)?.visibility = View.GONE
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 100 with RESULT_OK shows the "Success" dialog, which closes after 2
        // seconds.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            showMessageDialog("", "Success")
            Handler().postDelayed({ dismissMessageDialog() }, 2000)
        }
    }

    /**
     * Only progress and completion are overridden. Each updates the first class whose stored URL
     * equals the request URL and then returns, so later classes with the same URL are not updated.
     */
    private val downloadListener: AbstractFetchListener = object : AbstractFetchListener() {
        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond)
            programs?.let {
                for (i in it.indices) {
                    for (j in it[i].classes.indices) {
                        if (updateDownloadState(download, it[i].classes[j].programDownloadPrograms)) {
                            return
                        }
                    }
                }
            }
        }

        override fun onCompleted(download: Download) {
            super.onCompleted(download)
            programs?.let {
                for (i in it.indices) {
                    for (j in it[i].classes.indices) {
                        if (updateDownloadState(download, it[i].classes[j].programDownloadPrograms)) {
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Free-preview classes are skipped. Every other class drops its old Fetch request, resets to
     * progress 0 and Status.NONE, and is enqueued into the program's subfolder as
     * "VID_<videoID>.mp4", so video 42 becomes VID_42.mp4. The stored URL is the one
     * downloadListener matches against request.url.
     */
    private fun startDownloads(program: Program) {
        for (cls in program.classes) {

            if (!cls.freePreview) {
                fetcher?.remove(cls.programDownloadPrograms.downloadReqId)
                val dirPath = App.instance.getDownloadSubfolder(program.folderName)

                val downloadUrl = program.getDownloadUrl(cls.videoID)

                val downloadFilePath = File(dirPath.absolutePath, "VID_" + cls.videoID + ".mp4").absolutePath
                val downloadReq = Request(downloadUrl, downloadFilePath)
                cls.programDownloadPrograms.progress = 0
                cls.programDownloadPrograms.status = Status.NONE
                cls.programDownloadPrograms.downloadReqId = downloadReq.id
                cls.programDownloadPrograms.url = downloadUrl
                fetcher?.enqueue(downloadReq, ReadyToDownloadLogger, FetchErrorLogger)
                adapter?.notifyDataSetChanged()
            }

        }
    }

    /**
     * Passed to enqueue; it only logs the id of the accepted request.
     */
    private object ReadyToDownloadLogger : Func<Request> {
        override fun call(result: Request) {
            Log.e("fetch", "onReadyToDownload: ${result.id}")
        }
    }

    /**
     * Passed to enqueue; it only logs the Fetch error as JSON.
     */
    private object FetchErrorLogger : Func<Error> {
        override fun call(result: Error) {
            Log.e("fetchError", "onReadyToDownload: ${Gson().toJson(result)}")
        }
    }

    class LoggingTreeCallback : Callback<Any> {
        override fun onResponse(call: Call<Any>, response: Response<Any>?) {
        }

        override fun onFailure(call: Call<Any>, t: Throwable?) {
            t?.printStackTrace()
        }
    }

    /**
     * A bundle program gets the wording for deleting a whole program; any other program gets the
     * wording for a single class.
     */
    private fun showDeleteDialog(program: Program, pos: Int) {
        var message = "This program is downloaded on this device. Would you like to delete the downloaded files for this entire program or keep them on your device?"

        if (!program.programTypeBundle) {
            message = "This class is downloaded on this device. Would you like to delete the downloaded file for this class or keep it on your device?"
        }

        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("Delete", DialogInterface.OnClickListener { dialog, _ ->
                // delete
                for (cls in program.classes) {
                    // Deletes each class's Fetch request by its stored id before the local state
                    // is reset below.
                    fetcher?.delete(cls.programDownloadPrograms.downloadReqId)
                }

                // Every entry with the same programID is reset, not only the tapped position, so
                // duplicate entries stay in step.
                programs?.let {
                    for (i in it.indices) {
                        if (it[i].programID == program.programID) {
                            for (j in it[i].classes.indices) {
                                it[i].classes[j].programDownloadPrograms.status = Status.NONE
                                it[i].classes[j].programDownloadPrograms.progress = 0
                            }
                        }
                    }
                }

                removeDownloads(program)
                dialog?.dismiss()
            })
            .setNegativeButton("Keep", DismissDialogListener)
            .show()
    }

    /**
     * Takes the program off the "DownloadQueueList" list kept by AppHelper, then redraws the rows.
     */
    private fun removeDownloads(program: Program) {

        AppHelper.removeFromList("DownloadQueueList", program)
        adapter?.notifyDataSetChanged()
    }

    /**
     * The "Keep" button only closes the dialog and leaves the downloads in place.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Builds the logout dialog from a custom layout with a transparent window background.
     */
    private fun showLogoutDialog() {
        val inflater = LayoutInflater.from(baseActivity)

        val subView = inflater.inflate(R.layout.logout_dialog, null)
        val dialog = AlertDialog.Builder(baseActivity).create()


        dialog?.setView(subView)


        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.show()

        // The layout's views exist only after show(), so the lookups come after it; the message
        // includes the stored user name.
        dialog?.findViewById<TextView>(com.welsalia.app.R.id.txtLogoutMessage)?.text = "Do you want to log out user ${Prefs.getString("USER_NAME", "")}? If you are a premium user, logging out will restrict premium access until you log in again. Logging out will not cancel or modify your subscription."

        // On confirmation the session is reset, a ClassesUpdatedEvent is posted for subscribers,
        // and this screen's labels are refreshed at once.
        dialog?.findViewById<TextView>(com.welsalia.app.R.id.txtLogoutConfirm)?.setOnClickListener {
            dialog.dismiss()

            resetPreservingData()
            EventBus.post(ClassesUpdatedEvent())
            updateLoginUi()

        }

        dialog?.findViewById<TextView>(com.welsalia.app.R.id.txtLogoutCancel)?.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Matches by URL. On a match it copies progress and status, redraws the rows and returns true,
     * which tells the caller to stop searching.
     */
    private fun updateDownloadState(download: Download, downloadPrograms: DownloadPrograms): Boolean {
        if (download.request.url == downloadPrograms.url) {
            downloadPrograms.progress = download.progress
            downloadPrograms.status = download.status
            adapter?.notifyDataSetChanged()
            return true
        }

        return false
    }

}
