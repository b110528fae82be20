package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import co.mellevel.lib.stat.executor.TaskExecutor;

/**
 * Loads images for ads off the main thread.
 */
public class ImageLoader {
    /**
     * 15 s, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Decodes the image at url (file://, http:// or https://) on a worker thread and gives the
     * bitmap to the listener on the main thread, or calls onFailed when it cannot be read.
     */
    public static void loadImage(Context context, final String url, final ImageLoadListener listener) {
        // Bound to the main looper, so callers on any thread get results on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            listener.onLoaded(bitmap);
                        } else {
                            listener.onFailed();
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url) {
        // A null url ends in onFailed like any unreadable image.
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        try {
            if ("file".equals(scheme)) {
                // decodeFile gives null for a missing or non-image file, which becomes onFailed.
                return BitmapFactory.decodeFile(uri.getPath());
            }
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try {
                    // Any status other than 200, including a redirect the connection did not
                    // follow, counts as a failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    // Runs on every path, including failures and non-200 answers.
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            // Any error, a timeout included, becomes a null bitmap and so onFailed.
            return null;
        }
        // Other schemes, and urls with no scheme, are not read and fail.
        return null;
    }
}
