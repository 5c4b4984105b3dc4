/*
 * Static Android helpers that share no state, so each method can be called on its own.
 * downloadFile fetches a URL on the calling thread, buffers the whole body in memory and writes it
 * into the public Downloads directory. enqueueDownload instead hands the transfer to the system
 * DownloadManager, which saves into the app's own external Pictures directory. Other helpers
 * request a media scan, read a raw resource as text and toggle the window's keep-screen-on flag.
 */
package it.qbit.televideo.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class AndroidUtils {
    /**
     * Returns the written file, or null if the URL is malformed or any connection, read or write
     * step throws IOException.
     */
    public static File downloadFile(String url, String name) {
        try {
            URL u = new URL(url);

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // If the directory still cannot be created, the FileOutputStream below throws and the
            // method returns null.
            if (!downloadDir.exists()) downloadDir.mkdirs();

            File downloadedFile = new File(downloadDir, name);
            InputStream is = u.openConnection().getInputStream();

            BufferedInputStream inStream = new BufferedInputStream(is);
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            int read = 0;
            // Copies up to 50 bytes per read; a 120-byte body takes reads of 50, 50 and 20, then
            // -1 ends the loop.
            byte[] tmpBuff = new byte[50];
            try {
                while ((read = inStream.read(tmpBuff, 0, tmpBuff.length)) != -1)  {
                    buff.write(tmpBuff, 0, read);
                }
            } finally {
                inStream.close();
            }
            // The file is opened only after the whole body is read, so a failure while reading
            // creates no file.
            FileOutputStream fos = new FileOutputStream(downloadedFile);
            try {
                fos.write(buff.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            return downloadedFile;
        } catch (MalformedURLException e) {

        } catch (IOException e) {

        }
        return null;
    }

    public static void scanMediaFile(Context context, String path) {
        // Below API 8 the call does nothing; otherwise PlatformHelper.scanFile receives the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            PlatformHelper.scanFile(context, path);
        }
    }

    public static void enqueueDownload(Context context, String url, String filename) {
        // inline data URIs cannot be handled by the DownloadManager
        if (url.startsWith("data:")) {
            return;
        }
        // The system service transfers the file asynchronously, over Wi-Fi or mobile data, and
        // keeps a notification visible after it completes.
        DownloadManager.Request dmreq = new DownloadManager.Request(Uri.parse(url));
        dmreq.setDescription("Televideo");
        dmreq.setTitle(filename);
        dmreq.allowScanningByMediaScanner();
        dmreq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        dmreq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        dmreq.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_PICTURES, filename);
        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(dmreq);
    }

    /**
     * Each line gets a '\n' appended, so "a\r\nb" becomes "a\nb\n" and an empty resource gives "";
     * bytes decode with the platform default charset.
     */
    public static String readRawResource(Context context, int rawRes) {
        InputStream inputStream = context.getResources().openRawResource(rawRes);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String rawScript = null;
        try {
            StringBuilder sb = new StringBuilder();
            String line;

            while (( line = buffreader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            rawScript = sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped resource stream; an error on
                // close is ignored and the text already read is kept.
                buffreader.close();
            } catch (IOException e) {
            }
        }
        return rawScript;
    }

    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        Window window = activity.getWindow();
        // The flag keeps the display on only while this window is visible, and passing false
        // clears it.
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
