package com.welsalia.app.activities

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ad
import com.google.android.exoplayer2.ae
import com.google.android.exoplayer2.d.c
import com.google.android.exoplayer2.d.g
import com.google.android.exoplayer2.d.k
import com.google.android.exoplayer2.f
import com.google.android.exoplayer2.j
import com.google.android.exoplayer2.p
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.e
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.l
import com.google.android.exoplayer2.upstream.n
import com.google.android.exoplayer2.util.ab
import com.google.android.exoplayer2.w
import com.welsalia.app.AppResources.ViewIds
import com.welsalia.app.R
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.types.PlaybackCompleteEvent

class ActPlayVideo : ActBase() {
    private lateinit var player: ad
    private val logTag: String = "ActPlayVideo"

    private var movieUrl: String? = ""
    private var extraText = ""
    private val handler: Handler = Handler(Looper.getMainLooper())

    private var warnedNearEnd = false

    override fun onCreate(save: Bundle?) {
        super.onCreate(save)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.act_play_video)

        if (intent == null) return
        if (intent.hasExtra("movieURL")) movieUrl = intent.getStringExtra("movieURL")
        // A null URL passes this check; only an empty one returns. Without the extra, movieUrl
        // stays empty, so player is never assigned.
        if (movieUrl != null && movieUrl!!.isEmpty()) return

        val videoTrackSelectionFactory: g.b = com.google.android.exoplayer2.d.a_2.c()
        val trackSelector: k =
            c(videoTrackSelectionFactory)
        val loadControl: p = f()
        player = j.a(this, trackSelector, loadControl)
        val uri = Uri.parse(movieUrl)
        val mediaDataSourceFactory =
            l(this, ab.a(this, "mediaPlayerSample"))
        // extraText is never reassigned, so the type always comes from ab.b(uri).
        val type: Int =
            if (TextUtils.isEmpty(extraText)) ab.b(uri) else ab.k(
                "." + null
            )
        val mediaSource: com.google.android.exoplayer2.source.l? = if (type == 1) {
            SsMediaSource.Factory(
                com.google.android.exoplayer2.source.smoothstreaming.a_2.a_3(
                    mediaDataSourceFactory
                ), buildDataSourceFactory()
            ).createMediaSource(uri)
        } else if (type == 0) {
            DashMediaSource.Factory(
                e.a_2(mediaDataSourceFactory), buildDataSourceFactory()
            ).createMediaSource(uri)
        } else if (type == 2) {
            HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
        } else if (type == 3) {
            com.google.android.exoplayer2.source.p.a_2(mediaDataSourceFactory).a(uri)
        } else {
            // Any type code other than 0 to 3 throws and ends onCreate.
            throw IllegalStateException("Unsupported type: $type")
        }

        player.a(mediaSource)


        findViewById<PlayerView>(ViewIds.playerView).setShutterBackgroundColor(Color.TRANSPARENT)
        findViewById<PlayerView>(ViewIds.playerView).player = player
        findViewById<PlayerView>(ViewIds.playerView).requestFocus()

        player.a(object : w.a_2 {
            override fun e() {
                Log.d(logTag, "onPlaybackParametersChanged: ")
            }

            override fun a() {
                Log.d(logTag, "onTracksChanged: ")
            }

            override fun a(e: ExoPlaybackException) {
                Log.d(logTag, "onPlayerError: ")
            }

            override fun a(playbackState: Int) {
                when (playbackState) {
                    1 -> Log.d(logTag, "onPlayerStateChanged - STATE_IDLE")
                    2 -> {
                        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
                        Log.d(logTag, "onPlayerStateChanged - STATE_BUFFERING")
                    }
                    3 -> {
                        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.INVISIBLE
                        Log.d(logTag, "onPlayerStateChanged - STATE_READY")

                        // Removing before posting keeps at most one pending check, restarting the
                        // 5-second timer on each READY.
                        handler.removeCallbacks(progressRunnable)
                        handler.postDelayed(progressRunnable, 5000)


                    }
                    4 -> {
                        Log.d(logTag, "onPlayerStateChanged - STATE_ENDED")
                        // This posts even if the near-end branch already posted for this playback.
                        EventBus.post(PlaybackCompleteEvent())
                        finish()
                    }
                    else -> {
                    }
                }
            }

            override fun a(isLoading: Boolean) {
                Log.d(logTag, "onLoadingChanged: ")

                checkPlaybackProgress()
            }

            override fun d() {
                Log.d(logTag, "onPositionDiscontinuity: ")

                checkPlaybackProgress()

            }

            override fun b() {
                Log.d(logTag, "onRepeatModeChanged: ")
            }

            override fun a(timeline: ae) {
                Log.d(logTag, "onTimelineChanged: ")
            }
        })
    }

    private fun checkPlaybackProgress() = synchronized(this) {
        // The threshold sits 30000 below the value of q(). For example, 120000 gives 90000, so the
        // event fires once r() reaches 90000. With no player both reads fall back to 0, giving
        // -30000.
        val remainingDuration = (findViewById<PlayerView>(ViewIds.playerView).player?.q() ?: 0L) - 30000
        Log.e(
            "addProgressListener", "Remaining Duration " + remainingDuration +
                    "  progress " + findViewById<PlayerView>(ViewIds.playerView).player?.r()
        )

        // A value of 30000 or less, or a missing player, never passes the > 0 test, so only the
        // ended state posts completion. warnedNearEnd makes this early post happen once per
        // activity.
        if (remainingDuration > 0 && (findViewById<PlayerView>(ViewIds.playerView).player?.r()
                ?: 0L) >= remainingDuration && !warnedNearEnd
        ) {
            warnedNearEnd = true
            Log.e(
                "addProgressListener", "addProgressListener less than 30 seconds " + remainingDuration +
                        "  progress " + findViewById<PlayerView>(ViewIds.playerView).player?.r()
            )

            // Remove any pending scheduled callbacks so that we don't double post
            handler.removeCallbacks(progressRunnable)

            // Post complete event immediately
            EventBus.post(PlaybackCompleteEvent())
        } else {
            // Remove any pending scheduled callbacks so that we don't double post
            handler.removeCallbacks(progressRunnable)

            // Schedule the progress every 5 seconds in a handler delay
            handler.postDelayed(progressRunnable, 5000)
        }
    }

    /**
     * The initializer runs at construction, before onCreate registers the listener that uses it.
     */
    private val progressRunnable: Runnable = Runnable {
        checkPlaybackProgress()
    }


    private fun buildDataSourceFactory(): com.google.android.exoplayer2.upstream.f.a_2? {
        return l(this, buildHttpDataSourceFactory())
    }

    private fun buildHttpDataSourceFactory(): HttpDataSource.b {
        return n(ab.a(this, "ExoPlayerDemo"))
    }

    override fun onDestroy() {
        // onCreate can return before player is set, so each lifecycle call checks isInitialized.
        if (::player.isInitialized) player.B()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (::player.isInitialized) {
            player.a(true)
            player.j()
        }
    }

    override fun onPause() {
        if (::player.isInitialized) {
            player.a(false)
            player.j()
        }

        // Polling stops while paused. onResume does not restart it; the next READY state or
        // listener callback does.
        handler.removeCallbacks(progressRunnable)

        super.onPause()
    }
}
