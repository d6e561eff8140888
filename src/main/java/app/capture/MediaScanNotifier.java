package app.capture;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 *
 * Asks the media scanner to scan one file and disconnects once the scan is done
 *
 */
public class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection scanner;
    private final String filePath;

    public MediaScanNotifier(Context c, String filePath) {
        this.filePath = filePath;
        scanner = new MediaScannerConnection(c, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        scanner.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Each instance scans one file and then closes its connection.
        scanner.disconnect();
    }
}
