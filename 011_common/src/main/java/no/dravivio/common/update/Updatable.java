package no.dravivio.common.update;

/**
 * Something the {@link UpdateMonitor} checks for changes now and then.
 */
public interface Updatable {

    /**
     * Checks whether this has changed since the last check.
     *
     * @return 0 when unchanged, otherwise a change type passed to {@link #fireUpdate(int)}
     */
    public int checkUpdated();

    /**
     * Tells the listeners of a change found by {@link #checkUpdated()}.
     *
     * @param type the change type
     */
    public void fireUpdate(int type);
}
