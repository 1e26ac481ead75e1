/*
 * Reads a manifest file from disk into a Manifest, stamped with the path it came from.
 */
package ai.liquid.leap.manifest

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString

internal fun readCachedManifest(manifestPath: Path): Manifest {
    return SystemFileSystem.source(manifestPath).buffered().use {
        val manifestContents = it.readString()
        // Unknown keys are ignored, since the shared Json sets ignoreUnknownKeys.
        LeapDownloader.json.decodeFromString<Manifest>(manifestContents)
            // Record where the manifest was read from.
            .copy(_downloadPath = manifestPath.toString())
    }
}
