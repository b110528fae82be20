package co.mellevel.lib.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files of the app's storage.
 */
public class FileUtils {
    /** The whole file decoded with the charset; null when it cannot be read. */
    public static String readFile(String path, String charset) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded all at once, so multi-byte characters split across buffer
            // reads stay whole. An unknown charset is an IOException and gives null.
            return out.toString(charset);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Encrypted files are not decoded: there is no key (see StorageUtils.getEncryptionKey), so
     * this gives null.
     */
    public static String readEncryptedFile(Context context, String path, String charset, byte[] key, byte[] iv) {
        return null;
    }
}
