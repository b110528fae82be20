package co.mellevel.lib.stat.executor;

/**
 * Task priorities; a lower ordinal runs first.
 */
public enum Priority {
    /**
     * Ordinal 0, so it sorts before LOW in the queue.
     */
    IMMEDIATE,
    /** Tasks that give no priority. */
    LOW
}
