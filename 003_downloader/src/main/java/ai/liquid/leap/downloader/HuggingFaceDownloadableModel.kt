package ai.liquid.leap.downloader

import android.net.Uri
import androidx.core.net.toUri

/**
 * Represents a model file in a HuggingFace repo.
 *
 * @param ownerName Name of the repository owner (organization or username).
 * @param repoName Name of the repository.
 * @param filename The name of the file to download.
 * @param modelName Name of the model.
 * @param quantizationType Type of quantization used for the model.
 */
class HuggingFaceDownloadableModel(
  val ownerName: String,
  val repoName: String,
  val filename: String,
  override val modelName: String,
  override val quantizationType: String,
) : DownloadableModel {

  /**
   * Constructs the full URI for downloading the model from HuggingFace.
   *
   * @return The Uri for the model file.
   */
  override val uri: Uri
    get() {
      val uriString =
        "https://huggingface.co/$ownerName/$repoName/resolve/main/$filename?download=true"
      return uriString.toUri()
    }

  /**
   * The local filename for the downloaded model.
   *
   * The filename is generated from the owner name, repo name, and actual filename
   * of the remote HuggingFace asset.
   *
   * @return The local filename for the downloaded model.
   */
  override val localFilename: String
    get() {
      return "${ownerName}_${repoName}_${filename}"
    }
}
