/*
 * Shows a list of programs as download cells. Each cell has a hero image, title, instructor,
 * duration, a completion bar and a download control. bindItem fills a cell from its Program and
 * wires four click targets, either to the constructor's itemClickListener or to the settable
 * clickListener. It then sets the download control. Bundle programs get a state merged from all
 * their classes by updateDownloadState, and other programs use their first class's state directly.
 * Both go through applyDownloadState, which picks the icon, tag and progress area for each fetch2
 * Status. The completion bar is computed later, in a runnable posted to the hero image, from the
 * completed class IDs that AppHelper returns.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.tonyodev.fetch2.Status
import com.welsalia.app.R
import com.welsalia.app.fragments.DownloadFragment
import com.welsalia.app.frameworks.DownloadPrograms
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper

import kotlin.jvm.internal.Ref

/**
 * Adapter for the downloads list. The list must be non-null, because a null list throws when the
 * adapter is built. itemClickListener receives the adapter position when a cell's info area is
 * tapped.
 */
class DownloadAdapter(
    activity: Activity,
    arrayList: ArrayList<Program>?,
    private val fragment: DownloadFragment,
    private val itemClickListener: (index: Int) -> Unit
) : BaseListAdapter<Program, RecyclerView.ViewHolder>(activity, arrayList!!) {

    /**
     * Receives taps on the details button, progress area and status icon. While it is null those
     * three targets do nothing, and only the info area still works, through itemClickListener.
     */
    var clickListener: DownloadActionListener? = null

    /**
     * onDownloadAction gets isIconClick true from the progress area and false from the details
     * button. onTagAction gets the status icon's tag, which applyDownloadState sets to
     * "COMPLETED", "ERROR" or "START". In states that set no tag, the icon keeps whatever tag it
     * last held.
     */
    interface DownloadActionListener {
        fun onDownloadAction(program: Program, position: Int, isIconClick: Boolean)

        fun onTagAction(tag: Any?, program: Program, position: Int)
    }

    /**
     * Average progress of the most recently bound bundle. One field is shared by all rows, so
     * every bundle bind rewrites it and updateDownloadState reads it straight back.
     */
    private var progress = 0

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is DownloadViewHolder) {
            val view = holder.itemView
            val heroImage = view.findViewById<RoundedImageView>(R.id.heroImage)
            // Drops the bitmap so a recycled holder does not keep the previous program's image
            // while it waits to be bound again.
            heroImage?.setImageBitmap(null)
        }
    }

    /**
     * Returns the position itself, so every row has its own view type. createItemViewHolder
     * ignores the type and inflates the same layout for all rows.
     */
    override fun resolveViewType(position: Int, data: ArrayList<Program>): Int {
        return position
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_download, parent, false)
        return DownloadViewHolder(view)
    }

    override fun bindItem(activity: Activity, viewHolder: RecyclerView.ViewHolder, position: Int, data: ArrayList<Program>) {
        val holder = viewHolder as DownloadViewHolder
        val program = data[position]
        val view = holder.itemView
        val completedClasses = AppHelper.getCompletedClasses()
        // Fresh counters for each bind, so the posted BarWidthUpdater starts its sums from zero.
        // They are refs so the runnable can add into them.
        val completedDuration = Ref.IntRef().apply { element = 0 }
        val totalDuration = Ref.IntRef().apply { element = 0 }
        // Posted rather than run now, because the runnable scales the bar by the hero image's
        // width, which is only set once the view has been laid out.
        view.findViewById<RoundedImageView>(R.id.heroImage)?.post(
            holder.BarWidthUpdater(
                view, totalDuration, completedClasses, completedDuration,
                holder, program, activity, itemClickListener
            )
        )
        view.findViewById<TextView>(R.id.title)?.let {
            it.text = program.programTitle
        }
        view.findViewById<TextView>(R.id.instructor)?.let {
            // The name is appended directly after the with string, so any space between them must
            // come from that resource.
            it.text =
                activity.getString(R.string.with) + program.instructorName
        }
        if (program.programTypeBundle) {
            view.findViewById<TextView>(R.id.duration)?.let {
                it.text =
                    program.numberOfClasses.toString() + activity.getString(R.string.classes_)
            }
            view.findViewById<ImageView>(R.id.durationIcon)?.let {
                it.setImageDrawable(activity.getDrawable(R.drawable.ic_play))
            }
        } else {
            // Non-bundle programs take their duration and download state from the first class,
            // when they have one.
            if (program.classes.isNotEmpty()) view.findViewById<TextView>(R.id.duration)?.let {
                it.text =
                    AppHelper.formatDuration(program.classes[0].classDuration)
            }
            // The timer icon is set even when there is no class; in that case the duration text
            // above is left unchanged.
            view.findViewById<ImageView>(R.id.durationIcon)
                ?.let { it.setImageDrawable(activity.getDrawable(R.drawable.ic_timer)) }
        }

        // Cleared first so the old bitmap does not stay visible while loading. When the URL is the
        // literal text "null", nothing is loaded and the view stays blank.
        view.findViewById<RoundedImageView>(R.id.heroImage)?.setImageBitmap(null)
        if (program.heroImageURL != "null") {
            AppHelper.loadImage(
                program.heroImageURL,
                view.findViewById<RoundedImageView>(R.id.heroImage)
            )
        }

        // The program is captured at bind time, but the position is read from the holder at click
        // time, so it follows later moves in the list.
        view.findViewById<TextView>(R.id.detailsButton)
            ?.setOnClickListener(holder.ItemClickListener(holder, program, activity, itemClickListener))
        view.findViewById<LinearLayout>(R.id.infoLayout)?.setOnClickListener(
            holder.ItemPositionClickListener(
                holder, program, activity, itemClickListener
            )
        )
        // The progress area reports isIconClick true and, unlike the details and info handlers,
        // passes the position without checking for NO_POSITION.
        view.findViewById<View>(R.id.downloadInclude)
            .findViewById<FrameLayout>(R.id.progressLayout)
            .setOnClickListener(
                holder.DownloadClickListener(
                    holder,
                    program,
                    activity,
                    itemClickListener
                )
            )
        view.findViewById<View>(R.id.downloadInclude)?.findViewById<ImageView>(
            R.id.downloadStatusIcon)?.setOnClickListener(
            holder.DownloadStatusClickListener(
                view, holder, program, activity, itemClickListener)
        )

        // Non-bundle programs pass progress 0, so applyDownloadState takes the bar value from the
        // class's own state. With no classes the state is null and the download views are left
        // untouched.
        if (program.programTypeBundle) {
            updateDownloadState(view, program)
        } else {
            applyDownloadState(view, program.classes.firstOrNull()?.programDownloadPrograms, 0)
        }
    }

    inner class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        inner class BarWidthUpdater(
            private val itemView: View,
            private val totalDuration: Ref.IntRef,
            private val completedIds: ArrayList<*>,
            private val completedDuration: Ref.IntRef,
            private val holder: DownloadViewHolder,
            private val program: Program,
            private val activity: Activity,
            private val listener: (Int) -> Unit
        ) : Runnable {
            /**
             * Sums only non-preview classes, and adds a class to the completed total when its
             * videoID is in the completed list. Example: classes of 600 and 300 seconds plus a 120
             * second free preview, with only the 300 one completed, give total 900 and completed
             * 300.
             */
            override fun run() {
                for (i in 0 until program.classes.size) {
                    if (!program.classes[i].freePreview) {
                        totalDuration.element += program.classes[i].classDuration
                        if (completedIds.contains(program.classes[i].videoID)) {
                            completedDuration.element += program.classes[i].classDuration
                        }
                    }
                }

                // Hide the bar when nothing is completed
                if (completedDuration.element <= 0) {
                    itemView.findViewById<View>(R.id.progressFill)?.visibility = View.GONE
                    return
                }

                // Completed only grows when total grows, so total is at least completed and
                // therefore above zero from here on. A missing hero image leaves the bar's
                // visibility as it was.
                val hero = itemView.findViewById<RoundedImageView>(R.id.heroImage) ?: return
                val heroWidth = hero.width

                // Multiplying before dividing keeps precision in integer math. Width 270 with 300
                // of 900 gives 81000 / 900 = 90 px, whereas dividing 300 / 900 first would give 0.
                val progressWidth = (heroWidth * completedDuration.element) / totalDuration.element

                itemView.findViewById<View>(R.id.progressFill)?.apply {
                    visibility = View.VISIBLE
                    layoutParams?.width = progressWidth
                }

                // A full bar uses a different background than a partial one
                if (completedDuration.element == totalDuration.element) {
                    itemView.findViewById<View>(R.id.progressFill)?.setBackgroundResource(R.drawable.bg_bottom_radius_blue)
                } else {
                    itemView.findViewById<View>(R.id.progressFill)?.setBackgroundResource(R.drawable.bg_bottom_left_rounded_corner)
                }
            }
        }

        inner class ItemClickListener(
            private val holder: DownloadViewHolder,
            private val program: Program,
            private val activity: Activity,
            private val itemClickListener: (index: Int) -> Unit
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // adapterPosition is NO_POSITION while the row has no valid place in the adapter,
                // and the tap is then ignored.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener?.onDownloadAction(program, holder.adapterPosition, false)
                }
            }
        }

        inner class ItemPositionClickListener(
            private val holder: DownloadViewHolder,
            private val program: Program,
            private val activity: Activity,
            private val itemClickListener: (index: Int) -> Unit
        ) : View.OnClickListener {
            override fun onClick(view: View?) {
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    // Only this handler calls the constructor's itemClickListener. The other
                    // handlers receive it but never call it.
                    itemClickListener(holder.adapterPosition)
                }
            }
        }

        inner class DownloadClickListener(
            private val holder: DownloadViewHolder,
            private val program: Program,
            private val activity: Activity,
            private val itemClickListener: (index: Int) -> Unit
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                clickListener?.onDownloadAction(program, holder.adapterPosition, true)
            }
        }

        inner class DownloadStatusClickListener(
            private val itemView: View,
            private val holder: DownloadViewHolder,
            private val program: Program,
            private val activity: Activity,
            private val itemClickListener: (index: Int) -> Unit
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // The tag is read at click time, so it reflects the last applyDownloadState for
                // this cell, not the state when the listener was set.
                clickListener?.onTagAction(
                    itemView.findViewById<View>(R.id.downloadInclude)
                        ?.findViewById<ImageView>(R.id.downloadStatusIcon)
                        ?.tag,
                    program,
                    holder.adapterPosition
                )
            }
        }
    }

    /**
     * Progress is averaged over non-preview classes, with a null progress counted as 0. A FAILED
     * class makes the bundle FAILED even if it is a free preview. Until a non-preview class leaves
     * NONE, the bundle is NONE.
     */
    private fun updateDownloadState(view: View, program: Program) {
        // A non-preview class that is QUEUED, FAILED or in any other non-NONE state makes the
        // starting status DOWNLOADING. The status stays NONE only when every non-preview class is
        // NONE, or when there is no non-preview class at all.
        var status = if (program.classes.any { !it.freePreview && it.programDownloadPrograms.status != Status.NONE }) Status.DOWNLOADING else Status.NONE
        var sum = 0
        var count = 0

        for (c in program.classes) {
            if (!c.freePreview) {
                sum += c.programDownloadPrograms.progress ?: 0
                count++
            }
            // Checked for every class, preview or not. The 100 check below can still override it.
            if (c.programDownloadPrograms.status == Status.FAILED) {
                status = Status.FAILED
            }
        }

        // Integer division truncates. Progresses of 100 and 99 average to 99, so this is not
        // COMPLETED. With no non-preview class the average is 0.
        val avgProgress = if (count == 0) 0 else sum / count
        this.progress = avgProgress

        // This runs after the FAILED check, so an average of 100 turns even a FAILED bundle into
        // COMPLETED. Example: non-preview classes at 100 and 100 plus a failed free preview give
        // FAILED after the loop, then COMPLETED here.
        if (avgProgress == 100) {
            status = Status.COMPLETED
        }

        val dp = DownloadPrograms(avgProgress, status)

        // progress is the field just set to avgProgress, so the DOWNLOADING branch shows the
        // average. At 0 it falls back to dp's progress, which is the same 0.
        applyDownloadState(view, dp, progress)
    }
    /**
     * Holds applyDownloadState, which uses no adapter state and gets everything from its
     * arguments. Statuses are exclusive, so at most one of its blocks runs. A null dp, or a status
     * with no block, leaves the icon, tag, progress area and bar as they were.
     */
    companion object {
        /** Applies a DownloadPrograms state to the download views of a cell */
        private fun applyDownloadState(
            view: View,
            dp: DownloadPrograms?,
            progress: Int
        ) {
            // --- COMPLETED ---
            if (dp?.status == Status.COMPLETED) {
                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<ImageView>(R.id.downloadStatusIcon)
                    .setImageResource(R.drawable.ic_download_complete)

                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<ImageView>(R.id.downloadStatusIcon)
                    .visibility = View.VISIBLE
                view.findViewById<View>(R.id.downloadInclude)?.findViewById<ImageView>(
                    R.id.downloadStatusIcon)?.tag = "COMPLETED"

                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<FrameLayout>(R.id.progressLayout)
                    .visibility = View.GONE
            }

            // --- DOWNLOADING ---
            if (dp?.status == Status.DOWNLOADING) {
                // Swaps the status icon for the progress area; the icon's tag is not changed here.
                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<ImageView>(R.id.downloadStatusIcon)
                    .visibility = View.GONE

                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<FrameLayout>(R.id.progressLayout)
                    .visibility = View.VISIBLE

                // Zero means no override was passed, so dp's own progress is shown, and a null
                // progress in dp shows 0. A bundle at 40 passes 40 and shows 40 either way.
                if (progress == 0) {
                    view.findViewById<View>(R.id.downloadInclude)
                        ?.findViewById<ProgressBar>(R.id.downloadProgress)
                        ?.progress = dp?.progress ?: 0
                } else {
                    view.findViewById<View>(R.id.downloadInclude)
                        ?.findViewById<ProgressBar>(R.id.downloadProgress)
                        ?.progress = progress
                }
            }

            // --- FAILED ---
            if (dp?.status == Status.FAILED) {
                // Like COMPLETED, this hides the progress area and shows the icon, but with the
                // error image and the tag ERROR.
                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<ImageView>(R.id.downloadStatusIcon)
                    .setImageResource(R.drawable.ic_download_error)

                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<ImageView>(R.id.downloadStatusIcon)
                    .visibility = View.VISIBLE

                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<FrameLayout>(R.id.progressLayout)
                    .visibility = View.GONE

                view.findViewById<View>(R.id.downloadInclude)?.findViewById<ImageView>(
                    R.id.downloadStatusIcon)?.tag = "ERROR"
            }

            // --- QUEUED ---
            if (dp?.status == Status.QUEUED) {
                // Only visibility changes here: the progress bar keeps its last value and the icon
                // keeps its last tag.
                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<ImageView>(R.id.downloadStatusIcon)
                    .visibility = View.GONE

                view.findViewById<View>(R.id.downloadInclude)
                    .findViewById<FrameLayout>(R.id.progressLayout)
                    .visibility = View.VISIBLE
            }

            // --- NONE ---
            if (dp?.status == Status.NONE) {
                view.findViewById<View>(R.id.downloadInclude)
                    ?.findViewById<ImageView>(R.id.downloadStatusIcon)
                    ?.visibility = View.VISIBLE

                view.findViewById<View>(R.id.downloadInclude)
                    ?.findViewById<ImageView>(R.id.downloadStatusIcon)
                    ?.tag = "START"

                // Shows the start icon and hides the progress area: the same layout as COMPLETED,
                // but with a different image and tag.
                view.findViewById<View>(R.id.downloadInclude)
                    ?.findViewById<ImageView>(R.id.downloadStatusIcon)
                    ?.setImageResource(R.drawable.ic_download)

                view.findViewById<View>(R.id.downloadInclude)
                    ?.findViewById<FrameLayout>(R.id.progressLayout)
                    ?.visibility = View.GONE
            }
        }
    }
}
