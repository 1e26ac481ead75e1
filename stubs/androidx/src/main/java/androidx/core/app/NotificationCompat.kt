/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: the builder
 * members that 003_downloader calls, over android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
  @Suppress("DEPRECATION")
  const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
  const val CATEGORY_PROGRESS = Notification.CATEGORY_PROGRESS

  class Builder(context: Context, channelId: String) {
    /**
     * This stub wraps Notification.Builder(context, channelId), which exists only from API 26,
     * whereas androidx's NotificationCompat.Builder also builds notifications on older releases.
     */
    private val builder = Notification.Builder(context, channelId)

    fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }

    fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }

    fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }

    fun setProgress(max: Int, progress: Int, indeterminate: Boolean): Builder =
      apply { builder.setProgress(max, progress, indeterminate) }

    fun setOngoing(ongoing: Boolean): Builder = apply { builder.setOngoing(ongoing) }

    @Suppress("DEPRECATION")
    fun setPriority(priority: Int): Builder = apply { builder.setPriority(priority) }

    fun setCategory(category: String?): Builder = apply { builder.setCategory(category) }

    @Suppress("DEPRECATION")
    fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?): Builder =
      apply { builder.addAction(icon, title, intent) }

    fun build(): Notification = builder.build()
  }
}
