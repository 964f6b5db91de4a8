package app.network.observer

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import app.Core

/**
 * The tunnel's foreground notification: made when the tunnel starts, it keeps [service] in the
 * foreground and opens [Core.configureClass] when chosen.
 */
class TunnelProcess(private val service: Service) {
    private val contentIntent = PendingIntent.getActivity(
        service, 0, Intent(service, Core.configureClass.java), PendingIntent.FLAG_IMMUTABLE
    )

    init {
        NotificationManagerCompat.from(service).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(service.applicationInfo.loadLabel(service.packageManager))
                .build()
        )
        val notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(noticeText)
            .setSmallIcon(noticeIcon)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
        service.startForeground(NOTIFICATION_ID, notification)
    }

    /** Takes the service out of the foreground; the notification goes with it. */
    fun stop() {
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /** Ends the notice for good, also dropping the intent the notification held. */
    fun release() {
        stop()
        contentIntent.cancel()
    }

    companion object {
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
        private var noticeText = ""
        private var noticeIcon = 0

        /** The text and small icon of the notification; set once when the app starts. */
        fun setActiveNotice(text: String, icon: Int) {
            noticeText = text
            noticeIcon = icon
        }
    }
}
