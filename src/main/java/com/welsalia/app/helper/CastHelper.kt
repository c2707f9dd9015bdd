/*
 * The init block runs once, on first access to the object, and needs App.instance and the cast
 * framework ready at that moment. The listener it adds is never removed in this code.
 */
package com.welsalia.app.helper

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.welsalia.app.App
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.messages.UpdateChromeCastButton

/**
 * Tells whether the cast button shows, and posts UpdateChromeCastButton whenever the cast state
 * changes (the listener is added on first use).
 */
object CastHelper {

    init {
        CastContext.getSharedInstance(App.instance).addCastStateListener {
            EventBus.post(UpdateChromeCastButton())
        }
    }

    /**
     * The button shows while a cast device is available, connected or not.
     */
    fun isCastButtonEnabled(): Boolean {
        // For example, CONNECTING and CONNECTED both show the button.
        return CastContext.getSharedInstance(App.instance).castState != CastState.NO_DEVICES_AVAILABLE
    }
}
