package co.mellevel.lib.common;

/**
 * The app's version, as the manifest declares it.
 */
public class AppVersion {
    /** Version code. */
    public static int versionCode = 10003;
    /** Version name. */
    public static String versionName = "1.0.3";
}
