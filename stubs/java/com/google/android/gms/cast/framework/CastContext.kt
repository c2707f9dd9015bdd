// Stand-in for the Cast framework (com.google.android.gms:play-services-cast-framework), which is
// not served: one cast device that a run can connect to, and that reports the media it was given and
// its progress (media/RemoteMediaClient.kt).
//
// No device is seen at first (CastState.NO_DEVICES_AVAILABLE), as on a phone with no TV nearby.
// To connect, as choosing the device in the cast dialog would:
//     CastContext.getSharedInstance(context).sessionManager.startSession()
// (a click on a MediaRouteButton set up by CastButtonFactory does the same). Then
// sessionManager.currentCastSession!!.remoteMediaClient!! tells mediaInfo, approximateStreamPosition
// and streamDuration; seek(position) moves the playback; sessionManager.endCurrentSession(true)
// disconnects.
package com.google.android.gms.cast.framework

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.concurrent.CopyOnWriteArrayList

object CastState {
    const val NO_DEVICES_AVAILABLE = 1
    const val NOT_CONNECTED = 2
    const val CONNECTING = 3
    const val CONNECTED = 4
}

fun interface CastStateListener {
    fun onCastStateChanged(newState: Int)
}

class CastContext private constructor() {

    val sessionManager = SessionManager(this)

    var castState = CastState.NO_DEVICES_AVAILABLE
        private set

    private val castStateListeners = CopyOnWriteArrayList<CastStateListener>()

    fun addCastStateListener(listener: CastStateListener) {
        castStateListeners.add(listener)
    }

    fun removeCastStateListener(listener: CastStateListener) {
        castStateListeners.remove(listener)
    }

    internal fun changeState(state: Int) {
        castState = state
        for (listener in castStateListeners) listener.onCastStateChanged(state)
    }

    companion object {
        private var instance: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = synchronized(this) {
            instance ?: CastContext().also { instance = it }
        }
    }
}

abstract class Session {
    abstract val isConnected: Boolean
}

/** A connection to the stand-in device; its RemoteMediaClient plays what the app loads. */
class CastSession internal constructor(val sessionId: String) : Session() {

    override var isConnected = true
        private set

    private val client = RemoteMediaClient()

    /** Null once disconnected. */
    val remoteMediaClient: RemoteMediaClient?
        get() = if (isConnected) client else null

    internal fun disconnect() {
        isConnected = false
        client.stop()
    }
}

interface SessionManagerListener<T : Session> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor(private val castContext: CastContext) {

    private val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()
    private var sessionCount = 0

    var currentCastSession: CastSession? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        if (sessionClass.isAssignableFrom(CastSession::class.java)) listeners.add(listener as SessionManagerListener<CastSession>)
    }

    fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        listeners.removeAll { it === listener }
    }

    /** The stand-in's way in: connects to its device, telling the listeners as a real start does. */
    fun startSession() {
        if (currentCastSession != null) return
        castContext.changeState(CastState.CONNECTING)
        val session = CastSession("stand-in-session-" + ++sessionCount)
        for (listener in listeners) listener.onSessionStarting(session)
        currentCastSession = session
        castContext.changeState(CastState.CONNECTED)
        for (listener in listeners) listener.onSessionStarted(session, session.sessionId)
    }

    /**
     * stopCasting is ignored and the media always stops, whereas the real call with false leaves
     * the receiver app playing.
     */
    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        for (listener in listeners) listener.onSessionEnding(session)
        session.disconnect()
        currentCastSession = null
        castContext.changeState(CastState.NOT_CONNECTED)
        for (listener in listeners) listener.onSessionEnded(session, 0)
    }
}

object CastButtonFactory {

    /** A click on the button connects to the stand-in device, or disconnects while connected. */
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, mediaRouteButton: MediaRouteButton?) {
        val sessionManager = CastContext.getSharedInstance(context).sessionManager
        // The click connects or disconnects at once; the real button opens the route chooser or
        // the controller dialog instead.
        mediaRouteButton?.setOnClickListener {
            if (sessionManager.currentCastSession == null) sessionManager.startSession()
            else sessionManager.endCurrentSession(true)
        }
    }
}

/** A hint laid over the screen that points at the cast button; a tap removes it. */
interface IntroductoryOverlay {

    fun show()

    fun remove()

    /**
     * view is ignored: the overlay covers the whole content area instead of spotlighting the
     * button as the real one does.
     */
    class Builder(private val activity: Activity?, view: View?) {
        private var titleText = ""
        private var singleTime = false

        fun setTitleText(titleText: String): Builder {
            this.titleText = titleText
            return this
        }

        /** Shown once per install. */
        fun setSingleTime(): Builder {
            singleTime = true
            return this
        }

        fun build(): IntroductoryOverlay = OverlayView(activity, titleText, singleTime)
    }

    private class OverlayView(private val activity: Activity?, private val titleText: String, private val singleTime: Boolean) :
        IntroductoryOverlay {

        private var shown: TextView? = null

        override fun show() {
            val activity = activity ?: return
            val prefs = activity.getSharedPreferences("googlecast-introOverlay", Context.MODE_PRIVATE)
            if (singleTime && prefs.getBoolean(titleText, false)) return
            prefs.edit().putBoolean(titleText, true).apply()
            val overlay = TextView(activity)
            overlay.text = titleText
            overlay.setBackgroundColor(0xCC000000.toInt())
            overlay.setTextColor(0xFFFFFFFF.toInt())
            overlay.setOnClickListener { remove() }
            activity.findViewById<ViewGroup>(android.R.id.content)?.addView(
                overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            shown = overlay
        }

        override fun remove() {
            (shown?.parent as? ViewGroup)?.removeView(shown)
            shown = null
        }
    }
}
