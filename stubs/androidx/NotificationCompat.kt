// Stand-in for androidx.core's NotificationCompat (not served by the registries here): the builder
// setters and the style that the app calls, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

@Suppress("DEPRECATION")
object NotificationCompat {
    const val PRIORITY_MIN = Notification.PRIORITY_MIN
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val PRIORITY_MAX = Notification.PRIORITY_MAX

    class BigTextStyle {
        internal var text: CharSequence? = null
        fun bigText(text: CharSequence?) = apply { this.text = text }
    }

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        /**
         * This setStyle takes only BigTextStyle and passes on just its text, whereas androidx's
         * setStyle accepts any NotificationCompat style or null.
         */
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(Notification.BigTextStyle().bigText(style.text)) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setDeleteIntent(intent: PendingIntent?) = apply { builder.setDeleteIntent(intent) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { builder.addAction(icon, title, intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setNumber(number: Int) = apply { builder.setNumber(number) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setSilent(silent: Boolean) = apply { builder.setSilent(silent) }
        fun build(): Notification = builder.build()
    }
}
