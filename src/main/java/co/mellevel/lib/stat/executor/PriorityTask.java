package co.mellevel.lib.stat.executor;

/**
 * A task that tells {@link TaskExecutor} its rank: the ordinal of a {@link Priority}.
 */
public interface PriorityTask {
    /**
     * Any int works; a lower value starts sooner.
     */
    int getPriority();
}
