package co.mellevel.lib.common;

/**
 * The app's version, as the manifest declares it.
 */
public class AppVersion {
    /** Version code. */
    public static int vc = 10003;
    /** Version name. */
    public static String vn = "1.0.3";
}
