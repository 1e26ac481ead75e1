package ai.liquid.leap.downloader

import android.net.Uri

/**
 * Interface representing a downloadable model.
 *
 * Classes implementing this interface should provide implementations for retrieving the
 * URI of the model, the model name, quantization type, and the local filename
 * where the model should be stored.
 */
interface DownloadableModel {
  /**
   * Returns the [Uri] where the model can be downloaded.
   * @return The download URL.
   */
  val uri: Uri

  /**
   * Returns the name of the model.
   * @return The model's name.
   */
  val modelName: String

  /**
   * Returns the quantization type of the model (e.g., INT8, INT4).
   * @return A string describing the quantization type.
   */
  val quantizationType: String

  /**
   * Returns the filename under which the model should be saved locally.
   * @return The local filename for the downloaded model.
   */
  val localFilename: String
}
