/*
 * Cancels a WorkManager job from a notification action: createCancelIntent puts the job's UUID, as
 * a string extra, into an intent aimed at this receiver, and onReceive parses it back and cancels
 * that job.
 */
package ai.liquid.leap.downloader.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import java.util.UUID

/**
 * BroadcastReceiver for cancelling WorkManager work from notifications
 */
class WorkerCancelReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // An intent without the id is ignored, while an id string that is not a valid UUID makes
        // UUID.fromString throw.
        val workIdString = intent.getStringExtra(EXTRA_WORK_ID) ?: return
        val workId = UUID.fromString(workIdString)

        WorkManager.getInstance(context).cancelWorkById(workId)
    }

    companion object {
        private const val ACTION_CANCEL_WORK = "ai.liquid.leap.downloader.service.ACTION_CANCEL_WORK"
        private const val EXTRA_WORK_ID = "work_id"

        fun createCancelIntent(
            context: Context,
            workId: UUID,
        ): Intent =
            Intent(context, WorkerCancelReceiver::class.java).apply {
                action = ACTION_CANCEL_WORK
                putExtra(EXTRA_WORK_ID, workId.toString())
            }
    }
}
