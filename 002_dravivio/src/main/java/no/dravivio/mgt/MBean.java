package no.dravivio.mgt;

/**
 * What a container needs from an MBean instance it keeps: identity, context and the life-cycle
 * events.
 */
public interface MBean extends Mo {

    void setId(MOID moid);

    void setContext(MBeanContext context);

    /**
     * Called when the MBean has been created and put in its container.
     */
    void onCreate();

    /**
     * Called before the MBean is removed from its container.
     */
    void onDelete();
}
