package co.mellevel.lib.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * App-level helpers of the library.
 */
public class AppUtils {
    /** No key is held: hidden configuration stays undecoded (see CryptoUtils.decrypt). */
    public static byte[] getDecryptKey(Context context) {
        return null;
    }

    /** An asset's text as UTF-8; null when it cannot be read. */
    public static String readAssetFile(Context context, String path) {
        // The stream is closed on every path, read failures included.
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at the end of the stream; with a non-empty buffer it never gives 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
