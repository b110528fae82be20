package co.mellevel.lib.net;

/**
 * State of the current server-list run (see {@link ServerUpdater}).
 */
public class ServerListTask {

    public static boolean isRunning() {
        return ServerUpdater.isRunning();
    }

    /**
     * The last step of the current run, or null before its first step.
     */
    public static STEP getCurrentStep() {
        return ServerUpdater.getCurrentStep();
    }

    /**
     * Cancels the current run: it saves nothing more and sends only its STEP_FINISH.
     */
    public static void setCanceled(boolean canceled) {
        ServerUpdater.setCanceled(canceled);
    }
}
