/*
 * Drives the details screen for one program: it fills the header from the Program, lists its
 * classes in a ClassesAdapter, and starts playback either on a connected Cast device or in
 * ActPlayVideo. A finished class reaches recordCompletion in two ways: a VideoCompletedEvent from
 * the EventBus, or the cast progress listener near the end of the stream. It is then stored in
 * Prefs and either posted to the web API or queued while offline. Downloads run through the app's
 * Fetch instance: AccessGate decides whether to start, DownloadEnqueueCallback enqueues one
 * request per non-preview class, and DownloadStatusListener copies Fetch's progress back into each
 * Classe's programDownloadPrograms. That per-class state is shared by the adapter rows, the
 * download button and the dialogs, and each of them refreshes the list with notifyDataSetChanged
 * after changing it.
 */
package com.welsalia.app.category

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.pixplicity.easyprefs.library.Prefs
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.activities.ActPlayVideo
import com.welsalia.app.adapters.ClassesAdapter
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.chromecast.expandedcontrols.ExpandedControlsActivity
import com.welsalia.app.customviews.AspectRatioImageView
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.messages.UpdateChromeCastButton
import com.welsalia.app.events.messages.VideoCompletedEvent
import com.welsalia.app.events.model.ClassesUpdatedEvent
import com.welsalia.app.fragments.BaseFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.frameworks.Classe
import com.welsalia.app.frameworks.DownloadPrograms
import com.welsalia.app.frameworks.GetCompletedClassesResponse
import com.welsalia.app.frameworks.GetTotalTreesPlanted
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AccessGate
import com.welsalia.app.helper.AccessListener
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.CastHelper
import com.welsalia.app.helper.DownloadStartListener
import com.welsalia.app.helper.GrantCallback
import com.welsalia.app.helper.Task
import com.welsalia.app.helper.getDownloadUrl
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.ArrayList

/**
 * Shows one program and its classes, and handles playback, cast hand-off, completion tracking and
 * downloads for it. setProgram must be called before the view is built, because the default
 * Program() has no classes and initViews dereferences program.classes with !!.
 *
 * The download state shown on ivDownload is kept in its tag as "START", "COMPLETED" or "ERROR",
 * and every click handler branches on that tag.
 */
class ProgramDetailsFragment : BaseFragment(), Animation.AnimationListener,
    com.google.android.gms.cast.framework.SessionManagerListener<com.google.android.gms.cast.framework.CastSession>, AccessListener {

    private var castContext: CastContext? = null
    /**
     * Looked up in initViews. Its visibility follows CastHelper.isCastButtonEnabled there and
     * again on each UpdateChromeCastButton event, and it stays gone when isCastAvailable fails.
     */
    private var mediaRouteButton: MediaRouteButton? = null
    /**
     * Non-null only after initViews found cast available. onDetach removes this fragment's session
     * listener through it, which does nothing while it is null.
     */
    private var castSessionManager: com.google.android.gms.cast.framework.SessionManager? = null
    /**
     * Seeded from the manager's current session in initViews and replaced by the listener
     * callbacks. playVideo casts only when it is non-null and connected.
     */
    private var castSession: com.google.android.gms.cast.framework.CastSession? = null
    /**
     * Taken from the session at the moment a class is cast. progressRunnable attaches its
     * end-of-stream listener here and does nothing while this is null.
     */
    private var remoteMediaClient: com.google.android.gms.cast.framework.media.RemoteMediaClient? = null

    /**
     * Only assigns the fields, so it must run before initViews to have any visible effect. The
     * default listener argument keeps the current HomeFragment, so the error dialogs can call
     * setProgram(fragment.program) and leave both fields unchanged.
     */
    fun setProgram(program: Program, listener: HomeFragment? = this.listener) {
        this.program = program
        this.listener = listener
    }

    /**
     * Left empty, so castSession keeps its previous value until the session reports a later state.
     */
    override fun onSessionStarting(session: com.google.android.gms.cast.framework.CastSession) {}

    /**
     * Every session callback except onSessionStarting stores the latest session, so playVideo
     * can check it before casting.
     */
    override fun onSessionStartFailed(session: com.google.android.gms.cast.framework.CastSession, code: Int) {
        castSession = session
    }

    override fun onSessionStarted(session: com.google.android.gms.cast.framework.CastSession, sessionId: String) {
        castSession = session
    }

    override fun onSessionResumed(session: com.google.android.gms.cast.framework.CastSession, value: Boolean) {
        castSession = session
    }

    override fun onSessionEnding(session: com.google.android.gms.cast.framework.CastSession) {
        castSession = session
    }

    override fun onSessionEnded(session: com.google.android.gms.cast.framework.CastSession, code: Int) {
        castSession = session
    }

    override fun onSessionResuming(session: com.google.android.gms.cast.framework.CastSession, s: String) {
        castSession = session
    }

    override fun onSessionResumeFailed(session: com.google.android.gms.cast.framework.CastSession, code: Int) {
        castSession = session
    }

    override fun onSessionSuspended(session: com.google.android.gms.cast.framework.CastSession, code: Int) {
        castSession = session
    }

    override fun initViews() {
        // Reset so the 30-second end-of-stream check in progressRunnable can fire again for this
        // view.
        progressWarningShown = false
        // The non-null cast requires the layout to contain media_route_button. It runs before the
        // availability check so that both else branches can hide the button.
        mediaRouteButton = view?.findViewById<View>(R.id.media_route_button) as MediaRouteButton
        if(isCastAvailable()){
            // Binds the button to the Cast route picker, then adopts whatever session is already
            // running, so a class can be cast without reconnecting.
            com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(activity!!, mediaRouteButton)
            castSessionManager = CastContext.getSharedInstance(activity!!).sessionManager
            castSession = castSessionManager?.currentCastSession
            // Registered here and removed in onDetach(); it keeps castSession current while this screen
            // is alive.
            castSessionManager?.addSessionManagerListener(this, com.google.android.gms.cast.framework.CastSession::class.java)
            castContext = CastContext.getSharedInstance(activity!!)
            if (CastHelper.isCastButtonEnabled()) {
                mediaRouteButton?.setVisibility(View.VISIBLE)
                // setSingleTime lets the Cast framework show this overlay once and skip it on
                // later builds of the screen.
                com.google.android.gms.cast.framework.IntroductoryOverlay.Builder(activity, mediaRouteButton).setTitleText("Touch to cast videos to your TV").setSingleTime().build().show()
            } else {
                mediaRouteButton?.setVisibility(View.GONE)
            }
        }else{
            mediaRouteButton?.setVisibility(View.GONE)
        }
        // The bottom panel slides in with move_up. The listener methods on this class are empty,
        // so nothing waits for the animation to end.
        slideAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.move_up)
        slideAnimation?.setAnimationListener(this)
        view?.findViewById<LinearLayout>(R.id.bottomPanel)?.startAnimation(slideAnimation)
        view?.findViewById<TextView>(R.id.tvProgramTitle)?.setText(program.programTitle)
        view?.findViewById<TextView>(R.id.tvInstructorName)?.setText(getString(R.string.with_caps) + program.instructorName)
        view?.findViewById<TextView>(R.id.tvLevel)?.setText(program.level)
        AppHelper.setLevelImage(requireActivity(), program.level, view?.findViewById<ImageView>(R.id.ivLevel))
        // The count comes from numberOfClasses while the duration sums the classes list. For
        // example, numberOfClasses 3 with durations 600, 900 and 1200 shows 3, the classes_ string
        // and formatDuration(2700).
        if (program.numberOfClasses == 1) {
            view?.findViewById<TextView>(R.id.tvClassCount)?.setText(program.numberOfClasses.toString() + getString(R.string.class_) + " | " + AppHelper.formatDuration(getTotalDuration()))
        } else {
            view?.findViewById<TextView>(R.id.tvClassCount)?.setText(program.numberOfClasses.toString() + getString(R.string.classes_) + " | " + AppHelper.formatDuration(getTotalDuration()))
        }
        view?.findViewById<TextView>(R.id.tvProgramDescription)?.setText(program.programDescription)
        view?.findViewById<TextView>(R.id.tvInstructorDescription)?.setText(program.instructorDescription)
        // With a single class the list is hidden and the panel offers that class alone;
        // playNextClass then plays index 0 directly.
        if (program.classes!!.size > 1) {
            view?.findViewById<TextView>(R.id.tvTakeProgram)?.setText(getString(R.string.take_this_program))
            view?.findViewById<RecyclerView>(R.id.rvClasses)?.setVisibility(View.VISIBLE)
        } else {
            view?.findViewById<TextView>(R.id.tvTakeProgram)?.setText(getString(R.string.take_this_class))
            view?.findViewById<RecyclerView>(R.id.rvClasses)?.setVisibility(View.GONE)
        }
        // The premium badges show only for a premium program viewed by someone whose
        // isPremiumMember flag is not set.
        if (program.premium && !Prefs.getBoolean("isPremiumMember")) {
            view?.findViewById<ImageView>(R.id.ivPremium)?.setVisibility(View.VISIBLE)
            view?.findViewById<ImageView>(R.id.ivPremiumLabel)?.setVisibility(View.VISIBLE)
        } else {
            view?.findViewById<ImageView>(R.id.ivPremium)?.setVisibility(View.GONE)
            view?.findViewById<ImageView>(R.id.ivPremiumLabel)?.setVisibility(View.GONE)
        }
        // Tablets get the wide hero image and phones the tall one. The extra boolean arguments are
        // passed to AppHelper.loadImage as they stand.
        if (App.isTablet) {
            AppHelper.loadImage(program.heroImageURL, view?.findViewById<AspectRatioImageView>(R.id.ivHero), true)
        } else {
            AppHelper.loadImage(program.tallHeroImageURL, view?.findViewById<AspectRatioImageView>(R.id.ivHero), false, false)
        }
        AppHelper.loadImage(program.instructorThumbnailURL, view?.findViewById<CircleImageView>(R.id.ivInstructor), false, false)
        view?.findViewById<ImageView>(R.id.ivUpgrade)?.setOnClickListener { v: View? -> showPremiumDialogFromClick() }
        view?.findViewById<LinearLayout>(R.id.llPreview)?.setOnClickListener(TrailerClickListener(this))
        view?.findViewById<LinearLayout>(R.id.bottomPanel)?.setOnClickListener(ClassListClickListener(this))

        // A click on the icon dispatches on its tag in downloadButtonClick. rlProgress, shown
        // while a download runs, opens the cancel dialog on every click.
        view?.findViewById<View>(R.id.downloadButton)?.findViewById<ImageView>(R.id.ivDownload)?.setOnClickListener { v: View? -> downloadButtonClick() }
        view?.findViewById<View>(R.id.downloadButton)?.findViewById<FrameLayout>(R.id.rlProgress)?.setOnClickListener(StartDownloadClickListener(this))

        // The completed-progress bar is only built when a stored completion list exists.
        // updateCompletedProgressBar adds onto its totals, so it runs once per view.
        val localCompletedClasses = Prefs.getString("COMPLETED_CLASSES", "")
        if (localCompletedClasses!!.length > 0) {
            updateCompletedProgressBar()
        }
        // Flags each completed Classe before the adapter is built, so rows render their completed
        // state on first bind.
        markCompletedClasses()
        // The adapter gets the same program.classes list. Any change to a Classe made here, by the
        // Fetch listener or by a dialog therefore shows up after notifyDataSetChanged.
        adapter = ClassesAdapter(requireActivity(), program.classes, program, DownloadStateListener(this), PlayClassLambda(this))
        view?.findViewById<RecyclerView>(R.id.rvClasses)?.adapter = adapter

        // Registering before the query means progress events that arrive while getDownloads is
        // pending still update the classes.
        App.instance.fetch?.addListener(downloadCallback)
        // Fetch answers asynchronously with every download it knows, from any program. Only those
        // whose URL equals buildVideoUrl for one of these classes are copied in.
        App.instance.fetch?.getDownloads(Func<List<Download>> { downloads ->
            downloadList = downloads
            // With no downloads at all, each class is reset to NONE with zero progress, so stale
            // state on the shared Program objects is cleared.
            if (downloads.isEmpty()) {
                for (classe in program.classes!!) {
                    classe.programDownloadPrograms.status = Status.NONE
                    classe.programDownloadPrograms.progress = 0
                }
                adapter?.notifyDataSetChanged()
                return@Func
            }
            for (download in downloads) {
                for ((index, classe) in program.classes!!.withIndex()) {
                    if (AppHelper.buildVideoUrl(classe.videoID, program.folderName) == download.url) {
                        // A fresh DownloadPrograms replaces the class's state. It carries the
                        // request id and URL that the later delete and match calls rely on.
                        classe.programDownloadPrograms = DownloadPrograms(download.progress, download.status, download.request.id, download.url)
                        // A single-class program drives the button from that class alone. With
                        // several classes, updateProgramStatus first averages the non-preview
                        // classes.
                        if (program.classes!!.size == 1) {
                            updateDownloadButton(view?.findViewById<View>(R.id.downloadButton), classe.programDownloadPrograms, downloadProgressTotal)
                        } else {
                            updateProgramStatus(classe.programDownloadPrograms)
                        }
                    }
                }
            }
            adapter?.notifyDataSetChanged()
        })
    }

    /**
     * Both checks must pass. getSharedInstance throws when the Cast framework cannot start, which
     * is caught and reported as false; otherwise the Play services result decides.
     */
    private fun isCastAvailable(): Boolean {
        val available = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireActivity()) == com.google.android.gms.common.ConnectionResult.SUCCESS
        return try {
            CastContext.getSharedInstance(requireActivity())
            available
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Paired with the EventBus unregister in onDetach().
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.register(this)
    }

    override fun onDetach() {
        // Undoes initViews and onAttach: it drops the cast listener, detaches the adapter and
        // clears the hero bitmap so the detached view holds no list or image. It then leaves the
        // EventBus before super.onDetach.
        castSessionManager?.removeSessionManagerListener(this, com.google.android.gms.cast.framework.CastSession::class.java)
        view?.findViewById<RecyclerView>(R.id.rvClasses)?.adapter = null
        view?.findViewById<AspectRatioImageView>(R.id.ivHero)?.setImageBitmap(null)
        EventBus.unregister(this)
        super.onDetach()
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_program_details
    }

    /**
     * Holds the slide-in animation started on the bottom panel in initViews.
     */
    private var slideAnimation: Animation? = null

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}

    /**
     * Receives the page switches from showPremiumDialog and dismissToPremium. It is set only
     * through setProgram.
     */
    private var listener: HomeFragment? = null
    private var adapter: ClassesAdapter? = null
    private var program: Program = Program()
    /**
     * The last list Fetch returned to the initViews query.
     */
    private var downloadList: List<Download>? = null
    /**
     * The class last passed to playVideo. recordCompletion, sendCompletedClass and
     * updateProgressWidth all act on this id, so it must be set before a completion arrives.
     */
    private var videoId = ""

    @org.greenrobot.eventbus.Subscribe
    fun onEvent(event: VideoCompletedEvent) {
        Log.e("PushMediaCompleted", "PushMediaCompleted")

        // recordCompletion runs before the guards below because it checks suppressCompletion and
        // isFreePreviewPlaying itself. The guards here only keep trailers, plays after a review
        // request, and previews out of the rating counter.
        recordCompletion()
        if (suppressCompletion) return
        if (isFreePreviewPlaying) return

        // The counter lives in Prefs across screens, and a prompt is due when it reaches 1, 2, 5,
        // 10 or 20. So the fourth completion asks nothing and the fifth asks again, unless
        // hasAlreadyRatedKey is set.
        val videosCompleted: Int = Prefs.getInt("videosCompletedKey") + 1
        Prefs.putInt("videosCompletedKey", videosCompleted)
        val hasAlreadyRated = Prefs.getBoolean("hasAlreadyRatedKey")
        if (!hasAlreadyRated && (videosCompleted == 1 || videosCompleted == 2 || videosCompleted == 5 || videosCompleted == 10 || videosCompleted == 20)) {
            // With logEnabled, the app's own rating dialog is used and the method returns. The
            // in-app review request below is then skipped even if fcmEnabled is also set.
            if (App.logEnabled) {
                try {
                    // The dialog is posted 500 ms later; showRatingDialog dismisses any earlier
                    // one, so at most one is open.
                    val handler = Handler()
                    handler.postDelayed({ showRatingDialog() }, 500)
                } catch (e: Exception) {
                }
                return
            }
        }
        // Same threshold test as above, reached only when logEnabled is off.
        if (!hasAlreadyRated && (videosCompleted == 1 || videosCompleted == 2 || videosCompleted == 5 || videosCompleted == 10 || videosCompleted == 20)) {
            if (App.fcmEnabled) {
                val mReviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(requireActivity())
                val request = mReviewManager.requestReviewFlow()
                // Fires once the review request finishes, successful or not. It stops later
                // completions from being recorded or counted until playClass or playNextClass
                // clear the flag.
                request.addOnCompleteListener { suppressCompletion = true }
                // A second listener on the same request launches the review flow when the request
                // succeeded.
                request.addOnCompleteListener(ReviewRequestListener(this, mReviewManager))
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe
    fun onEvent(updateChromeCastButton: UpdateChromeCastButton) {
        // Re-evaluated on every UpdateChromeCastButton event. Unlike initViews, this path does not
        // consult isCastAvailable.
        if (CastHelper.isCastButtonEnabled()) {
            mediaRouteButton?.setVisibility(View.VISIBLE)
        } else {
            mediaRouteButton?.setVisibility(View.GONE)
        }
    }

    /**
     * The summed, not averaged, progress of the non-preview classes as of the last
     * updateProgramStatus. Single-class paths pass it to updateDownloadButton as summedProgress,
     * where zero means the class's own progress is used.
     */
    private var downloadProgressTotal = 0
    private fun updateCompletedProgressBar() {
        // Adds onto the totalDuration and completedDuration fields, skipping free previews.
        // Example: durations 600 (preview), 900 and 1200 with the 900 one completed give 2100 and
        // 900. On a 1080-pixel screen the bar is then 900 * 1080 / 2100 = 462 pixels after integer
        // division.
        val completedClasses = AppHelper.getCompletedClasses()
        val classesCount = program.classes!!.size
        for (i in 0 until classesCount) {
            if (!program.classes!![i].freePreview!!) {
                totalDuration += program.classes!![i].classDuration!!
                if (completedClasses!!.contains(program.classes!![i].videoID)) {
                    completedDuration += program.classes!![i].classDuration!!
                }
            }
        }
        // A zero completed sum hides the bar; otherwise the bar's width is the completed share of
        // the screen width.
        if (completedDuration > 0) {
            view?.findViewById<View>(R.id.completedProgress)?.setVisibility(View.VISIBLE)
            val width = completedDuration * AppHelper.getScreenWidth(requireActivity()) / totalDuration
            view?.findViewById<View>(R.id.completedProgress)?.layoutParams?.width = width
        } else {
            view?.findViewById<View>(R.id.completedProgress)?.setVisibility(View.GONE)
        }
    }

    private fun markCompletedClasses() {
        // Only sets flags to true: a class already marked stays marked, and with an empty stored
        // list nothing changes. Each stored id is compared with every class, so the cost is the
        // number of ids times the number of classes.
        val localCompletedClasses = Prefs.getString("COMPLETED_CLASSES", "")
        if (localCompletedClasses!!.length > 0) {
            val completedClasses = AppHelper.getCompletedClasses()
            val completedClassesCount = completedClasses!!.size
            for (i in 0 until completedClassesCount) {
                val classCount = program.classes!!.size
                for (j in 0 until classCount) {
                    if (program.classes!![j].videoID.equals(completedClasses[i])) {
                        program.classes!![j].isClassCompleted = true
                    }
                }
            }
        }
    }

    /**
     * Set by a trailer tap and by a finished review request, and cleared at the start of playClass
     * and playNextClass. While true, completions are neither recorded nor counted.
     */
    private var suppressCompletion = false
    /**
     * Copied from the played class in playClass only. Trailers and playNextClass leave the
     * previous value in place.
     */
    private var isFreePreviewPlaying = false

    private fun recordCompletion() {
        // Both guards are checked again here because finishRunnable calls this method directly,
        // without passing through onEvent.
        if (isFreePreviewPlaying) return
        if (suppressCompletion) return
        var localCompletedClasses = Prefs.getString("COMPLETED_CLASSES", "")
        // Nothing is recorded while COMPLETED_CLASSES is empty. Otherwise the id is appended once,
        // so a replayed class is not stored or sent twice.
        if (localCompletedClasses!!.length > 0) {
            val completedClasses = AppHelper.getCompletedClasses()
            Log.e("localCompletedClasses", Prefs.getString("COMPLETED_CLASSES", ""))
            Log.e("videoID", videoId)
            if (!completedClasses!!.contains(videoId)) {
                completedClasses.add(videoId)
                localCompletedClasses = Gson().toJson(completedClasses)
                Prefs.putString("COMPLETED_CLASSES", localCompletedClasses)
                // The same variable now holds the JWT token. With a token and a connection, the
                // completion is posted and the method returns; without a token it stays local
                // only.
                localCompletedClasses = Prefs.getString("JWT_TOKEN", "")
                if (localCompletedClasses!!.length > 0) {
                    if (AppHelper.isNetworkConnected(requireContext())) {
                        sendCompletedClass()
                        return
                    }
                }

                localCompletedClasses = Prefs.getString("JWT_TOKEN", "")
                // The online case has returned above, so with a token this branch stores the
                // completion for a later send.
                if (localCompletedClasses!!.length > 0) {
                    if (!AppHelper.isNetworkConnected(requireContext())) {
                        // kept locally until the completion can be sent
                        val plantATree = AppHelper.isPremiumMember()
                        // The two lists stay index-aligned because both take the new entry at
                        // position 0. Entry i of the plant list holds the premium flag for video
                        // i.
                        val completedArray = AppHelper.loadList("CompletedClassListId")
                        val plantedArray = AppHelper.loadList("CompletedClassListPlant")
                        completedArray!!.add(0, videoId)
                        plantedArray!!.add(0, plantATree)
                        Prefs.putString("CompletedClassListId", Gson().toJson(completedArray))
                        Prefs.putString("CompletedClassListPlant", Gson().toJson(plantedArray))
                    }
                }
            }
        }
    }

    private fun sendCompletedClass() {
        // Sends the id of the class that just played, taken from the videoId field rather than
        // from a parameter.
        postCompletedClass(videoId)
    }

    private fun startVideo(videoId: String, theme: String?, title: String?, chapter: String?, duration: Int) {
        // Members play at once; everyone else is sent to showPremiumDialog, which removes this
        // fragment.
        if (Prefs.getBoolean("isPremiumMember")) {
            playVideo(videoId, theme, title, chapter, duration)
        } else {
            showPremiumDialog()
        }
    }

    private fun postCompletedClass(videoId: String) {
        // Builds an object with videoID and plantaTree members. The Gson round trip turns the
        // Kotlin String and Boolean into JSON primitives; for example, true becomes the JSON
        // literal true.
        val isPremiumMember = Prefs.getBoolean("isPremiumMember")
        val jsonPrimitiveVideoId = Gson().fromJson(Gson().toJson(videoId), JsonElement::class.java)
        val jsonPlantATree = Gson().fromJson(Gson().toJson(isPremiumMember), JsonElement::class.java)
        val jsonObject = JsonObject()
        jsonObject.add("videoID", jsonPrimitiveVideoId)
        jsonObject.add("plantaTree", jsonPlantATree)
        val webApi = WebAPIClient.create(requireActivity())
        webApi?.postCompletedClasses("Bearer " + Prefs.getString("JWT_TOKEN", ""), jsonObject, object : Callback<GetCompletedClassesResponse> {
            override fun onResponse(call: Call<GetCompletedClassesResponse>?, response: Response<GetCompletedClassesResponse>?) {
                // Only a 200 refreshes the screen: flags are re-read from Prefs,
                // updateProgressWidth adds currentClassDuration to the bar, and with a body the
                // completed list is fetched again. Other codes and failures leave the local record
                // as it is.
                if (response != null && response.code() == 200) {
                    val mCompletedResponse = response.body()
                    markCompletedClasses()
                    updateProgressWidth()
                    adapter?.notifyDataSetChanged()
                    if (mCompletedResponse != null) {
                        fetchCompletedClasses()
                    }
                }
            }

            override fun onFailure(call: Call<GetCompletedClassesResponse>?, t: Throwable?) {
                t?.printStackTrace()
            }
        })
    }

    private fun showPremiumDialog() {
        // Pops first, so the back stack returns to its previous page before the listener switches
        // tabs.
        requireActivity().supportFragmentManager.popBackStack()
        // A page added from the home carousel is on no back stack, so the pop leaves it: it goes here.
        requireActivity().supportFragmentManager.executePendingTransactions()
        if (isAdded) requireActivity().supportFragmentManager.beginTransaction().remove(this).commitNow()
        // The page switch is left to HomeFragment; with no listener set, the fragment is only
        // removed.
        listener?.selectPageOne()
    }

    fun dismissToPremium() {
        // Unlike showPremiumDialog, this skips the explicit remove and selects page zero.
        requireActivity().supportFragmentManager.popBackStack()
        listener?.selectPageZero()
    }

    private fun addToMyClasses(programID: Long) {
        // Reads MYCLASSES and, when the program's id is absent, posts the whole list as favorites
        // with that id first. Example: stored 12 and 7 with program 30 send 30, 12, 7. An id
        // already present sends nothing.
        try {
            // Only a missing list's null cast is caught. Other failures from reading or parsing the stored
            // list propagate to the caller.
            val arrMyClasses = Gson().fromJson<Any>(Prefs.getString("MYCLASSES", ""), ObjectListTypeToken().type) as ArrayList<Any>
            // IDs are stored as strings, so the duplicate check compares against
            // programID.toString().
            if (!arrMyClasses.contains(programID.toString())) {
                // A new list is built, so the stored one is untouched until the server accepts the
                // change.
                val modifiedArray = ArrayList<Any>()
                modifiedArray.addAll(arrMyClasses)
                modifiedArray.add(0, programID.toString())
                Log.e("arrMyClasses", modifiedArray.size.toString())
                // Serialised with the same token type and parsed back to a JsonElement so it can
                // be nested under favorites.
                val favStr = Gson().toJson(modifiedArray, ObjectListTypeToken().type)
                val stringFav = Gson().fromJson(favStr, JsonElement::class.java)
                val obj = JsonObject()
                obj.add("favorites", stringFav)
                val webApi = WebAPIClient.create(requireActivity())
                webApi?.postFavorites("Bearer " + Prefs.getString("JWT_TOKEN", ""), obj, object : Callback<List<Any>> {
                    override fun onFailure(call: Call<List<Any>>?, t: Throwable?) {
                        t?.printStackTrace()
                    }

                    override fun onResponse(call: Call<List<Any>>?, response: Response<List<Any>>?) {
                        if (response != null && response.code() == 200) {
                            // Prefs are written only on a 200, so a failed post leaves the old
                            // list and the next play tries the add again.
                            Prefs.putString("MYCLASSES", Gson().toJson(modifiedArray))
                        }
                    }
                })
                return
            }
        } catch (e: TypeCastException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun findNextClass(): Pair<Classe, Program> {
        val localCompletedClasses = Prefs.getString("COMPLETED_CLASSES", "")
        // Defaults to the first class, which is what plays when no completion list is stored, even
        // if that class is a free preview.
        var classData = Pair<Classe, Program>(program.classes!![0], program)
        if (localCompletedClasses!!.length > 0) {
            val completedClasses = AppHelper.getCompletedClasses()
            val classCount = program.classes!!.size
            for (i in 0 until classCount) {
                // Returns the first non-preview class not yet completed, scanning in list order.
                if (!program.classes!![i].freePreview!! && !completedClasses!!.contains(program.classes!![i].videoID)) {
                    classData = Pair<Classe, Program>(program.classes!![i], program)
                    return classData
                }
            }
            // Every non-preview class is complete, so the program restarts at an early class
            // chosen from the preview flags of classes 0 and 1. Example: flags preview, normal,
            // normal select index 1; flags normal, preview, normal select index 2.
            classData = if (program.classes!![1].freePreview!!) {
                Pair(program.classes!![2], program)
            } else if (program.classes!![0].freePreview!!) {
                Pair(program.classes!![1], program)
            } else {
                Pair(program.classes!![0], program)
            }
        }
        return classData
    }

    private fun playVideo(videoId: String, theme: String?, title: String?, chapter: String?, duration: Int = 0) {
        // Saved before anything else, because the completion paths read videoId and
        // currentClassDuration after playback, whichever player is used.
        this.videoId = videoId
        currentClassDuration = duration
        if (AppHelper.isNetworkConnected(requireActivity())) {
            // Online playback streams HLS. For example, folder F and id 9 give baseUrl followed by
            // F/9.m3u8.
            var movieURL: String = baseUrl + program.folderName + "/" + videoId + ".m3u8"
            Log.e("movieURL", movieURL)
            // The cast branch needs a connected session and also a local download of the class.
            // Otherwise control falls through to the on-device player.
            if(castSession != null){
                if(castSession!!.isConnected){
                    if (isDownloaded(videoId)) {
                        progressWarningShown = false

                        // Theme, title and chapter fill the title, subtitle and artist fields
                        // shown by the Cast UI.
                        val movieMetadata = com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE)
                        movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, theme)
                        movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE, title)
                        movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST, chapter)
                        val imgUri: Uri = Uri.parse(program.heroImageURL)
                        movieMetadata.addImage(com.google.android.gms.common.images.WebImage(imgUri, 480, 720))
                        val imgUriTall: Uri = Uri.parse(program.tallHeroImageURL)
                        movieMetadata.addImage(com.google.android.gms.common.images.WebImage(imgUriTall, 480, 720))

                        // The receiver is given the network HLS URL, not the local file path.
                        val mediaInfo: MediaInfo = MediaInfo.Builder(movieURL)
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setContentType("application/x-mpegurl")
                            .setMetadata(movieMetadata)
                            .build()

                        // A one-item queue with autoplay; the 20-second preload applies to that
                        // single item.
                        val queueItem: com.google.android.gms.cast.MediaQueueItem = com.google.android.gms.cast.MediaQueueItem.Builder(mediaInfo)
                            .setAutoplay(true)
                            .setPreloadTime(20.0)
                            .build()
                        val queueItems = arrayOf(queueItem)

                        remoteMediaClient = castSession?.remoteMediaClient
                        remoteMediaClient?.queueLoad(queueItems, 0, com.google.android.gms.cast.MediaStatus.REPEAT_MODE_REPEAT_OFF, null)

                        // Clearing the pending run first keeps one scheduled check. After 10
                        // seconds, progressRunnable attaches the end-of-stream listener to
                        // remoteMediaClient.
                        progressHandler.removeCallbacks(progressRunnable)
                        progressHandler.postDelayed(progressRunnable, 10000);
                        // The expanded controls open after queueLoad is issued. The method then
                        // returns, so the local player is not started as well.
                        startActivity(Intent(context, ExpandedControlsActivity::class.java))
                        return
                    }
                }
            }
            if (isDownloaded(videoId)) {
                // A downloaded class plays from the same file isDownloaded found, even when
                // online.
                movieURL = File(context?.getExternalFilesDir("Downloads/" + program.folderName)?.absolutePath + "/VID_" + this.videoId + ".mp4").absolutePath
            }

            // The check is scheduled for local playback too. It attaches to whichever
            // remoteMediaClient was stored last and does nothing while none is.
            progressHandler.removeCallbacks(progressRunnable)
            progressHandler.postDelayed(progressRunnable, 10000);
            val intent = Intent(requireActivity(), ActPlayVideo::class.java)
            intent.putExtra("movieURL", movieURL)
            startActivity(intent)
        } else if (isDownloaded(videoId)) {

            // Offline, only a downloaded class can play, and it plays from the local file.
            val movieURL = File(context?.getExternalFilesDir("Downloads/" + program.folderName)?.absolutePath + "/VID_" + this.videoId + ".mp4").absolutePath

            progressHandler.removeCallbacks(progressRunnable)
            progressHandler.postDelayed(progressRunnable, 10000);

            val intent = Intent(requireActivity(), ActPlayVideo::class.java)
            intent.putExtra("movieURL", movieURL)
            startActivity(intent)
        } else {
            // Offline with no local file, the class is not played and a toast explains why.
            AppHelper.showToast(requireActivity(), getString(R.string.no_internet_msg_playing_video), 0)
        }
    }

    private fun isDownloaded(videoId: String?): Boolean {
        // Checks only that a file exists at Downloads/<folder>/VID_<id>.mp4 under the app's
        // external files directory, whatever Fetch reports for it.
        val localFile = File(context?.getExternalFilesDir("Downloads/" + program.folderName)?.absolutePath + "/VID_" + videoId + ".mp4")
        return localFile.exists()
    }

    /**
     * Read once when the fragment is created. Both the stream URLs and the download URLs in
     * DownloadEnqueueCallback start with it.
     */
    private var baseUrl = App.getVideoUrl()

    /**
     * Sums every class, free previews included, unlike the totalDuration field filled by
     * updateCompletedProgressBar.
     */
    private fun getTotalDuration(): Int {
        var totalDuration = 0
        for (i in 0 until program.classes!!.size) {
            totalDuration += program.classes!![i].classDuration!!
        }
        return totalDuration
    }

    /**
     * Running sums for the completed bar, in the same unit as classDuration.
     * updateCompletedProgressBar and updateProgressWidth add to them, and nothing here resets
     * them.
     */
    private var completedDuration = 0
    private var totalDuration = 0

    override fun onPremiumRequired() {
        // Called by AccessGate through onCheckDownloadListener when a non-member tries to
        // download; Become Member leads to showPremiumDialog.
        AlertDialog.Builder(context!!)
            .setTitle("Never be without Lotus Flow!")
            .setMessage("Become a premium member to download classes to your device.")
            .setPositiveButton("Become Member", DialogInterface.OnClickListener { dialog, which ->
                showPremiumDialog()
                dialog.dismiss()
            })
            .setNegativeButton("Not Now", DismissDialogListener.instance)
            .show()
    }

    override fun onNoInternet() {
        // Shown when checkDownload finds no network; OK only closes it.
        AlertDialog.Builder(context!!)
            .setTitle("Error")
            .setMessage("No internet connection detected. Please connect to the internet to enable video downloading.")
            .setPositiveButton("OK", ClosePopupListener)
            .show()
    }

    override fun queueTask(task: Task) {
        // The task holds the deferred download check. Yes runs it and then dismisses the dialog;
        // No hands the task to DialogDismissListener.
        AlertDialog.Builder(context!!)
            .setTitle("Not Connected to WiFi")
            .setMessage("You are not connected to a WiFi network. Do you still want to download over your mobile network (data rates may apply)?")
            .setPositiveButton("Yes", ConfirmDialogListener(task))
            .setNegativeButton("No", DialogDismissListener(task))
            .show()
    }

    override fun onLowStorage() {
        // The OK button only dismisses, so no download starts from this alert.
        AlertDialog.Builder(context!!)
            .setTitle("Storage Alert")
            .setMessage("It looks like you may not have enough storage space on your device to download these classes. Please free up some space or add additional storage if possible.")
            .setPositiveButton("Ok", NoOpDismissListener)
            .show()
    }

    /**
     * The duration given to the last playVideo. Trailers pass the default 0, so they add nothing
     * when updateProgressWidth runs.
     */
    private var currentClassDuration = 0
    /**
     * Marks the user as rated before opening the store, so prompts stop even when no store app
     * handles the link. fcmEnabled picks the Play listing, otherwise logEnabled picks the other
     * store's scheme. A missing handler shows the cant_find_app toast.
     */
    private val positiveClickHandler = { _: DialogInterface, _: Int ->
        Prefs.putBoolean("hasAlreadyRatedKey", true)
        if (App.fcmEnabled) {
            val uri: Uri = Uri.parse("https://play.google.com/store/apps/details?id=com.welsalia.app")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                AppHelper.showToast(requireActivity(), getString(R.string.cant_find_app), 2)
            }
        } else if (App.logEnabled) {
            val uri: Uri = Uri.parse("amzn://apps/android?p=com.welsalia.app")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                AppHelper.showToast(requireActivity(), getString(R.string.cant_find_app), 2)
            }
        }
    }

    /**
     * Only dismisses; hasAlreadyRatedKey stays false, so the next threshold asks again.
     */
    private val negativeClickHandler = { dialog: DialogInterface, _: Int -> dialog.dismiss() }
    /**
     * The last rating dialog, kept so showRatingDialog can close it before opening another.
     */
    private var dialog: AlertDialog? = null

    private fun showRatingDialog() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Enjoying your classes?")
        builder.setMessage("Please take a moment to rate the app.")
        builder.setPositiveButton("Rate Now", DialogClickAdapter(positiveClickHandler))
        builder.setNegativeButton("Not Now", DialogClickAdapter(negativeClickHandler))
        dialog = builder.show()
    }

    /**
     * One-shot guard for the end-of-stream trigger. It is reset in initViews and whenever a
     * downloaded class is cast.
     */
    private var progressWarningShown = false
    /**
     * Bound to the main looper, so progressRunnable registers the cast listener on the main
     * thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())

    // marks the class as finished once the cast playback reaches its last 30 seconds
    private val progressRunnable: Runnable = Runnable {
        remoteMediaClient?.addProgressListener(object : com.google.android.gms.cast.framework.media.RemoteMediaClient.ProgressListener {
            override fun onProgressUpdated(progressMs: Long, durationMs: Long) {
                // Fires once per guard reset, within 30 seconds of the end; durationMs > 0 skips
                // streams of unknown length. Example: a stream 1,800,000 ms long triggers from
                // 1,770,000 ms.
                if (durationMs > 0 && progressMs >= durationMs - 30000 && !progressWarningShown) {
                    progressWarningShown = true
                    Log.e("addProgressListener", "addProgressListener less than 30 seconds " + (durationMs - 30000) + "  progress " + progressMs)
                    // finishRunnable runs one second later; removing it first keeps a single
                    // pending run.
                    finishHandler.removeCallbacks(finishRunnable)
                    finishHandler.postDelayed(finishRunnable, 1*1000)
                }
            }
        }, 0)
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment.
     */
    private val finishHandler = Handler()
    private val finishRunnable: Runnable = Runnable {
        // Calls recordCompletion directly, so a cast completion is stored and posted but never
        // reaches the rating counter in onEvent.
        Log.e("PushMediaCompleted", "addProgressListener video finish")
        recordCompletion()
    }

    /**
     * Download updates for this program's classes; the initial query in initViews seeds them.
     */
    private val downloadCallback = DownloadStatusListener(this)

    private fun trailerClick() {
        // Plays the first class with the default duration 0 and leaves suppressCompletion and
        // isFreePreviewPlaying untouched.
        val index = 0
        val videoId = program.classes!![index].videoID
        val theme = program.programTitle
        val title = program.classes!![index].classTitle
        val chapter = program.instructorName
        playVideo(videoId, theme, title, chapter)
    }

    private fun playClass(position: Int) {
        // Clearing the flag lets this play count even after a trailer or a review request.
        suppressCompletion = false
        // My Classes is updated only when the user may watch the whole program: a member, or
        // anyone on a free program.
        if (Prefs.getBoolean("isPremiumMember") || !program.premium) {
            addToMyClasses(program.programID)
        }
        // Must be set before playback, so that recordCompletion can skip previews.
        isFreePreviewPlaying = program.classes!![position].freePreview
        // There are three cases. A free program plays for anyone, and a premium program plays its
        // preview classes for non-members. Every other combination goes through startVideo, which
        // checks membership again.
        if (!program.premium && !Prefs.getBoolean("isPremiumMember")) {
            val videoId = program.classes!![position].videoID
            val theme = program.programTitle
            val title = program.classes!![position].classTitle
            val chapter = program.instructorName
            playVideo(videoId, theme, title, chapter, program.classes!![position].classDuration)
            return
        }
        if (program.premium && !Prefs.getBoolean("isPremiumMember") && program.classes!![position].freePreview) {
            val videoId = program.classes!![position].videoID
            val theme = program.programTitle
            val title = program.classes!![position].classTitle
            val chapter = program.instructorName
            playVideo(videoId, theme, title, chapter, program.classes!![position].classDuration)
            return
        }
        val videoId = program.classes!![position].videoID
        val theme = program.programTitle
        val title = program.classes!![position].classTitle
        val chapter = program.instructorName
        startVideo(videoId, theme, title, chapter, program.classes!![position].classDuration)
    }

    private fun playNextClass() {
        // Same reset and My Classes rules as playClass, but isFreePreviewPlaying keeps its
        // previous value.
        suppressCompletion = false
        if (Prefs.getBoolean("isPremiumMember") || !program.premium) {
            addToMyClasses(program.programID)
        }
        if (!program.premium && !Prefs.getBoolean("isPremiumMember")) {
            // A single-class program plays index 0 without consulting findNextClass.
            if (program.classes!!.size == 1) {
                val videoId = program.classes!![0].videoID
                val theme = program.programTitle
                val title = program.classes!![0].classTitle
                val chapter = program.instructorName
                playVideo(videoId, theme, title, chapter, program.classes!![0].classDuration)
                return
            }
            // findNextClass runs once per field. Each call reads the same Prefs, so all five calls
            // agree on the class.
            val videoId = findNextClass().first.videoID
            val theme = findNextClass().second.programTitle
            val title = findNextClass().first.classTitle
            val chapter = findNextClass().second.instructorName
            playVideo(videoId, theme, title, chapter, findNextClass().first.classDuration)
            return
        }
        // A non-member on a premium program goes to the premium pages instead of any class.
        if (program.premium && !Prefs.getBoolean("isPremiumMember")) {
            showPremiumDialog()
            return
        }
        if (program.classes!!.size == 1) {
            val videoId = program.classes!![0].videoID
            val theme = program.programTitle
            val title = program.classes!![0].classTitle
            val chapter = program.instructorName
            playVideo(videoId, theme, title, chapter, program.classes!![0].classDuration)
            return
        }
        val videoId = findNextClass().first.videoID
        val theme = findNextClass().second.programTitle
        val title = findNextClass().first.classTitle
        val chapter = findNextClass().second.instructorName
        // Uses startVideo, whose membership check passes for anyone who reaches this line.
        startVideo(videoId, theme, title, chapter, findNextClass().first.classDuration)
    }

    private fun downloadButtonClick() {
        // Only the three tags act; a null or any other tag does nothing.
        when (view?.findViewById<View>(R.id.downloadButton)?.findViewById<ImageView>(R.id.ivDownload)?.tag) {
            "START" -> checkDownload()
            "COMPLETED" -> showDeleteDownloadDialog()
            "ERROR" -> showRestartDownloadDialog(program)
        }
    }

    private fun checkDownload() {
        // The gate is created once and shared. Its listener and grant callback are rebound to this
        // fragment on every check, so the answers reach the screen that asked.
        val currentContext = context!!
        if (AccessGate.instance == null) {
            AccessGate.instance = AccessGate()
            AccessGate.appContext = currentContext
        }
        val gate = AccessGate.instance
        if (gate != null) {
            gate.onCheckDownloadListener = this
            gate.grantCallback = DownloadEnqueueCallback(this)
        }
        var isSingleClass = false
        if (program.classes!!.size == 1) {
            isSingleClass = true
        }
        if (gate != null) {
            val callback = object : DownloadStartListener {
                // Swaps the icon for the progress frame and refreshes the rows as soon as
                // AccessGate reports a start.
                override fun onDownloadStarted() {
                    view?.findViewById<View>(R.id.downloadButton)?.findViewById<ImageView>(R.id.ivDownload)?.setVisibility(View.GONE)
                    view?.findViewById<View>(R.id.downloadButton)?.findViewById<FrameLayout>(R.id.rlProgress)?.setVisibility(View.VISIBLE)
                    adapter?.notifyDataSetChanged()
                }
            }
            // The checks run in order: membership, then any network, then WiFi. WiFi starts at
            // once, mobile data asks first through queueTask, offline calls onNoInternet, and
            // non-members get onPremiumRequired, all through this fragment as the gate's listener.
            if (AppHelper.isPremiumMember()) {
                if (AppHelper.isNetworkConnected(AccessGate.appContext)) {
                    if (AppHelper.isOnWifi(AccessGate.appContext!!)) {
                        gate.startDownload(isSingleClass, callback)
                        return
                    }
                    // on mobile data the user is asked first
                    gate.onCheckDownloadListener!!.queueTask(AccessGate.DeferredCheck(gate, isSingleClass, callback))
                    return
                }
                gate.onCheckDownloadListener?.onNoInternet()
                return
            }
            gate.onCheckDownloadListener?.onPremiumRequired()
        }
    }

    private fun showPremiumDialogFromClick() {
        showPremiumDialog()
    }

    private fun updateDownloadButton(downloadButton: View?, downloadState: DownloadPrograms?, summedProgress: Int) {
        // Maps a class's Fetch status onto the button. COMPLETED, FAILED and NONE set the tag read
        // by the click handlers. DOWNLOADING and QUEUED keep the previous tag and show the
        // progress frame, and other statuses leave the button unchanged.
        if (downloadState?.status === Status.COMPLETED) {
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setImageResource(R.drawable.ic_download_complete)
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setVisibility(View.VISIBLE)
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.tag = "COMPLETED"
            downloadButton?.findViewById<FrameLayout>(R.id.rlProgress)?.setVisibility(View.GONE)
        }
        if (downloadState?.status === Status.DOWNLOADING) {
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setVisibility(View.GONE)
            downloadButton?.findViewById<FrameLayout>(R.id.rlProgress)?.setVisibility(View.VISIBLE)
            // Zero means no summed value was supplied, so the bar shows this class's own progress.
            if (summedProgress == 0) {
                downloadButton?.findViewById<ProgressBar>(R.id.pbDownload)?.let {
                    val progress: Int = downloadState.progress ?: 0
                    it.setProgress(progress)
                }
            } else {
                downloadButton?.findViewById<ProgressBar>(R.id.pbDownload)?.setProgress(summedProgress)
            }
        }
        if (downloadState?.status === Status.FAILED) {
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setImageResource(R.drawable.ic_download_error)
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setVisibility(View.VISIBLE)
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.tag = "ERROR"
            downloadButton?.findViewById<FrameLayout>(R.id.rlProgress)?.setVisibility(View.GONE)
        }
        if (downloadState?.status === Status.QUEUED) {
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setVisibility(View.GONE)
            downloadButton?.findViewById<FrameLayout>(R.id.rlProgress)?.setVisibility(View.VISIBLE)
        }
        if (downloadState?.status === Status.NONE) {
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setVisibility(View.VISIBLE)
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.tag = "START"
            downloadButton?.findViewById<ImageView>(R.id.ivDownload)?.setImageResource(R.drawable.ic_download_white)
            downloadButton?.findViewById<FrameLayout>(R.id.rlProgress)?.setVisibility(View.GONE)
        }
    }

    private fun updateProgramStatus(downloadState: DownloadPrograms?) {
        // Averages progress over non-preview classes. Example: with previews skipped, classes at
        // 40 and 80 give a sum of 120, stored in downloadProgressTotal, and the bar shows 120 / 2
        // = 60. The passed state only chooses which status branch runs.
        var summedProgress = 0
        var classCount = 0
        for (classe in program.classes!!) {
            if (!classe.freePreview) {
                summedProgress += classe.programDownloadPrograms.progress ?: 0
                classCount++
            }
        }
        downloadProgressTotal = summedProgress
        updateDownloadButton(view?.findViewById<View>(R.id.downloadButton), downloadState, downloadProgressTotal / classCount)
    }

    private fun updateProgressWidth() {
        // Adds the last played class's duration when its id is in the stored list; each successful
        // post runs this again.
        if (AppHelper.getCompletedClasses().contains(videoId)) {
            completedDuration += currentClassDuration
        }
        if (completedDuration > 0) {
            view?.findViewById<View>(R.id.completedProgress)?.setVisibility(View.VISIBLE)
            val width = completedDuration * AppHelper.getScreenWidth(requireActivity()) / totalDuration
            view?.findViewById<View>(R.id.completedProgress)?.layoutParams?.width = width
            // Assigning the params back makes the view request a new layout; changing the width
            // field alone does not.
            view?.findViewById<View>(R.id.completedProgress)?.layoutParams = view?.findViewById<View>(R.id.completedProgress)?.layoutParams
        } else {
            view?.findViewById<View>(R.id.completedProgress)?.setVisibility(View.GONE)
        }
    }

    private fun fetchCompletedClasses() {
        // The response body is not used here; only failures are logged.
        val webApi = WebAPIClient.create(requireActivity())
        webApi?.fetchCompletedClasses("Bearer " + Prefs.getString("JWT_TOKEN", ""), object : Callback<GetCompletedClassesResponse> {
            override fun onResponse(call: Call<GetCompletedClassesResponse>?, response: Response<GetCompletedClassesResponse>?) {}

            override fun onFailure(call: Call<GetCompletedClassesResponse>?, t: Throwable?) {
                t?.printStackTrace()
            }
        })
    }

    // removes the downloads of this program's classes and resets their state
    private fun removeDownloads() {
        // Only non-preview classes are deleted and reset; preview classes keep their state.
        for (classe in program.classes!!) {
            if (!classe.freePreview) {
                App.instance.fetch?.delete(classe.programDownloadPrograms.downloadReqId)
                classe.programDownloadPrograms.status = Status.NONE
                classe.programDownloadPrograms.progress = 0
            }
        }
        // The button is redrawn from the first class's state with summed progress 0.
        updateDownloadButton(view?.findViewById<View>(R.id.downloadButton), program.classes!![0].programDownloadPrograms, 0)
        adapter?.notifyDataSetChanged()
    }

    private fun showCancelDownloadDialog() {
        // programTypeBundle picks the program or the class wording; the action is the same for
        // both.
        val infoMessage: String =
            if (program.programTypeBundle) "This program is downloading to this device. Would you like to cancel this process and delete any downloaded files or continue downloading?" else "This class is downloading to this device. Would you like to cancel this process and delete any downloaded files or continue downloading?"
        AlertDialog.Builder(context!!)
            .setMessage(infoMessage)
            .setPositiveButton("Cancel Downloading", CancelDownloadListener(this))
            .setNegativeButton("Continue Downloading", DismissDialogListener.instance)
            .show()
    }

    private fun showDeleteDownloadDialog() {
        // Delete sits in the negative slot and Keep in the positive one, and the on-screen button
        // order follows from that.
        val infoMessage: String =
            if (program.programTypeBundle) "This program is downloaded on this device. Would you like to delete the downloaded files for this entire program or keep them on your device?" else "This class is downloaded on this device. Would you like to delete the downloaded file for this class or keep it on your device?"
        AlertDialog.Builder(context!!)
            .setMessage(infoMessage)
            .setNegativeButton("Delete", ResetDownloadListener(this))
            .setPositiveButton("Keep", DismissDialogListener.instance)
            .show()
    }

    fun showRestartDownloadDialog(program: Program = this.program) {
        // Shows no dialog. Each non-preview class's old download is deleted and a new request for
        // the same file is enqueued at once. The new request id and the URL from getDownloadUrl
        // are stored, so DownloadStatusListener can match the events.
        for (classe in program.classes!!) {
            if (!classe.freePreview) {
                App.instance.fetch?.delete(classe.programDownloadPrograms.downloadReqId)
                val downloadDirectory = App.instance.getDownloadSubfolder(program.folderName)
                val url: String = program.getDownloadUrl(classe.videoID)
                val filePath: String = File(downloadDirectory?.absolutePath, "VID_" + classe.videoID + ".mp4").absolutePath
                val request = Request(url, filePath)
                classe.programDownloadPrograms.progress = 0
                classe.programDownloadPrograms.status = Status.NONE
                classe.programDownloadPrograms.downloadReqId = request.id
                classe.programDownloadPrograms.url = url
                App.instance.fetch?.enqueue(request, ReadyToDownloadLogger, ErrorLogger)
                Log.e("Error", "restartDownloadDialog: " + classe.programDownloadPrograms.status)
            }
        }
        // Puts the button into the progress state with tag START until Fetch reports a status
        // through DownloadStatusListener.
        view?.findViewById<View>(R.id.downloadButton)?.findViewById<ImageView>(R.id.ivDownload)?.setImageBitmap(null)
        view?.findViewById<View>(R.id.downloadButton)?.findViewById<ImageView>(R.id.ivDownload)?.setVisibility(View.GONE)
        view?.findViewById<View>(R.id.downloadButton)?.findViewById<ImageView>(R.id.ivDownload)?.tag = "START"
        // rlProgress is looked up from the fragment root here, and the non-null assertion requires
        // it to exist.
        view?.findViewById<FrameLayout>(R.id.rlProgress)!!.visibility = View.VISIBLE
        adapter?.notifyDataSetChanged()
    }

    /**
     * Lets the fragment be passed where an (Int) -> Unit is expected, forwarding each value to
     * playClass.
     */
    private class PlayClassLambda(
        private val fragment: ProgramDetailsFragment
    ) : (Int) -> Unit {
        override fun invoke(position: Int) {
            fragment.playClass(position)
        }
    }

    private class StartDownloadClickListener(
        private val fragment: ProgramDetailsFragment
    ) : View.OnClickListener {
        /**
         * rlProgress is visible only while a download runs, so a click here offers to cancel it.
         */
        override fun onClick(v: View?) {
            fragment.showCancelDownloadDialog()
        }
    }

    /**
     * A subclass keeps ArrayList<Any> visible to Gson. JSON strings in the list come back as
     * String, which is why IDs are compared as strings.
     */
    private class ObjectListTypeToken : TypeToken<ArrayList<Any>>()

    private class DownloadStateListener(private val fragment: ProgramDetailsFragment) : ClassesAdapter.OnDownloadItemClickListener {
        /**
         * Called from the adapter when a row's download fails. It puts the program button into the
         * error state, so a click offers the restart path.
         */
        override fun retryDownload() {
            fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                R.id.ivDownload)?.setImageResource(R.drawable.ic_download_error)
            fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                R.id.ivDownload)?.visibility = View.VISIBLE
            (fragment.findCachedView(R.id.rlProgress) as FrameLayout).visibility = View.GONE
            fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                R.id.ivDownload)?.setTag("ERROR")
        }

        override fun onDownloadAction(tag: Any) {
            // ERROR explains the failure, COMPLETED offers deletion and START does nothing. Any
            // other tag, null included, offers cancellation.
            if (tag == "ERROR") {
                AlertDialog.Builder(fragment.context!!)
                    .setMessage("This program encountered an error while downloading. Please try downloading it again.")
                    .setPositiveButton("OK", ErrorRetryOkListener(fragment))
                    .show()
            } else if (tag == "COMPLETED") {
                fragment.showDeleteDownloadDialog()
            } else if (tag != "START") {
                fragment.showCancelDownloadDialog()
            }
        }

        private class ErrorRetryOkListener(private val fragment: ProgramDetailsFragment) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Re-assigns the same program and listener; no download is restarted from this
                // button.
                fragment.setProgram(fragment.program)
                dialog?.dismiss()
            }
        }
    }

    private class DownloadButtonClickListener(
        private val fragment: ProgramDetailsFragment
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Same tag dispatch as downloadButtonClick, except that ERROR shows an explanation and
            // any other tag, null included, starts the download check.
            val tag = fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                R.id.ivDownload)?.tag
            if (tag == "COMPLETED") {
                fragment.showDeleteDownloadDialog()
            } else if (tag == "START") {
                fragment.checkDownload()
            } else if (tag == "ERROR") {
                AlertDialog.Builder(fragment.context!!)
                    .setMessage("This program encountered an error while downloading. Please try downloading it again.")
                    .setPositiveButton("OK", ErrorDialogOkListener(fragment))
                    .show()
            } else {
                fragment.checkDownload()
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
            // Covers every class, previews included, and clears the request id and URL, so later
            // Fetch events for the cancelled requests match no class. The button updates run on
            // each pass and end in the START state.
            for (classe in fragment.program.classes) {
                App.instance.fetch?.delete(classe.programDownloadPrograms.downloadReqId)
                classe.programDownloadPrograms.status = Status.NONE
                classe.programDownloadPrograms.progress = 0
                classe.programDownloadPrograms.downloadReqId = 0
                classe.programDownloadPrograms.url = ""
                fragment.adapter?.notifyDataSetChanged()
                fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                    R.id.ivDownload)?.visibility = View.VISIBLE
                fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                    R.id.ivDownload)?.setImageResource(R.drawable.ic_download_white)
                fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                    R.id.ivDownload)?.setTag("START")
                fragment.findCachedView(R.id.downloadButton)?.findViewById<FrameLayout>(
                    R.id.rlProgress)?.visibility = View.GONE
            }
            // Drops the program from the persisted queue that DownloadEnqueueCallback appends to.
            AppHelper.removeFromList("DownloadQueueList", fragment.program)
            dialog?.dismiss()
        }
    }

    private class TrailerClickListener(
        private val fragment: ProgramDetailsFragment
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Suppresses completion, so the trailer is neither recorded nor counted. The flag
            // stays set until a class is played through playClass or playNextClass.
            fragment.suppressCompletion = true
            val videoId = fragment.program.teaserVideoID
            val title = fragment.program.programTitle
            val instructor = fragment.program.instructorName
            // Plays teaserVideoID with Trailer as the subtitle and a duration of 0.
            fragment.playVideo(videoId, title, "Trailer", instructor)
        }
    }

    private class ActionClickListener(private val fragment: ProgramDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            // Forwards to dismissToPremium.
            fragment.dismissToPremium()
        }
    }

    private class DownloadStatusListener(private val fragment: ProgramDetailsFragment) : AbstractFetchListener() {
        /**
         * Each event scans the classes and stops at the first one whose stored URL equals the
         * request URL, so events for other programs' downloads match nothing. Fetch events not
         * overridden here are ignored.
         */
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        override fun onCompleted(download: Download) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            for (classe in fragment.program.classes) {
                if (updateProgramStatus(download, classe.programDownloadPrograms)) break
            }
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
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
        private fun updateProgramStatus(download: Download, downloadState: DownloadPrograms): Boolean {
            if (download.request.url == downloadState.url) {
                downloadState.progress = download.progress
                downloadState.status = download.status
                // Non-bundle programs update the button from this class with
                // downloadProgressTotal; bundles recompute the average first. initViews decides
                // the same question by class count instead.
                if (!fragment.program.programTypeBundle) {
                    fragment.updateDownloadButton(
                        fragment.findCachedView(R.id.downloadButton),
                        downloadState,
                        fragment.downloadProgressTotal
                    )
                } else {
                    fragment.updateProgramStatus(downloadState)
                }
                fragment.adapter?.notifyDataSetChanged()
                return true
            }
            return false
        }
    }

    private class DownloadEnqueueCallback(private val fragment: ProgramDetailsFragment) :
        GrantCallback {
        /**
         * Runs when AccessGate grants the download. Each non-preview class gets a fresh request
         * for baseUrl, folder, id and .mp4, saved as VID_<id>.mp4. Its state is reset with the new
         * id and URL before enqueueing, so status events can be matched.
         */
        override fun onGranted() {
            for (classe in fragment.program.classes) {
                if (!classe.freePreview) {
                    val folder = App.instance.getDownloadSubfolder(fragment.program.folderName)
                    val url = fragment.baseUrl + fragment.program.folderName + "/" + classe.videoID + ".mp4"
                    val request = Request(
                        url,
                        File(folder.absolutePath, "VID_" + classe.videoID + ".mp4").absolutePath
                    )
                    classe.programDownloadPrograms.progress = 0
                    classe.programDownloadPrograms.status = Status.NONE
                    classe.programDownloadPrograms.downloadReqId = request.id
                    classe.programDownloadPrograms.url = url
                    App.instance.fetch?.enqueue(request, EnqueueSuccessLogger, EnqueueErrorLogger)
                }
            }
            // Registers downloadCallback again, then appends the program to the DownloadQueueList
            // persisted as JSON.
            App.instance.fetch?.addListener(fragment.downloadCallback)
            val queue = AppHelper.loadList("DownloadQueueList")
            queue.add(fragment.program)
            Prefs.putString("DownloadQueueList", Gson().toJson(queue))
            Log.e("save", "saveObjectToArrayList: " + queue.size)
        }

        private object EnqueueSuccessLogger : Func<Request> {
            /**
             * Logs the request id once Fetch accepts the enqueue.
             */
            override fun call(req: Request) {
                Log.e("fetch", "onReadyToDownload: " + req.id)
            }
        }

        private object EnqueueErrorLogger : Func<Error> {
            /**
             * Logs the enqueue error serialised with Gson.
             */
            override fun call(error: Error) {
                Log.e("fetchError", "onReadyToDownload: " + Gson().toJson(error))
            }
        }
    }

    private class ClassListClickListener(private val fragment: ProgramDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            // The bottom panel plays the next unfinished class.
            fragment.playNextClass()
        }
    }

    private object ReadyToDownloadLogger : Func<Request> {
        /**
         * Logs the id of a request enqueued by showRestartDownloadDialog.
         */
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
            // Closes the no-internet alert.
            dialog.dismiss()
        }
    }

    private class ConfirmDialogListener(private val task: Task) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            // Runs the deferred download check before closing the dialog.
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
             * A single shared instance, since the listener holds no state.
             */
            val instance = DismissDialogListener()
        }
    }

    private class TreesPlantedCallback : Callback<GetTotalTreesPlanted> {
        /**
         * The stored tree total only ever moves upward. A stored 12 and a response of 15 store 15
         * and post ClassesUpdatedEvent, while a response of 10 changes nothing. A missing or
         * non-numeric stored value counts as 0.
         */
        override fun onResponse(call: Call<GetTotalTreesPlanted>?, response: Response<GetTotalTreesPlanted>?) {
            if (response == null || response.code() != 200) return
            val planted = response.body() ?: return
            val plantedTotal = planted.total ?: return
            val plantedCount = plantedTotal.toInt()
            val storedTotal = Prefs.getString("USER_TOTAL_TREE_PLANTED", "").toIntOrNull() ?: 0
            if (plantedCount > storedTotal) {
                Prefs.putString("USER_TOTAL_TREE_PLANTED", plantedTotal)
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
    ) : com.google.android.gms.tasks.OnCompleteListener<ReviewInfo> {
        override fun onComplete(task: com.google.android.gms.tasks.Task<ReviewInfo>) {
            // Launches the review flow only for a successful request; it needs the fragment to
            // still have an activity.
            if (task.isSuccessful) {
                val review = task.result
                reviewManager.launchReviewFlow(fragment.activity as Activity, review).addOnCompleteListener(ReviewCompleteListener)
            }
        }

        private object ReviewCompleteListener : com.google.android.gms.tasks.OnCompleteListener<Void> {
            /**
             * Empty; the outcome of the review flow is not used.
             */
            override fun onComplete(task: com.google.android.gms.tasks.Task<Void>) {}
        }
    }

    private class ResetDownloadListener(private val fragment: ProgramDetailsFragment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Deletes every class's download, previews included, and resets status, progress and
            // request id. The stored URL is kept, so a later request for the same URL still
            // matches this class. The button then returns to START and the program leaves the
            // queue list.
            for (classe in fragment.program.classes) {
                App.instance.fetch?.delete(classe.programDownloadPrograms.downloadReqId)
                classe.programDownloadPrograms.status = Status.NONE
                classe.programDownloadPrograms.progress = 0
                classe.programDownloadPrograms.downloadReqId = 0
            }
            fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                R.id.ivDownload)?.setImageResource(R.drawable.ic_download_white)
            fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                R.id.ivDownload)?.visibility = View.VISIBLE
            fragment.findCachedView(R.id.downloadButton)?.findViewById<FrameLayout>(
                R.id.rlProgress)?.visibility = View.GONE
            fragment.findCachedView(R.id.downloadButton)?.findViewById<ImageView>(
                R.id.ivDownload)?.tag = "START"
            fragment.adapter?.notifyDataSetChanged()
            AppHelper.removeFromList("DownloadQueueList", fragment.program)
            dialog?.dismiss()
        }
    }

    private object NoOpDismissListener : DialogInterface.OnClickListener {
        /**
         * Closes the low-storage alert.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
