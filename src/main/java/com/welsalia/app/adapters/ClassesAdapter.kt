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
import com.welsalia.app.AppIds
import com.welsalia.app.R
import com.welsalia.app.frameworks.Classe
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper

import java.util.ArrayList

class ClassesAdapter(activity: Activity,  data: ArrayList<Classe>, var program: Program, private var onDownloadItemClickListener: OnDownloadItemClickListener, val listener: (Int) -> Unit) :
    BaseListAdapter<Classe, RecyclerView.ViewHolder>(activity,  data) {

    interface OnDownloadItemClickListener{
        fun onDownloadAction(tag : Any)
        fun retryDownload()
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ClassViewHolder(inflater.inflate(R.layout.cell_classes, parent, false))
    }

    inner class ClassViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    override fun bindItem(activity: Activity, vh: RecyclerView.ViewHolder, position: Int,data: ArrayList<Classe>) {

        val classe = data[position] as Classe
        val holder = vh as ClassViewHolder
        val p = holder.itemView

        if (classe.isClassCompleted){
            p.findViewById<View>(AppIds.ViewIds.viewCompleted)?.visibility = View.VISIBLE
        } else {
            p.findViewById<View>(AppIds.ViewIds.viewCompleted)?.visibility = View.GONE
        }

        // The lock shows only for a premium program, a non-member, and a class that is not a free
        // preview.
        if (program.premium && !Prefs.getBoolean("isPremiumMember")) {
            if (classe.freePreview) {
                p.findViewById<ImageView>(AppIds.ViewIds.ivLock)?.visibility = View.GONE
            } else {
                p.findViewById<ImageView>(AppIds.ViewIds.ivLock)?.visibility = View.VISIBLE
            }
        } else {
            p.findViewById<ImageView>(AppIds.ViewIds.ivLock)?.visibility = View.GONE
        }

        p.findViewById<TextView>(AppIds.ViewIds.tvDuration)?.text =
            AppHelper.formatDuration(classe.classDuration)
        p.findViewById<TextView>(AppIds.ViewIds.tvTitle)?.text = classe.classTitle
        p.findViewById<TextView>(AppIds.ViewIds.tvDescription)?.text = classe.classDescription

        // Cleared first so a reused row never shows the previous thumbnail, including when loading
        // is skipped below.
        p.findViewById<RoundedImageView>(AppIds.ViewIds.ivThumbnail)?.setImageBitmap(null)

        // A URL stored as the text "null" skips loading and leaves the thumbnail blank.
        if (classe.classThumbnailURL != "null") {
            AppHelper.loadImage(classe.classThumbnailURL, p.findViewById<RoundedImageView>(AppIds.ViewIds.ivThumbnail))
        }

        p.setOnClickListener {
            // Reads the position at click time, so it follows rows moved since this bind.
            listener.invoke(holder.adapterPosition)
        }

        // The progress area always reports an empty-string tag, unlike the status icon.
        p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<FrameLayout>(AppIds.ViewIds.rlProgress).setOnClickListener {
            onDownloadItemClickListener.onDownloadAction("")
        }

        // The tag passed on is "COMPLETED", "ERROR" or "START" from the status blocks below;
        // QUEUED and DOWNLOADING set no tag, so the last one set on this view remains.
        p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).setOnClickListener {
            val tag = p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).tag
            onDownloadItemClickListener.onDownloadAction(tag)
        }

        // In a bundle, one failed download marks every non-preview class as failed
        if (program.programTypeBundle) {
            // Runs on every bind and writes into the shared items, so once any entry is FAILED,
            // all non-preview entries stay FAILED for later binds; scanning stops at the first
            // failure found.
            for (i in items) {
                if (i.programDownloadPrograms.status == Status.FAILED) {
                    for (i in items) {
                        if (!i.freePreview)
                            i.programDownloadPrograms.status = Status.FAILED
                    }
                    break
                }
            }

        }

        // Download state is read from items at the holder's current adapter position, not from
        // data at the bound position.
        val obj = items[holder.adapterPosition].programDownloadPrograms

        // At most one of these blocks matches; any other status leaves the icon and progress views
        // as the previous bind of this row left them.
        if (obj?.status == Status.COMPLETED) {
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).setImageResource(
                R.drawable.ic_download_complete)
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).visibility = View.VISIBLE
            p.findViewById<View>(AppIds.ViewIds.incDownload)?.findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus)?.tag = "COMPLETED"
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<FrameLayout>(AppIds.ViewIds.rlProgress).visibility = View.GONE
        }

        if (obj?.status == Status.DOWNLOADING) {
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).visibility = View.GONE
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<FrameLayout>(AppIds.ViewIds.rlProgress).visibility = View.VISIBLE
            // A null progress shows as 0.
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ProgressBar>(AppIds.ViewIds.downloadProgress).progress = obj.progress ?: 0

        }

        if (obj?.status == Status.FAILED) {
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).setImageResource(R.drawable.ic_download_error)
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).visibility = View.VISIBLE
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<FrameLayout>(AppIds.ViewIds.rlProgress).visibility = View.GONE
            // Called on each bind of a FAILED row, so scrolling a failed row back into view calls
            // retryDownload again.
            onDownloadItemClickListener.retryDownload()
            p.findViewById<View>(AppIds.ViewIds.incDownload)?.findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus)?.tag = "ERROR"
        }

        if (obj?.status == Status.QUEUED) {
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).visibility = View.GONE
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<FrameLayout>(AppIds.ViewIds.rlProgress).visibility = View.VISIBLE
        }

        if (obj?.status == Status.NONE) {
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).setImageResource(R.drawable.ic_download_white)
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus).visibility = View.VISIBLE
            p.findViewById<View>(AppIds.ViewIds.incDownload)?.findViewById<ImageView>(AppIds.ViewIds.ivDownloadStatus)?.tag = "START"
            p.findViewById<View>(AppIds.ViewIds.incDownload).findViewById<FrameLayout>(AppIds.ViewIds.rlProgress).visibility = View.GONE
        }

    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ClassViewHolder) {
            val p = holder.itemView
            p.findViewById<RoundedImageView>(AppIds.ViewIds.ivThumbnail)?.setImageBitmap(null)
            Log.e("MyViewHolder", "AdapterClasses onViewRecycled")

        }
    }

    /**
     * Each position gets its own view type, so RecyclerView reuses a row's views only for that
     * same position.
     */
    override fun resolveViewType(position: Int, data: ArrayList<Classe>): Int {
        return position
    }

}
