/*
 * Runs a foreground service driven by intent actions. ACTION_START_FOREGROUND_SERVICE posts an
 * ongoing download notification and promotes the service. ACTION_STOP_FOREGROUND_SERVICE removes
 * the notification and stops the service. On Android O and later, a notification needs a channel,
 * so the start branch creates one and builds a notification that opens ActMain with its parent
 * stack. Older versions build a big-text notification without a channel. Both branches use
 * notification id 1, so a later start replaces the earlier notification rather than adding a
 * second one.
 */
package com.welsalia.app.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welsalia.app.R
import com.welsalia.app.activities.ActMain

class MyService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     */
    override fun onCreate() {
        super.onCreate()
        Log.e("FOREGROUND_SERVICE", "My foreground service onCreate().")
    }

    /**
     * Starts the service in the foreground with a notification, or stops it,
     * depending on the action of the given intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Actions other than the two below, and the null intent of a restart, do nothing here and
        // only reach the superclass return.
        val action = intent?.action
        when (action) {
            "ACTION_START_FOREGROUND_SERVICE" -> {

                Log.d("FOREGROUND_SERVICE", "Start foreground service.")

                // Create notification default intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val intent = Intent(this, ActMain::class.java)
                    // TaskStackBuilder adds ActMain's declared parent activities, so back from the
                    // opened screen goes through them. FLAG_UPDATE_CURRENT refreshes the extras of
                    // an existing PendingIntent with request code 0.
                    val pendingIntent = TaskStackBuilder.create(this).run {
                        addNextIntentWithParentStack(intent)
                        getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                    val name = "My Background Service"
                    val id = "my_service"
                    val importance = NotificationManager.IMPORTANCE_DEFAULT

                    // Creating a channel whose id already exists keeps the existing channel,
                    // including any settings the user has changed, so repeating this on each start
                    // adds no channels.
                    val mChannel = NotificationChannel(id, name, importance)
                    mChannel.lightColor = Color.BLUE
                    mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

                    val mNotificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    mNotificationManager.createNotificationChannel(mChannel)

                    // The builder's channel id must match the channel created above, or the
                    // notification is not shown on O and later.
                    val builder = NotificationCompat.Builder(this, id)
                    val notification = builder.setOngoing(true)
                        .setSmallIcon(R.drawable.notificationicon)
                        .setContentTitle("Downloading is running")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setColor(Color.argb(0, 43, 201, 220))
                        .setContentIntent(pendingIntent)
                        .build()

                   val notificationManager = NotificationManagerCompat.from(this)

                    notificationManager.notify(1, builder.build())

                    // Promoting the service ties notification 1 to it, so the system keeps the
                    // notification while the service stays in the foreground.
                    startForeground(1, notification)
                } else {

                    val intent1 = Intent()
                    val pIntent = PendingIntent.getActivity(this, 0, intent1, 0)

                    // Versions before O have no channels, so the builder takes only the context.
                    val notiBuilder = NotificationCompat.Builder(this)
                    val style = NotificationCompat.BigTextStyle()

                    style.bigText("Downloading Running.")
                        .setBigContentTitle("")
                    notiBuilder.setStyle(style)
                    notiBuilder.setWhen(System.currentTimeMillis())
                    notiBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    notiBuilder.setLargeIcon(
                        BitmapFactory.decodeResource(
                            this.resources, R.drawable.notificationicon
                        )
                    )
                    notiBuilder.setPriority(Notification.PRIORITY_DEFAULT)
                    notiBuilder.setContentIntent(pIntent)

                    startForeground(1, notiBuilder.build())
                }

            }

            "ACTION_STOP_FOREGROUND_SERVICE" -> {
                Log.d("FOREGROUND_SERVICE", "Stop foreground service.")

                // Stop foreground service and remove the notification.
                stopForeground(true)

                // Stop the foreground service.
                stopSelf()
            }
        }

        // The superclass returns START_STICKY, which asks the system to recreate the service after
        // it is killed.
        return super.onStartCommand(intent, flags, startId)
    }

}
