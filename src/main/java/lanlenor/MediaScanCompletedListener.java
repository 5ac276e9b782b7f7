/*
 * Serves as the completion listener for media scans of data: downloads and ignores the result.
 */
package lanlenor;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

    @Override
    public void onScanCompleted(String path, Uri uri) {
    }

}
