/*
 * Combines management operations, the MBean repository and notification broadcasting into one
 * server interface, adding per-MOID feature queries and toggles, the equipment type of a resource
 * by RID, and an authorization check for an operation and its arguments.
 */
package no.dravivio.mgt;

import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.mgt.notification.NotificationBroadcaster;

public interface ManagementServer extends ManagementOperations,MBeanRepository,NotificationBroadcaster{
    FeatureList getFeatures(MOID moid,boolean onlyEnabled);
    Feature getFeature(MOID moid,String category);
    boolean isEnabled(MOID moid, String feature);
    void setFeatureEnabled(MOID moid,String feature,boolean act);
    public String getEquipmentType(RID rid);
    public boolean isAuthorized(MOID moid,ManagementOperations.OperationType type,String operationName,Object[] arguments);
}
