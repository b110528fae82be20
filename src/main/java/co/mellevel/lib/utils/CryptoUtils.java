package co.mellevel.lib.utils;

import android.content.Context;

/**
 * Decryption of hidden data. Nothing is decoded: without a key this gives null.
 */
public class CryptoUtils {
    /**
     * Always null, whatever the input.
     */
    public static byte[] decrypt(Context context, byte[] data, byte[] key, byte[] iv) {
        return null;
    }
}
