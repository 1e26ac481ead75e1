/*
 * Serializes a model download request (name, URL, optional header map, local path) into an Android
 * Parcel and restores it. writeToParcel reserves an int, writes the fields, then backpatches the
 * record's byte length. readFromParcel uses that length to stop early on shorter records and then
 * jumps to the record's end, so fields must be read in the order they are written.
 */
package ai.liquid.leap.downloader;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

/** Request for downloading a LEAP model file. */
public class ModelDownloadRequest implements Parcelable {
  public String modelName;

  public String url;
  public Map<String, String> headers;
  public String localFilePath;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    final var startPos = parcel.dataPosition();
    // Placeholder for the record length, overwritten once the size is known.
    parcel.writeInt(0);

    parcel.writeString(modelName);
    parcel.writeString(url);
    if (headers == null) {
      // A count of -1 lets the reader tell a null map apart from an empty one.
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(headers.size());
      headers.forEach(
          (k, v) -> {
            parcel.writeString(k);
            parcel.writeString(v);
          });
    }
    parcel.writeString(localFilePath);

    final var endPos = parcel.dataPosition();
    parcel.setDataPosition(startPos);
    // The length includes the 4-byte prefix itself: a record starting at 100 and ending at 160
    // stores 60.
    parcel.writeInt(endPos - startPos);
    parcel.setDataPosition(endPos);
  }

  public final void readFromParcel(Parcel parcel) {
    final var startPos = parcel.dataPosition();
    final var parcelableSize = parcel.readInt();
    try {
      // A size below 4 cannot even cover the length prefix.
      if (parcelableSize < 4) {
        throw new BadParcelableException("Parcelable too small");
      }
      // Each check lets a record holding fewer fields leave the remaining fields unset.
      if (parcel.dataPosition() - startPos >= parcelableSize) {
        return;
      }
      modelName = parcel.readString();
      if (parcel.dataPosition() - startPos >= parcelableSize) {
        return;
      }
      url = parcel.readString();
      if (parcel.dataPosition() - startPos >= parcelableSize) {
        return;
      }
      var headersCount = parcel.readInt();
      headers = headersCount < 0 ? null : new HashMap<>();
      // A negative count gives an empty range, so headers stays null.
      IntStream.range(0, headersCount)
          .forEach(
              i -> {
                final var k = parcel.readString();
                final var v = parcel.readString();
                headers.put(k, v);
              });
      if (parcel.dataPosition() - startPos >= parcelableSize) {
        return;
      }
      localFilePath = parcel.readString();
    } finally {
      // Runs even when a read throws, and rejects a size whose end position would overflow an int.
      if (startPos > Integer.MAX_VALUE - parcelableSize) {
        throw new BadParcelableException("Overflow in the size of parcelable");
      }
      // Jumping to the stored end also skips any trailing fields this reader does not read.
      parcel.setDataPosition(startPos + parcelableSize);
    }
  }

  public static final Creator<ModelDownloadRequest> CREATOR =
      new Creator<>() {
        @Override
        public ModelDownloadRequest createFromParcel(Parcel source) {

          var instance = new ModelDownloadRequest();
          instance.readFromParcel(source);
          return instance;
        }

        @Override
        public ModelDownloadRequest[] newArray(int size) {
          return new ModelDownloadRequest[size];
        }
      };
}
