/*
 * Reads the current cast session once, in onCreate, and wires the buttons to its
 * RemoteMediaClient. With no session the client is null, so the title stays empty and play/pause
 * only swaps its icon. A session that starts later is not picked up.
 */
package com.welsalia.app.chromecast.expandedcontrols

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.welsalia.app.R

/**
 * Full-screen controls for the class being cast: its title, play/pause, and stop, which ends the
 * cast session and closes the screen.
 */
class ExpandedControlsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_expanded_controls)
        val sessionManager = CastContext.getSharedInstance(this).sessionManager
        val client = sessionManager.currentCastSession?.remoteMediaClient
        findViewById<TextView>(R.id.txtCastTitle).text =
            client?.mediaInfo?.metadata?.getString(MediaMetadata.KEY_TITLE) ?: ""
        val playPause = findViewById<ImageView>(R.id.imgCastPlayPause)
        playPause.setOnClickListener {
            // The icon shows what the next tap will do: the play icon after pausing, the pause
            // icon after playing.
            if (client?.isPlaying == true) {
                client.pause()
                playPause.setImageResource(R.drawable.ic_play_white)
            } else {
                client?.play()
                playPause.setImageResource(R.drawable.ic_pause)
            }
        }
        findViewById<ImageView>(R.id.imgCastStop).setOnClickListener {
            // Passing true asks the receiver to stop the media as well, not only to disconnect.
            sessionManager.endCurrentSession(true)
            finish()
        }
    }
}
