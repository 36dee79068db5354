package no.dravivio.mgt;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.user.DefaultUserContext;
import no.dravivio.common.user.UserContext;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.relation.RelationService;

/**
 * What an MBean works with: the managed resource it belongs to, the management server, the
 * relation service and the notification handler. The container gives each MBean its context
 * when the MBean is initialised. A server or relation service not given is looked up, when first
 * asked for, as the service "ManagementServer" or "RelationService" (waiting until it is ready).
 */
public class MBeanContext {

    private final ManagedResource resource;
    private ManagementServer managementServer;
    private RelationService relationService;
    private final NotificationHandler notificationHandler;

    public MBeanContext(ManagedResource resource, ManagementServer managementServer,
            RelationService relationService, NotificationHandler notificationHandler) {
        this.resource = resource;
        this.managementServer = managementServer;
        this.relationService = relationService;
        this.notificationHandler = notificationHandler;
    }

    public ManagedResource getResource() {
        return resource;
    }

    public synchronized ManagementServer getManagementServer() {
        if (managementServer == null) {
            managementServer = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
        }
        return managementServer;
    }

    public synchronized RelationService getRelationService() {
        if (relationService == null) {
            relationService = (RelationService) ServiceLocator.getInstance().lookup("RelationService", true);
        }
        return relationService;
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    /**
     * The context of the user the current call runs for.
     */
    public UserContext getUserContext() {
        return DefaultUserContext.getUserContext();
    }
}
