/*
 * Shows a user's favorite programs as RecyclerView rows and handles actions on each row. bindItem
 * fills the title, instructor, duration or class count, and hero image, and draws a progress bar
 * sized by the share of paid class time already completed. It also sets a download status icon
 * through updateDownloadStatus. Tapping the action view removes the program from the
 * ProfileFragment adapter's list and from the "MYCLASSES" preference, then posts the remaining IDs
 * to the server. Row taps and download-icon taps go to the two callbacks.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.makeramen.roundedimageview.RoundedImageView
import com.pixplicity.easyprefs.library.Prefs
import com.tonyodev.fetch2.Status
import com.welsalia.app.R
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.frameworks.DownloadPrograms
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.profile.ProfileFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoriteProgramAdapter(activity: Activity, items: ArrayList<Program>, private val fragProfile: ProfileFragment,
                             private val actionListener: OnItemActionListener?,
                             private val clickListener: (position: Int) -> Unit)
    : BaseListAdapter<Program, RecyclerView.ViewHolder>(activity, items) {


    /**
     * Clears the bitmap so a reused row does not show the previous program's image while the new
     * one loads.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ViewHolder) {
            holder.itemView.findViewById<RoundedImageView>(R.id.imageView)?.setImageBitmap(null)
        }
    }

    /**
     * Mean download progress from the latest updateDownloadProgress call. All rows share this one
     * value, and each bundle bind overwrites it.
     */
    private var progress = 0

    /**
     * Every view type inflates the same cell layout.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_fav_program, parent, false)
        )
    }

    override fun bindItem(activity: Activity, holder: RecyclerView.ViewHolder, position: Int, items: ArrayList<Program>) {
        val program = items[position]
        holder.run { itemView }.run {

            // These totals are filled inside the posted block below, not during bindItem itself.
            var videoWatchedDuration = 0
            var videoTotalDuration = 0
            val completedVideos = AppHelper.getCompletedClasses()

            // Deferred with post, so imageView.width is read later, once the row has had a chance
            // to be laid out.
            findViewById<RoundedImageView>(R.id.imageView)?.post {

                // Only paid classes count, and a class counts as watched when its videoID is in
                // the completed set.
                for (i in program.classes.indices) {
                    if (!program.classes[i].freePreview) {
                        videoTotalDuration += program.classes[i].classDuration
                        if (completedVideos.contains(program.classes[i].videoID)) {
                            videoWatchedDuration += program.classes[i].classDuration
                        }
                    }
                }

                if (videoWatchedDuration > 0) { // part of the paid classes has been watched

                    val imageView = findViewById<RoundedImageView>(R.id.imageView)
                    if (imageView != null) {
                        // Converts the watched share to pixels, multiplying before dividing to
                        // keep integer precision. For example, paid classes of 600 and 300 with
                        // the 600 one completed, on a 300-pixel-wide image, give 600 * 300 / 900 =
                        // 200 pixels.
                        val percentage: Int = videoWatchedDuration * imageView.width / videoTotalDuration

                        findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
                        findViewById<View>(R.id.progressBar)?.layoutParams?.width = percentage

                        // A fully watched program gets the blue bottom-radius background; a partly
                        // watched one gets the bottom-left rounded one.
                        if (videoWatchedDuration == videoTotalDuration) {
                            findViewById<View>(R.id.progressBar)?.setBackgroundResource(R.drawable.bg_bottom_radius_blue)
                        } else {
                            findViewById<View>(R.id.progressBar)?.setBackgroundResource(R.drawable.bg_bottom_left_rounded_corner)
                        }
                    }
                } else {
                    // Hidden when no paid time is watched, which includes programs with no paid
                    // classes.
                    findViewById<View>(R.id.progressBar)?.visibility = View.GONE
                }

            }
            findViewById<TextView>(R.id.titleView)?.text = program.programTitle
            findViewById<TextView>(R.id.instructorView)?.text = activity.getString(R.string.with) + program.instructorName

            // Bundles show a class count with a play icon; single programs show the first class's
            // formatted duration with a timer icon.
            if (program.programTypeBundle) {
                findViewById<TextView>(R.id.durationView)?.text = program.numberOfClasses.toString() + activity.getString(R.string.classes_)
                findViewById<ImageView>(R.id.iconView)?.setImageDrawable(activity.getDrawable(R.drawable.ic_play))
            } else {
                // This check guards only the duration text, so with no classes that text is left
                // unchanged while the timer icon is still set.
                if (program.classes.isNotEmpty())
                findViewById<TextView>(R.id.durationView)?.text = AppHelper.formatDuration(program.classes[0].classDuration)
                findViewById<ImageView>(R.id.iconView)?.setImageDrawable(activity.getDrawable(R.drawable.ic_timer))
            }

            findViewById<RoundedImageView>(R.id.imageView)?.setImageBitmap(null)
            // Compares against the literal text "null", not a Kotlin null.
            if (program.heroImageURL != "null") {
                AppHelper.loadImage(program.heroImageURL, findViewById<RoundedImageView>(R.id.imageView))
            }

            findViewById<TextView>(R.id.actionView)?.setOnClickListener {

                // The holder's position is checked first, since it can be NO_POSITION while the
                // item is being removed or changed.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    val adapterPos = holder.adapterPosition
                    val favorites = fragProfile.adapter?.items
                    // The favorites are stored as a JSON list under "MYCLASSES" and parsed as
                    // untyped values.
                    val myClasses = Gson().fromJson<Any>(Prefs.getString("MYCLASSES", ""),
                        object : TypeToken<ArrayList<Any>>() {}.type) as ArrayList<Any>
                    if (favorites != null) {
                        // Removes the stored entry equal to the program ID's string form, and uses
                        // this row's position to index the fragment adapter's list.
                        myClasses.remove(favorites[adapterPos].programID.toString())
                        favorites.remove(favorites[adapterPos])
                        Prefs.putString("MYCLASSES", Gson().toJson(myClasses))
                        // Refreshes the whole list rather than a single item.
                        fragProfile.adapter?.notifyDataSetChanged()

                        if (favorites.isNotEmpty()) {
                            fragProfile.view?.findViewById<TextView>(R.id.emptyView)?.visibility = View.GONE
                        } else {
                            fragProfile.view?.findViewById<TextView>(R.id.emptyView)?.visibility = View.VISIBLE
                        }

                        // the remaining favorites are sent to the server as a JSON array
                        val json = Gson().toJson(myClasses, object : TypeToken<ArrayList<Any>>() {}.type)
                        // Converts the list to a Gson JsonArray so it can be nested, giving a body
                        // such as {"favorites": [...]}.
                        val favoritesArray = Gson().fromJson(json, JsonArray::class.java)
                        val body = JsonObject()
                        body.add("favorites", favoritesArray)
                        // Sends the token from "JWT_TOKEN" with a "Bearer " prefix.
                        WebAPIClient.create(fragProfile.requireActivity())
                            .postFavorites("Bearer " + Prefs.getString("JWT_TOKEN", ""), body,
                                object : Callback<List<Any>> {
                                    // The response is not acted on; the local list and Prefs were
                                    // already changed before the request.
                                    override fun onResponse(call: Call<List<Any>>, response: Response<List<Any>>) {
                                    }

                                    override fun onFailure(call: Call<List<Any>>, t: Throwable) {
                                    }
                                })
                    }
                }

            }
            // A row tap passes the holder's current position, not the one it was bound at.
            findViewById<LinearLayout>(R.id.itemLayout)?.setOnClickListener {
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener(holder.adapterPosition)
                }
            }

            // The icon's tag ("COMPLETED", "ERROR" or "START", set in updateDownloadStatus) tells
            // the listener which action the tap means.
            findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.setOnClickListener {

                if (actionListener != null) {
                    val ivDownload: ImageView? = holder.itemView.findViewById<View>(R.id.incDownload)
                        ?.findViewById(R.id.ivDownloadStatus)
                    actionListener.onItemAction(ivDownload?.tag, program, holder.adapterPosition)
                }
            }
            // Bundles show aggregated progress, while single programs use the first class's
            // download state. With no classes that state is null, and the row's download views are
            // left as they were.
            if (program.programTypeBundle)
                updateDownloadProgress(holder.itemView, program)
            else
                updateDownloadStatus(holder.itemView, program.classes.firstOrNull()?.programDownloadPrograms)
        }
    }

    private fun updateDownloadProgress(view: View, program: Program) {

        var totalProgress = 0
        var totalClasses = 0

        for (i in program.classes.indices) {
            if (!program.classes[i].freePreview) {
                // A null progress counts as 0 but still adds the class to the divisor.
                totalProgress += program.classes[i].programDownloadPrograms.progress ?: 0
                totalClasses++
            }
        }

        // Integer mean of the paid classes' progress. For example, 50 and 100 give 75, and 33 and
        // 34 give 33. With no paid class it is 0.
        progress = if (totalClasses == 0) 0 else totalProgress / totalClasses

        // Exactly 100 maps to COMPLETED and anything below to NONE, so a partial mean such as 75
        // shows the start icon. Only values above 100 map to DOWNLOADING, which
        // updateDownloadStatus does not handle.
        val status: Status = if (progress == 100) Status.COMPLETED else if (progress < 100) Status.NONE else Status.DOWNLOADING
        updateDownloadStatus(view, DownloadPrograms(progress, status))
    }

    companion object {
        /**
         * Four independent checks cover COMPLETED, FAILED, QUEUED and NONE. Any other status, or
         * null, leaves the row's download views unchanged. The COMPLETED, FAILED and QUEUED
         * branches assign lookups to non-null types, so they expect incDownload and its children
         * to exist.
         */
        private fun updateDownloadStatus(view: View, downloadProgram: DownloadPrograms?) {

            if (downloadProgram?.status == Status.COMPLETED) {
                val actionView: View = view.findViewById(R.id.incDownload)
                val ivStatusView: ImageView = actionView.findViewById(R.id.ivDownloadStatus)

                ivStatusView.setImageResource(R.drawable.ic_download_complete)
                ivStatusView.visibility = View.VISIBLE

                view.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.tag = "COMPLETED"


                val rlProgressLayout: FrameLayout = actionView.findViewById(R.id.rlProgress)
                rlProgressLayout.visibility = View.GONE
            }

            // Logs the progress at error level on every call, whatever the status.
            Log.e("progress", "updateStatus: ${downloadProgram?.progress}")
            if (downloadProgram?.status == Status.FAILED) {
                val actionView: View = view.findViewById(R.id.incDownload)
                val ivStatusView: ImageView = actionView.findViewById(R.id.ivDownloadStatus)

                ivStatusView.setImageResource(R.drawable.ic_download_error)
                ivStatusView.visibility = View.VISIBLE

                val rlProgressLayout: FrameLayout = actionView.findViewById(R.id.rlProgress)
                rlProgressLayout.visibility = View.GONE

                view.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.tag = "ERROR"
            }


            // A queued item shows the progress frame instead of the icon and keeps the icon's
            // previous tag.
            if (downloadProgram?.status == Status.QUEUED) {
                val actionView: View = view.findViewById(R.id.incDownload)
                val ivStatusView: ImageView = actionView.findViewById(R.id.ivDownloadStatus)
                ivStatusView.visibility = View.GONE

                val rlProgressLayout: FrameLayout = actionView.findViewById(R.id.rlProgress)
                rlProgressLayout.visibility = View.VISIBLE

            }

            // The icon stays visible but its image is cleared, and the "START" tag marks it as not
            // yet downloaded.
            if (downloadProgram?.status == Status.NONE) {
                view.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.visibility = View.VISIBLE
                view.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.tag = "START"
                view.findViewById<View>(R.id.incDownload)?.findViewById<ImageView>(R.id.ivDownloadStatus)?.setImageBitmap(null)
                view.findViewById<View>(R.id.incDownload)?.findViewById<FrameLayout>(R.id.rlProgress)?.visibility = View.GONE
            }


        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Returning the position gives each row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    override fun resolveViewType(position: Int, items: ArrayList<Program>): Int {
        return position
    }

    /**
     * Receives download-icon taps together with the icon's tag, the bound program and the holder's
     * adapter position.
     */
    interface OnItemActionListener {

        fun onItemAction(tag: Any?, program: Program, position: Int)
    }

}
