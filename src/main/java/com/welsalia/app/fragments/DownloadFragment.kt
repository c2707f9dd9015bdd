/*
 * Shows the stored download queue of programs as a list and keeps each class's download progress
 * and status in step with the shared Fetch instance. onResume loads the queue through AppHelper,
 * builds the DownloadAdapter, registers a listener on Fetch and seeds each class's state from
 * Fetch's existing downloads, matched by url. onPause removes that listener. Listener callbacks
 * find the class whose url matches the event, copy progress and status into its DownloadPrograms
 * and refresh the adapter. Adapter actions open dialogs that cancel, delete or retry downloads,
 * and cancel and delete end in syncQueue, which rewrites both the stored queue and the shown list.
 */
package com.welsalia.app.fragments

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.adapters.DownloadAdapter
import com.welsalia.app.customviews.SlideDisableViewpager
import com.welsalia.app.category.ProgramDetailsFragment
import com.welsalia.app.frameworks.DownloadPrograms
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.getDownloadUrl
import java.io.File

class DownloadFragment : BaseFragment() {

    /**
     * Set from outside. Its view holds the ViewPager that the bottom button switches, and it is
     * passed on to ProgramDetailsFragment when a row is tapped.
     */
    var tabsFragment: HomeFragment? = null
    private var pendingProgram: Program? = null
    /**
     * The list the adapter shows. onResume replaces it with the stored queue, while syncQueue
     * clears and refills this same object instead of replacing it.
     */
    private var programsList: ArrayList<Program>? = null
    /**
     * findDownloadIndex writes it and onResume's getDownloads callback reads it right after. After
     * a true result it holds the matching position, so a url found at list index 2 leaves 2.
     */
    private var matchIndex: Int = 0
    private var fetch: Fetch? = null
        // ActBase closes App's instance when downloads stop: always App's current one.
        get() = App.instance.fetch
    /**
     * Running total used only by onProgress, which resets it to 0 on each progress event.
     */
    private var progress: Int = 0
    private var adapter: DownloadAdapter? = null
    /**
     * A single instance, so the removeListener call in onPause removes the same object that
     * onResume added.
     */
    private val fetchListener = FetchListenerImpl()
    private inner class FetchListenerImpl : AbstractFetchListener() {
        override fun onCompleted(download: Download) { updateMatching(download) }
        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            updateMatching(download)
        }
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            updateMatching(download)
        }
        // Adds up the stored progress of each class in order until it reaches the class whose url
        // matches, and pushes the running sum to the progress bar at each step. For example,
        // classes at 100 and 40 with the match on the second show 140. The return inside forEach
        // leaves onProgress itself, so classes after the match are not counted. The sum uses
        // values from before this event, because updateProgram writes the new value only after the
        // addition.
        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            progress = 0
            programsList?.forEach { program ->
                for (classe in program.classes) {
                    progress += classe.programDownloadPrograms.progress ?: 0
                    view?.findViewById<FrameLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE
                    view?.findViewById<ImageView>(R.id.imgDownload)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(R.id.progressDownload)?.progress = progress
                    if (updateProgram(download, classe.programDownloadPrograms)) return
                }
            }
        }
        // Deletion events leave every class's state unchanged.
        override fun onDeleted(download: Download) {
        }
        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            updateMatching(download)
        }
        // Stops at the first class whose download url matches.
        private fun updateMatching(download: Download) {
            programsList?.forEach { it.classes.forEach { cls -> if (updateProgram(download, cls.programDownloadPrograms)) return } }
        }
        // Matches on the request url alone. On a hit it copies Fetch's progress and status into
        // dp, refreshes the whole adapter and returns true so callers stop searching.
        private fun updateProgram(download: Download, dp: DownloadPrograms): Boolean {
            return if (download.request.url == dp.url) {
                dp.progress = download.progress
                dp.status = download.status
                adapter?.notifyDataSetChanged()
                true
            } else false
        }
    }
    override fun getLayoutId(): Int = R.layout.frag_download

    override fun initViews() {
        // The button's tag, set in onResume, picks the pager page: DOWNLOAD goes to page 0 and
        // PRACTICE to page 1. Any other tag does nothing.
        requireView().findViewById<TextView>(R.id.btnDownload).setOnClickListener {
            requireView().findViewById<TextView>(R.id.btnDownload).let { tv ->
                if (tv.tag == "DOWNLOAD") { tabsFragment?.view?.findViewById<SlideDisableViewpager>(R.id.viewPager)?.setCurrentItem(0) }
                else if (tv.tag == "PRACTICE") { tabsFragment?.view?.findViewById<SlideDisableViewpager>(R.id.viewPager)?.setCurrentItem(1) }
            }
        }
    }

    // Leaves the position of the last checked download in matchIndex.
    private fun findDownloadIndex(url: String?, list: List<Download>): Boolean {
        // An empty list returns false and leaves matchIndex unchanged.
        for ((index, download) in list.withIndex()) { matchIndex = index; if (download.url == url) return true }
        return false
    }
    // Removes the program from the stored queue and reloads the list, reusing the objects already shown.
    private fun syncQueue(program: Program) {
        // The program is removed from storage first, so the list reloaded below no longer contains
        // it.
        AppHelper.removeFromList("DownloadQueueList", program)
        val queue = AppHelper.loadList("DownloadQueueList") as ArrayList<Program>
        queue.indices.forEach { i ->
            val queuedProgram = queue[i]
            // Matching by programID swaps in the object already shown, which keeps the
            // DownloadPrograms state the listener has been writing. pendingProgram ends up holding
            // the last object swapped in.
            val shownProgram = programsList?.firstOrNull { it.programID == queuedProgram.programID }
            if (shownProgram != null) { pendingProgram = shownProgram; queue[i] = shownProgram }
        }
        programsList?.clear(); programsList?.addAll(queue)
        adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.recyDownload).visibility = if (programsList?.isEmpty() == true) View.GONE else View.VISIBLE
    }
    private fun showCancelDialog(
        program: Program?,
        position: Int
    ) {
        // programTypeBundle chooses between program and class wording. A null program throws here
        // through the !! operator.
        val message = if (program?.programTypeBundle!!) {
            "This program is downloading to this device. Would you like to cancel this process and delete any downloaded files or continue downloading?"
        } else {
            "This class is downloading to this device. Would you like to cancel this process and delete any downloaded files or continue downloading?"
        }
        // The positive button, Cancel Downloading, deletes each class's Fetch request by id and
        // then runs syncQueue. The negative button only dismisses the dialog, so downloading
        // continues.
        AlertDialog.Builder(context!!).setMessage(message)
            .setPositiveButton("Cancel Downloading") { dialog, _ ->
                program.classes.forEach { cls ->
                    fetch?.delete(cls.programDownloadPrograms.downloadReqId)
                    view?.findViewById<View>(R.id.itemDownload)?.findViewById<ImageView>(R.id.imgDownload)?.visibility = View.VISIBLE
                    view?.findViewById<View>(R.id.itemDownload)?.findViewById<FrameLayout>(R.id.layoutProgress)?.visibility = View.GONE
                }; syncQueue(program); dialog.dismiss()
            }.setNegativeButton("Continue Downloading") { dialog, _ -> dialog.dismiss() }.show()
    }

    private fun showDeleteDialog(program: Program, position: Int) {
        val message = if (program.programTypeBundle) {
            "This program is downloaded on this device. Would you like to delete the downloaded files for this entire program or keep them on your device?"
        } else {
            "This class is downloaded on this device. Would you like to delete the downloaded file for this class or keep it on your device?"
        }
        // Here Delete is the negative button and Keep the positive one. Delete removes each
        // class's request by id and then syncs the queue.
        AlertDialog.Builder(context!!).setMessage(message)
            .setNegativeButton("Delete") { dialog, _ ->
                program.classes.forEach { cls -> fetch?.delete(cls.programDownloadPrograms.downloadReqId) }; syncQueue(program); dialog.dismiss()
            }.setPositiveButton("Keep") { dialog, _ -> dialog.dismiss() }.show()
    }

    /**
     * Re-enqueues the classes of the list entry at position and skips free-preview classes. The
     * folder and url come from the program argument. Each old request is deleted first. The
     * class's state is then reset to 0 and Status.NONE, and the new request id and url are stored,
     * so listener callbacks match the new request by url.
     */
    private fun startDownloads(program: Program, position: Int) {
        programsList?.get(position)?.let { queued ->
            queued.classes?.forEach { cls ->
                if (!cls.freePreview) {
                    fetch?.delete(cls.programDownloadPrograms.downloadReqId)
                    val folder = App.instance.getDownloadSubfolder(program.folderName)
                    val url = program.getDownloadUrl(cls.videoID)
                    val pathname = File(folder.absolutePath, "VID_${cls.videoID}.mp4").absolutePath
                    val req = Request(url, pathname)
                    cls.programDownloadPrograms.progress = 0
                    cls.programDownloadPrograms.status = Status.NONE
                    cls.programDownloadPrograms.downloadReqId = req.id
                    cls.programDownloadPrograms.url = url
                    // Both callbacks only log. The request's later state arrives through
                    // fetchListener.
                    fetch?.enqueue(req, { request -> Log.e("fetch", "onReadyToDownload: ${request.id}") }, { error -> Log.e("fetchError", "onReadyToDownload: ${Gson().toJson(error)}") })
                }
            }
        }
    }

    private inner class ProgramItemListenerImpl : DownloadAdapter.DownloadActionListener {
        /**
         * A running download asks first through the cancel dialog. Otherwise cancelDownloads runs
         * right away with no prompt.
         */
        override fun onDownloadAction(program: Program, position: Int, isDownloading: Boolean) { if (isDownloading) showCancelDialog(program, position) else cancelDownloads(program, position) }
        /**
         * The tag comes from the adapter. COMPLETED offers deletion, and ERROR offers a retry
         * whose OK button calls startDownloads. Other tags are ignored.
         */
        override fun onTagAction(tag: Any?, program: Program, position: Int) {
            if (tag == "COMPLETED") showDeleteDialog(program, position)
            else if (tag == "ERROR") AlertDialog.Builder(context!!).setMessage("This program encountered an error while downloading. Please try downloading it again.")
                .setPositiveButton("OK") { dialog, _ -> startDownloads(program, position); dialog.dismiss() }.show()
        }
    }

    /**
     * For a single-class program, only the first class's request is deleted, and only when a class
     * in the copied entry carries the same request id. syncQueue then runs once per class of that
     * entry. For a bundle, every class's request is deleted and the copied entry is synced, also
     * once per class.
     */
    private fun cancelDownloads(program: Program?, position: Int) {
        // The copy keeps copiedProgram and the loop source stable, because syncQueue clears and refills
        // programsList.
        val programsCopy = ArrayList(programsList!!)
        val copiedProgram = programsCopy[position]
        programsCopy[position].classes.forEach { cls ->
            if (!program?.programTypeBundle!!) {
                if (cls.programDownloadPrograms.downloadReqId == program.classes[0].programDownloadPrograms.downloadReqId) {
                    fetch?.delete(program.classes[0].programDownloadPrograms.downloadReqId)
                }; syncQueue(program)
            } else {
                program.classes.forEach { bundleClass -> fetch?.delete(bundleClass.programDownloadPrograms.downloadReqId) }; syncQueue(copiedProgram)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The isPremiumMember pref decides between showing the download list and showing only the
        // practice button.
        if (Prefs.getBoolean("isPremiumMember")) {
            requireView().findViewById<TextView>(R.id.btnDownload).apply {
                text = "Find Classes to Download"
                tag = "DOWNLOAD"
            }
            // The cast requires loadList to return an ArrayList of Program for this key.
            programsList  = AppHelper.loadList("DownloadQueueList") as ArrayList<Program>
            // Tapping a row opens ProgramDetailsFragment for that entry in fragContainerMain.
            // Action buttons on a row go to ProgramItemListenerImpl.
            adapter   = DownloadAdapter(activity!!, programsList, this) { position ->
                ProgramDetailsFragment().apply { setProgram(programsList?.get(position)!!, tabsFragment) }.let { AppHelper.replaceFragment(baseActivity.supportFragmentManager, it, R.id.fragContainerMain) }
            }.apply { clickListener = ProgramItemListenerImpl() }
            requireView().findViewById<RecyclerView>(R.id.recyDownload).apply {
                val linearLayoutManager = LinearLayoutManager(context)
                layoutManager = linearLayoutManager
                adapter = this@DownloadFragment.adapter
                fetch = App.instance.fetch
                // The listener is registered before getDownloads, so events that arrive after the
                // seeding below also update the list.
                fetch?.addListener(fetchListener)
                if (programsList!!.isEmpty()) visibility = View.GONE
                else {
                    // Seeds every class from Fetch's existing downloads, matched by url, so
                    // progress and status survive leaving the tab. Classes with no match keep
                    // their stored values.
                    fetch?.getDownloads { downloadList ->
                        programsList?.forEach { program -> for (cls in program.classes) { if (findDownloadIndex(cls.programDownloadPrograms.url, downloadList)) {
                            cls.programDownloadPrograms.progress = downloadList[matchIndex].progress
                            cls.programDownloadPrograms.status = downloadList[matchIndex].status
                            cls.programDownloadPrograms.downloadReqId = downloadList[matchIndex].request.id
                            cls.programDownloadPrograms.url = downloadList[matchIndex].url
                            adapter?.notifyDataSetChanged()
                        } } }
                    }
                    visibility = View.VISIBLE
                }
            }
        } else {
            // Non-members get the practice button, whose PRACTICE tag sends the pager to page 1,
            // and the list stays hidden.
            requireView().findViewById<TextView>(R.id.btnDownload).text = "Start Your Practice"
            requireView().findViewById<TextView>(R.id.btnDownload).tag = "PRACTICE"
            requireView().findViewById<RecyclerView>(R.id.recyDownload).visibility = View.GONE
        }
    }

    override fun onPause() {
        // App's Fetch outlives this tab: onResume adds the listener again.
        fetch?.removeListener(fetchListener)
        super.onPause()
    }
}
