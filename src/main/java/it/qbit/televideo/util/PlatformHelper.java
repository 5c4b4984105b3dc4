package it.qbit.televideo.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.webkit.WebView;

/** Calls that need API 8 (Froyo) or later; its callers check the version. */
public class PlatformHelper {

    /** The page script keeps its state in DOM storage. */
    public static void configureWebView(Context context, WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
    }

    /** Has the media scanner index a saved file, so that galleries show it. */
    public static void scanFile(Context context, String path) {
        // With null MIME types the scanner infers the type from the file extension. With no
        // callback, completion is not awaited.
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }
}
