/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: the one member that
 * 003_downloader calls.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
  fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
