/*
 * Renders each Classe of one Program as a RecyclerView row, extending BaseListAdapter through the
 * createItemViewHolder, bindItem and resolveViewType overrides. Binding sets the completion
 * marker, the premium lock, the text fields and the thumbnail, then drives a download control from
 * each item's programDownloadPrograms status. Row taps send the adapter position to the listener
 * lambda. Download-control taps send the tag that binding stored on the status image to
 * OnDownloadItemClickListener. For bundle programs, binding also rewrites statuses on the shared
 * items, so the result of one bind affects later binds.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pixplicity.easyprefs.library.Prefs
import com.makeramen.roundedimageview.RoundedImageView
import com.tonyodev.fetch2.Status
import com.welsalia.app.R
import com.welsalia.app.frameworks.Classe
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper

import java.util.ArrayList

/**
 * program decides both lock visibility and bundle failure handling, and listener receives the
 * tapped row's adapter position.
 */
class ClassesAdapter(activity: Activity,  data: ArrayList<Classe>, var program: Program, private var onDownloadItemClickListener: OnDownloadItemClickListener, val listener: (Int) -> Unit) :
    BaseListAdapter<Classe, RecyclerView.ViewHolder>(activity,  data) {

    /**
     * onDownloadAction receives the status-image tag ("START", "COMPLETED" or "ERROR"), or an
     * empty string when the progress area is tapped; retryDownload is called from binding, not
     * from a tap.
     */
    interface OnDownloadItemClickListener{
        fun onDownloadAction(tag : Any)
        fun retryDownload()
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ClassViewHolder(inflater.inflate(R.layout.cell_classes, parent, false))
    }

    /**
     * Holds no view references, so bindItem looks each view up with findViewById on every bind.
     */
    inner class ClassViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    override fun bindItem(activity: Activity, vh: RecyclerView.ViewHolder, position: Int,data: ArrayList<Classe>) {

        val classe = data[position]
        val holder = vh as ClassViewHolder
        val itemView = holder.itemView

        // Both branches set visibility because a recycled row keeps whatever its previous bind
        // left.
        if (classe.isClassCompleted){
            itemView.findViewById<View>(R.id.viewCompleted)?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<View>(R.id.viewCompleted)?.visibility = View.GONE
        }

        // The lock shows only for a premium program, a user whose "isPremiumMember" pref is false,
        // and a class that is not a free preview; for example, a premium program, a non-member and
        // freePreview false give a visible lock.
        if (program.premium && !Prefs.getBoolean("isPremiumMember")) {
            if (classe.freePreview) {
                itemView.findViewById<ImageView>(R.id.ivLock)?.visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.ivLock)?.visibility = View.VISIBLE
            }
        } else {
            itemView.findViewById<ImageView>(R.id.ivLock)?.visibility = View.GONE
        }

        itemView.findViewById<TextView>(R.id.tvDuration)?.text =
            AppHelper.formatDuration(classe.classDuration)
        itemView.findViewById<TextView>(R.id.tvTitle)?.text = classe.classTitle
        itemView.findViewById<TextView>(R.id.tvDescription)?.text = classe.classDescription

        // Clearing first keeps a recycled row from showing another class's image; when the URL is
        // the literal text "null", the row stays blank.
        itemView.findViewById<RoundedImageView>(R.id.ivThumbnail)?.setImageBitmap(null)

        if (classe.classThumbnailURL != "null") {
            AppHelper.loadImage(classe.classThumbnailURL, itemView.findViewById<RoundedImageView>(R.id.ivThumbnail))
        }

        itemView.setOnClickListener {
            // Position is read when the tap happens rather than captured at bind time, so it
            // tracks moves; it is -1 (NO_POSITION) if the row is no longer in the adapter.
            listener.invoke(holder.adapterPosition)
        }

        itemView.findViewById<View>(R.id.incDownload).findViewById<FrameLayout>(R.id.rlProgress).setOnClickListener {
            onDownloadItemClickListener.onDownloadAction("")
        }

        itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).setOnClickListener {
            // The tag is read at tap time, so it reflects the status from the most recent bind.
            val tag = itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).tag
            onDownloadItemClickListener.onDownloadAction(tag)
        }

        // In a bundle, one failed download marks every non-preview class as failed
        if (program.programTypeBundle) {
            // This scan runs on every row bind and walks all items, and the status change persists
            // on the item objects; free-preview items keep their own status.
            for (item in items) {
                if (item.programDownloadPrograms.status == Status.FAILED) {
                    for (other in items) {
                        if (!other.freePreview)
                            other.programDownloadPrograms.status = Status.FAILED
                    }
                    break
                }
            }

        }

        // A null state, or a status other than the five handled below, leaves the download views
        // as the recycled row had them.
        val downloadState = items[holder.adapterPosition].programDownloadPrograms

        if (downloadState?.status == Status.COMPLETED) {
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).setImageResource(
                R.drawable.ic_download_complete)
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.tag = "COMPLETED"
            itemView.findViewById<View>(R.id.incDownload).findViewById<FrameLayout>(R.id.rlProgress).visibility = View.GONE
        }

        if (downloadState?.status == Status.DOWNLOADING) {
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).visibility = View.GONE
            itemView.findViewById<View>(R.id.incDownload).findViewById<FrameLayout>(R.id.rlProgress).visibility = View.VISIBLE
            // A missing progress value shows as 0.
            itemView.findViewById<View>(R.id.incDownload).findViewById<ProgressBar>(R.id.downloadProgress).progress = downloadState.progress ?: 0

        }

        if (downloadState?.status == Status.FAILED) {
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).setImageResource(R.drawable.ic_download_error)
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.incDownload).findViewById<FrameLayout>(R.id.rlProgress).visibility = View.GONE
            // Runs on every bind of a failed row, so scrolling a failed row back into view calls
            // retryDownload again.
            onDownloadItemClickListener.retryDownload()
            itemView.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.tag = "ERROR"
        }

        // A queued row shows the progress container but leaves the bar's value as it was.
        if (downloadState?.status == Status.QUEUED) {
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).visibility = View.GONE
            itemView.findViewById<View>(R.id.incDownload).findViewById<FrameLayout>(R.id.rlProgress).visibility = View.VISIBLE
        }

        if (downloadState?.status == Status.NONE) {
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).setImageResource(R.drawable.ic_download_white)
            itemView.findViewById<View>(R.id.incDownload).findViewById<ImageView>(R.id.ivDownloadStatus).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.tag = "START"
            itemView.findViewById<View>(R.id.incDownload).findViewById<FrameLayout>(R.id.rlProgress).visibility = View.GONE
        }

    }

    /**
     * Drops the thumbnail bitmap when the row leaves the screen, matching the clear done at the
     * start of binding.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ClassViewHolder) {
            val itemView = holder.itemView
            itemView.findViewById<RoundedImageView>(R.id.ivThumbnail)?.setImageBitmap(null)
            Log.e("MyViewHolder", "AdapterClasses onViewRecycled")

        }
    }

    /**
     * RecyclerView pools holders by view type, so giving each position its own type means a holder
     * is only reused for that same position; createItemViewHolder ignores the type and inflates
     * the same layout.
     */
    override fun resolveViewType(position: Int, data: ArrayList<Classe>): Int {
        return position
    }

}
