package ai.liquid.leap.downloader

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Calculates the total size of a folder by summing the sizes of all files within it.
 * Recursively traverses the folder and its subdirectories.
 *
 * @param resourceFolder The folder whose size is to be calculated.
 */
internal class LeapModelDownloaderQueryStatusTotalSizeClosure(
  private val resourceFolder: File,
) : suspend (CoroutineScope) -> Long {
  /**
   * @return The total size of the folder in bytes.
   */
  override suspend fun invoke(scope: CoroutineScope): Long {
    return resourceFolder.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
  }
}
