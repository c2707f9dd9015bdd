// Stand-in for the Cast framework's RemoteMediaClient (com.google.android.gms:play-services-cast-framework),
// which is not served: the stand-in device's player (see ../CastContext.kt). It plays the first
// item loaded in real time from position 0, taking the duration from the stream: for an HLS
// playlist it fetches the playlist (and its first variant) and adds up the segments' #EXTINF.
package com.google.android.gms.cast.framework.media

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class RemoteMediaClient internal constructor() {

    fun interface ProgressListener {
        fun onProgressUpdated(progressMs: Long, durationMs: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val progressListeners = CopyOnWriteArrayList<Pair<ProgressListener, Runnable>>()

    /** The media last loaded, null before a load and after the session ends. */
    var mediaInfo: MediaInfo? = null
        private set

    /** In ms; MediaInfo.UNKNOWN_DURATION until the stream has been read. */
    var streamDuration = MediaInfo.UNKNOWN_DURATION
        private set

    var isPlaying = false
        private set

    private var positionAtStart = 0L
    private var startedAt = 0L

    val approximateStreamPosition: Long
        get() {
            if (!isPlaying) return positionAtStart
            val position = positionAtStart + SystemClock.elapsedRealtime() - startedAt
            return if (streamDuration > 0) minOf(position, streamDuration) else position
        }

    /** Loads items[startIndex]; playback starts once its duration is known, if it autoplays. */
    fun queueLoad(items: Array<MediaQueueItem>, startIndex: Int, repeatMode: Int, customData: JSONObject?) {
        // Only items[startIndex] is used, and repeatMode and customData are ignored. The Cast
        // framework's queueLoad sends the whole queue with its repeat mode and custom data to the
        // receiver and returns a PendingResult; this one returns nothing.
        val item = items[startIndex]
        val media = item.media
        mediaInfo = media
        streamDuration = MediaInfo.UNKNOWN_DURATION
        isPlaying = false
        positionAtStart = 0L
        Thread {
            val duration = try {
                readDuration(media.contentId)
            } catch (e: Exception) {
                Log.e("RemoteMediaClient", "Could not read " + media.contentId, e)
                MediaInfo.UNKNOWN_DURATION
            }
            handler.post {
                if (mediaInfo === media) {
                    streamDuration = duration
                    if (item.autoplay) play()
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * play, pause and seek only move a local clock here and return nothing. The framework's
     * versions send a request to the receiver and return a PendingResult.
     */
    fun play() {
        if (isPlaying || mediaInfo == null) return
        startedAt = SystemClock.elapsedRealtime()
        isPlaying = true
    }

    fun pause() {
        positionAtStart = approximateStreamPosition
        isPlaying = false
    }

    fun seek(position: Long) {
        positionAtStart = position
        startedAt = SystemClock.elapsedRealtime()
    }

    /** Tells listener the position and duration every periodInMs (each second when 0 or less). */
    fun addProgressListener(listener: ProgressListener, periodInMs: Long): Boolean {
        val period = if (periodInMs > 0) periodInMs else 1000L
        val tick = object : Runnable {
            override fun run() {
                if (mediaInfo != null) listener.onProgressUpdated(approximateStreamPosition, streamDuration)
                handler.postDelayed(this, period)
            }
        }
        progressListeners.add(listener to tick)
        handler.postDelayed(tick, period)
        return true
    }

    fun removeProgressListener(listener: ProgressListener) {
        for (entry in progressListeners) {
            if (entry.first === listener) {
                handler.removeCallbacks(entry.second)
                progressListeners.remove(entry)
            }
        }
    }

    internal fun stop() {
        for (entry in progressListeners) handler.removeCallbacks(entry.second)
        progressListeners.clear()
        mediaInfo = null
        isPlaying = false
        positionAtStart = 0L
    }

    private fun readDuration(url: String): Long {
        val text = client.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.string() }
        if (!text.startsWith("#EXTM3U")) return MediaInfo.UNKNOWN_DURATION
        val lines = text.lines().map { it.trim() }
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variant >= 0) {
            val uri = lines.drop(variant + 1).first { it.isNotEmpty() && !it.startsWith("#") }
            return readDuration(java.net.URI(url).resolve(uri).toString())
        }
        val seconds = lines.filter { it.startsWith("#EXTINF:") }
            .sumOf { it.removePrefix("#EXTINF:").substringBefore(",").toDouble() }
        return (seconds * 1000).toLong()
    }

    companion object {
        private val client = OkHttpClient()
    }
}
