/*
 * A fullscreen activity plays the video whose URL arrives in the "movieURL" intent extra, using an
 * ExoPlayer built in onCreate with a media source chosen by the URL's inferred content type. A
 * main-thread handler reruns checkPlaybackProgress every 5000 ms. The poll posts
 * VideoCompletedEvent once playback is within 30000 of the end, and reaching STATE_ENDED posts it
 * again and closes the activity. Player events restart the poll, and onPause stops it. onResume
 * and onPause start and stop playback, and onDestroy releases the player.
 */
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
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.Player
import com.welsalia.app.R
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.messages.VideoCompletedEvent

class ActPlayVideo : ActBase() {
    private lateinit var player: SimpleExoPlayer
    private val logTag: String = "ActPlayVideo"

    /**
     * If the extra is absent this stays empty, so onCreate returns before building the player,
     * which is why every lifecycle method checks ::player.isInitialized.
     */
    private var movieUrl: String? = ""
    private var extraText = ""
    /**
     * Bound to the main looper, so progressRunnable and the listener callbacks touch the player
     * and views on the same thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Latch set the first time the near-end event is posted; it is never reset, so that post
     * happens at most once per activity instance.
     */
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
        if (movieUrl != null && movieUrl!!.isEmpty()) return

        // Adaptive selection lets the player switch between stream variants as bandwidth changes,
        // paired with the default buffering policy.
        val videoTrackSelectionFactory: ExoTrackSelection.Factory = com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector =
            DefaultTrackSelector(this, videoTrackSelectionFactory)
        val loadControl: LoadControl = DefaultLoadControl()
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
        val uri = Uri.parse(movieUrl)
        // This factory loads media chunks and segments, while the SS and DASH branches get
        // buildDataSourceFactory() as their second argument for fetching the manifest.
        val mediaDataSourceFactory =
            DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"))
        // extraText is never reassigned, so the type always comes from Util.inferContentType(uri).
        val type: Int =
            if (TextUtils.isEmpty(extraText)) Util.inferContentType(uri) else Util.inferContentType(
                "." + null
            )
        // For example, a URL ending in .m3u8 infers TYPE_HLS, .mpd gives TYPE_DASH, and a plain
        // .mp4 gives TYPE_OTHER, which plays through the progressive source.
        val mediaSource: com.google.android.exoplayer2.source.MediaSource = if (type == com.google.android.exoplayer2.C.TYPE_SS) {
            SsMediaSource.Factory(
                com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(
                    mediaDataSourceFactory
                ), buildDataSourceFactory()
            ).createMediaSource(uri)
        } else if (type == com.google.android.exoplayer2.C.TYPE_DASH) {
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory()
            ).createMediaSource(uri)
        } else if (type == com.google.android.exoplayer2.C.TYPE_HLS) {
            HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
        } else if (type == com.google.android.exoplayer2.C.TYPE_OTHER) {
            com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
        } else {
            throw IllegalStateException("Unsupported type: $type")
        }

        // This only starts loading; frames play once onResume, which runs after onCreate, sets
        // playWhenReady to true.
        player.prepare(mediaSource)


        // A transparent shutter lets the layout behind show through until the first frame is
        // drawn.
        findViewById<PlayerView>(R.id.playerView).setShutterBackgroundColor(Color.TRANSPARENT)
        findViewById<PlayerView>(R.id.playerView).player = player
        findViewById<PlayerView>(R.id.playerView).requestFocus()

        player.addListener(object : Player.Listener {
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                Log.d(logTag, "onPlaybackParametersChanged: ")
            }

            override fun onTracksChanged(trackGroups: com.google.android.exoplayer2.source.TrackGroupArray, trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray) {
                Log.d(logTag, "onTracksChanged: ")
            }

            override fun onPlayerError(e: ExoPlaybackException) {
                Log.d(logTag, "onPlayerError: ")
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> Log.d(logTag, "onPlayerStateChanged - STATE_IDLE")
                    Player.STATE_BUFFERING -> {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        Log.d(logTag, "onPlayerStateChanged - STATE_BUFFERING")
                    }
                    Player.STATE_READY -> {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                        Log.d(logTag, "onPlayerStateChanged - STATE_READY")

                        // Removing before posting keeps a single pending poll, so repeated READY
                        // transitions do not stack timers.
                        handler.removeCallbacks(progressRunnable)
                        handler.postDelayed(progressRunnable, 5000)


                    }
                    Player.STATE_ENDED -> {
                        Log.d(logTag, "onPlayerStateChanged - STATE_ENDED")
                        // This posts regardless of warnedNearEnd, so subscribers can receive
                        // VideoCompletedEvent twice: once near the end and once here.
                        EventBus.post(VideoCompletedEvent())
                        finish()
                    }
                    else -> {
                    }
                }
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                Log.d(logTag, "onLoadingChanged: ")

                // Loading changes trigger an immediate check, which also reschedules the 5000 ms
                // poll through the else branch.
                checkPlaybackProgress()
            }

            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                Log.d(logTag, "onPositionDiscontinuity: ")

                // A seek can jump straight past the threshold, so progress is checked right away
                // instead of waiting for the next poll.
                checkPlaybackProgress()

            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                Log.d(logTag, "onRepeatModeChanged: ")
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                Log.d(logTag, "onTimelineChanged: ")
            }
        })
    }

    /**
     * Locks on the activity instance itself, and the handler runs every call on the main thread.
     */
    private fun checkPlaybackProgress() = synchronized(this) {
        // The threshold sits 30000 below the value of duration. For example, 120000 gives 90000, so the
        // event fires once currentPosition reaches 90000. With no player both reads fall back to 0, giving
        // -30000.
        val remainingDuration = (findViewById<PlayerView>(R.id.playerView).player?.duration ?: 0L) - 30000
        Log.e(
            "addProgressListener", "Remaining Duration " + remainingDuration +
                    "  progress " + findViewById<PlayerView>(R.id.playerView).player?.currentPosition
        )

        // The remainingDuration > 0 guard skips videos of 30000 or shorter. For example, duration
        // 20000 gives -10000, so only the else branch runs and polling simply continues.
        if (remainingDuration > 0 && (findViewById<PlayerView>(R.id.playerView).player?.currentPosition
                ?: 0L) >= remainingDuration && !warnedNearEnd
        ) {
            // This branch does not reschedule, so polling stops here. It restarts only when a
            // listener callback calls this method again and falls into the else branch.
            warnedNearEnd = true
            Log.e(
                "addProgressListener", "addProgressListener less than 30 seconds " + remainingDuration +
                        "  progress " + findViewById<PlayerView>(R.id.playerView).player?.currentPosition
            )

            // Remove any pending scheduled callbacks so that we don't double post
            handler.removeCallbacks(progressRunnable)

            // Post complete event immediately
            EventBus.post(VideoCompletedEvent())
        } else {
            // Remove any pending scheduled callbacks so that we don't double post
            handler.removeCallbacks(progressRunnable)

            // Schedule the progress every 5 seconds in a handler delay
            handler.postDelayed(progressRunnable, 5000)
        }
    }

    /**
     * Property initializers run during construction, before onCreate, so this runnable already
     * exists when the listener and handler refer to it.
     */
    private val progressRunnable: Runnable = Runnable {
        checkPlaybackProgress()
    }


    /**
     * Wrapping the HTTP factory lets the same factory also open non-network URIs such as local
     * files or assets.
     */
    private fun buildDataSourceFactory(): com.google.android.exoplayer2.upstream.DataSource.Factory {
        return DefaultDataSourceFactory(this, buildHttpDataSourceFactory())
    }

    private fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory(Util.getUserAgent(this, "ExoPlayerDemo"))
    }

    /**
     * Releasing the player and dropping the pending poll keeps the runnable from querying a
     * released player after the activity is gone.
     */
    override fun onDestroy() {
        if (::player.isInitialized) player.release()
        handler.removeCallbacks(progressRunnable)
        super.onDestroy()
    }

    /**
     * Resumes playback each time the activity returns to the foreground, but the poll restarts
     * only on the next player event.
     */
    override fun onResume() {
        super.onResume()
        if (::player.isInitialized) {
            player.playWhenReady = true
        }
    }

    override fun onPause() {
        if (::player.isInitialized) {
            player.playWhenReady = false
        }

        // Stops the poll while the activity is in the background.
        handler.removeCallbacks(progressRunnable)

        super.onPause()
    }
}
