package no.dravivio.common.update;

/**
 * Listener of the changes of an {@link UpdatableFile}.
 */
public interface UpdateListener {

    /**
     * @param evt the change
     */
    public void updated(UpdateEvent evt);
}
