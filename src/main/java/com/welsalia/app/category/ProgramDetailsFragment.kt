package com.welsalia.app.category

import android.app.Activity
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pixplicity.easyprefs.library.Prefs
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import com.welsalia.app.App
import com.welsalia.app.AppIds
import com.welsalia.app.R
import com.welsalia.app.adapters.ClassesAdapter
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.model.ClassesUpdatedEvent
import com.welsalia.app.frameworks.DownloadPrograms
import com.welsalia.app.frameworks.GetTotalTreesPlanted
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.GrantCallback
import com.welsalia.app.helper.Task
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.ArrayList

/**
 * Groups the listeners of the program details screen. The download state shown on ivDownload is
 * kept in its tag as "START", "COMPLETED" or "ERROR", and every click handler branches on that
 * tag.
 */
class ProgramDetailsFragment {

    /**
     * Lets the fragment be passed where an (Int) -> Unit is expected, forwarding each value to
     * updateProgress.
     */
    private class ProgressUpdateLambda(
        private val fragment: ProgramDetailsFragment
    ) : (Int) -> Unit {
        override fun invoke(p1: Int) {
            fragment.updateProgress(p1)
        }
    }

    private class StartDownloadClickListener(
        private val fragment: ProgramDetailsFragment
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.showCancelDownloadDialog()
        }
    }

    /**
     * The subclass keeps ArrayList<Any> past type erasure so Gson can read the generic type.
     */
    private class ObjectListTypeToken : TypeToken<ArrayList<Any>>()

    private class DownloadStateListener(private val fragment: ProgramDetailsFragment) : ClassesAdapter.OnDownloadItemClickListener {
        override fun retryDownload() {
            fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                AppIds.ViewIds.ivDownload)?.setImageResource(R.drawable.ic_download_error)
            fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                AppIds.ViewIds.ivDownload)?.visibility = View.VISIBLE
            (fragment.findCachedViewById(AppIds.ViewIds.rlProgress) as FrameLayout).visibility = View.GONE
            // The "ERROR" tag routes the next tap to the error dialog in both click handlers.
            fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                AppIds.ViewIds.ivDownload)?.setTag("ERROR")
        }

        override fun onDownloadAction(tag: Any) {
            // "START" does nothing here; any other tag, including null, opens the cancel dialog.
            if (tag == "ERROR") {
                AlertDialog.Builder(fragment.context!!)
                    .b("This program encountered an error while downloading. Please try downloading it again.")
                    .a("OK", ErrorRetryOkListener(fragment))
                    .d()
            } else if (tag == "COMPLETED") {
                fragment.showDeleteDownloadDialog()
            } else if (tag != "START") {
                fragment.showCancelDownloadDialog()
            }
        }

        private class ErrorRetryOkListener(private val fragment: ProgramDetailsFragment) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Re-applies the same program rather than restarting any download here.
                fragment.setProgram(fragment.program)
                dialog?.dismiss()
            }
        }
    }

    private class DownloadButtonClickListener(
        private val fragment: ProgramDetailsFragment
    ) : View.OnClickListener {
        override fun onClick(p0: View?) {
            val tag = fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                AppIds.ViewIds.ivDownload)?.tag
            if (tag == "COMPLETED") {
                fragment.showDeleteDownloadDialog()
            } else if (tag == "START") {
                fragment.showDownloadDialog()
            } else if (tag == "ERROR") {
                AlertDialog.Builder(fragment.context!!)
                    .b("This program encountered an error while downloading. Please try downloading it again.")
                    .a("OK", ErrorDialogOkListener(fragment))
                    .d()
            } else {
                // A null or unknown tag is treated like "START".
                fragment.showDownloadDialog()
            }
        }

        private class ErrorDialogOkListener(private val fragment: ProgramDetailsFragment) :
            DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                fragment.setProgram(fragment.program)
                dialog?.dismiss()
            }
        }
    }

    private class CancelDownloadListener(private val fragment: ProgramDetailsFragment) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            for (dw in fragment.program.classes) {
                App.app.fetch?.a(dw.programDownloadPrograms.downloadReqId)
                dw.programDownloadPrograms.status = Status.NONE
                dw.programDownloadPrograms.progress = 0
                dw.programDownloadPrograms.downloadReqId = 0
                // Clearing the url stops DownloadStatusListener from matching any later event for
                // this class.
                dw.programDownloadPrograms.url = ""
                fragment.adapter?.notifyDataSetChanged()
                fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                    AppIds.ViewIds.ivDownload)?.visibility = View.VISIBLE
                fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                    AppIds.ViewIds.ivDownload)?.setImageResource(R.drawable.ic_download_white)
                fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                    AppIds.ViewIds.ivDownload)?.setTag("START")
                fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<FrameLayout>(
                    AppIds.ViewIds.rlProgress)?.visibility = View.GONE
            }
            // Runs once after every class is reset, so the program leaves the saved queue even
            // when classes is empty.
            AppHelper.removeFromList("DownloadQueueList", fragment.program)
            dialog?.dismiss()
        }
    }

    private class TrailerClickListener(
        private val fragment: ProgramDetailsFragment
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.suppressCompletion()
            val videoId = fragment.program.teaserVideoID
            val title = fragment.program.programTitle
            val instructor = fragment.program.instructorName
            val thumb = fragment.program.heroImageURL
            fragment.startVideo(videoId, title, "Trailer", instructor)
        }
    }

    private class ActionClickListener(private val fragment: ProgramDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.dismissToPremium()
        }
    }

    /**
     * Every fetch callback goes through updateProgramStatus; when classes is empty no state or
     * view changes.
     */
    private class DownloadStatusListener(private val fragment: ProgramDetailsFragment) : AbstractFetchListener() {
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, i: Int) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        override fun c(download: Download) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        override fun onProgress(download: Download, l: Long, l1: Long) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        override fun onQueued(download: Download, download1: Boolean) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        // Copies the download's state onto the class whose URL matches; true when one matched.
        private fun updateProgramStatus(b: Download, program: DownloadPrograms): Boolean {
            // Matching is by URL, not request id, and each caller stops at the first match, so
            // only the first class with a given URL is updated. A class whose url was cleared to
            // "" matches no real download.
            if (b.request.url == program.url) {
                program.progress = b.progress
                program.status = b.status
                // Bundle programs report per class; other programs drive the single download
                // button together with downloadProgress.
                if (!fragment.program.programTypeBundle) {
                    fragment.updateDownloadButton(
                        fragment.findCachedViewById(AppIds.ViewIds.layoutDownload),
                        program,
                        fragment.downloadProgress
                    )
                } else {
                    fragment.updateProgramDownload(program)
                }
                fragment.adapter?.notifyDataSetChanged()
                return true
            }
            return false
        }
    }

    private class DownloadEnqueueCallback(private val fragment: ProgramDetailsFragment) :
        GrantCallback {
        override fun onGranted() {
            for (clazz in fragment.program.classes) {
                // Free-preview classes get no request and keep their previous download fields.
                if (!clazz.freePreview) {
                    val file = App.app.getDownloadSubfolder(fragment.program.folderName)
                    // For folderName "yoga" and videoID "42" this is baseUrl + "yoga/42.mp4",
                    // saved as VID_42.mp4 in that program's download subfolder.
                    val url = fragment.baseUrl + fragment.program.folderName + "/" + clazz.videoID + ".mp4"
                    val r = Request(
                        url,
                        File(file.absolutePath, "VID_" + clazz.videoID + ".mp4").absolutePath
                    )
                    // Progress and status start from zero and NONE so values from an earlier
                    // download don't show.
                    clazz.programDownloadPrograms.progress = 0
                    clazz.programDownloadPrograms.status = Status.NONE
                    // The id and url are stored before enqueueing so the cancel dialog and the
                    // status listener can find this request later.
                    clazz.programDownloadPrograms.downloadReqId = r.id
                    clazz.programDownloadPrograms.url = url
                    App.app.fetch?.enqueue(r, EnqueueSuccessLogger, EnqueueErrorLogger)
                } else {
                    continue
                }
            }
            App.app.fetch?.a(fragment.downloadCallback as FetchListener?)
            val downloadItem = fragment.program
            // The program is saved to DownloadQueueList even when fetch is null and nothing was
            // enqueued.
            val objects = AppHelper.loadList("DownloadQueueList")
            objects.add(downloadItem)
            Prefs.putString("DownloadQueueList", Gson().toJson(objects))
            Log.e("save", "saveObjectToArrayList: " + objects.size)
        }

        private object EnqueueSuccessLogger : Func<Request> {
            override fun call(req: Request) {
                Log.e("fetch", "onReadyToDownload: " + req.id)
            }
        }

        private object EnqueueErrorLogger : Func<Error> {
            override fun call(error: Error) {
                Log.e("fetchError", "onReadyToDownload: " + Gson().toJson(error))
            }
        }
    }

    private class ClassListClickListener(private val fragment: ProgramDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            if (fragment.program.programTypeBundle) {
                for ((index, clazz) in fragment.program.classes.withIndex()) {
                    if (!clazz.freePreview) {
                        break
                    }
                }
            }
            fragment.startFirstClass()
        }
    }

    private object ReadyToDownloadLogger : Func<Request> {
        override fun call(req: Request) {
            Log.e("fetch", "onReadyToDownload: " + req.id)
        }
    }

    private object ErrorLogger : Func<Error> {
        override fun call(error: Error) {
            Log.e("fetchError", "onReadyToDownload: " + Gson().toJson(error))
        }
    }

    private object ClosePopupListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private class ConfirmDialogListener(private val task: Task) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            // The task runs before the dialog is dismissed.
            task.execute()
            dialog.dismiss()
        }
    }

    private class DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            dialog.dismiss()
        }

        companion object {
            /**
             * Holds no state, so one shared instance serves every dialog.
             */
            val instance = DismissDialogListener()
        }
    }

    private class TreesPlantedCallback : Callback<GetTotalTreesPlanted> {
        override fun onResponse(call: Call<GetTotalTreesPlanted>?, response: Response<GetTotalTreesPlanted>?) {
            // Non-200 responses and a missing body or total leave the stored count untouched.
            if (response == null || response.code() != 200) return
            val planted = response.body() ?: return
            val planted_total = planted.total ?: return
            val planted_int = planted_total.toInt()
            val mine = Prefs.getString("USER_TOTAL_TREE_PLANTED", "").toInt()
            // Only a larger server total is stored, so the saved count never goes down here and
            // the event fires only on an increase.
            if (planted_int > mine) {
                Prefs.putString("USER_TOTAL_TREE_PLANTED", planted_total)
                EventBus.post(ClassesUpdatedEvent())
            }
        }

        override fun onFailure(call: Call<GetTotalTreesPlanted>?, t: Throwable?) {
            t?.printStackTrace()
        }
    }

    private class ReviewRequestListener(
        private val fragment: ProgramDetailsFragment,
        private val reviewManager: ReviewManager
    ) : com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo> {
        override fun onComplete(atask: com.welsalia.app.helper.Task<ReviewInfo>) {
            if (atask.b()) {
                val review = atask.result
                // The outcome of the review flow is ignored; its listener has an empty body.
                reviewManager.launchReviewFlow(fragment.activity as Activity, review).addOnCompleteListener(ReviewCompleteListener)
            }
        }

        private object ReviewCompleteListener : com.google.android.play.core.tasks.OnCompleteListener<Void> {
            override fun onComplete(task: com.welsalia.app.helper.Task<Void>) {}
        }
    }

    private class ResetDownloadListener(private val fragment: ProgramDetailsFragment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            for (dw in fragment.program.classes) {
                if (fragment.program.classes.size == 1) {
                    App.app.fetch?.a(dw.programDownloadPrograms.downloadReqId)
                } else {
                    App.app.fetch?.a(dw.programDownloadPrograms.downloadReqId)
                }
                dw.programDownloadPrograms.status = Status.NONE
                dw.programDownloadPrograms.progress = 0
                // The url is left in place here, so later events for the same URL still update
                // this class.
                dw.programDownloadPrograms.downloadReqId = 0
            }
            fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                AppIds.ViewIds.ivDownload)?.setImageResource(R.drawable.ic_download_white)
            fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                AppIds.ViewIds.ivDownload)?.visibility = View.VISIBLE
            fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<FrameLayout>(
                AppIds.ViewIds.rlProgress)?.visibility = View.GONE
            fragment.findCachedViewById(AppIds.ViewIds.layoutDownload)?.findViewById<ImageView>(
                AppIds.ViewIds.ivDownload)?.tag = "START"
            fragment.adapter?.notifyDataSetChanged()
            AppHelper.removeFromList("DownloadQueueList", fragment.program)
            dialog?.dismiss()
        }
    }

    private object NoOpDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
