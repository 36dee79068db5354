package no.dravivio.mgt;

/**
 * A kind of notification an MBean or handler sends: its name (the notification class) and a
 * description.
 */
public class MBeanNotificationInfo extends MBeanFeatureInfo {

    private static final long serialVersionUID = 1L;

    public MBeanNotificationInfo(String name, String description) {
        super(name, description);
    }
}
