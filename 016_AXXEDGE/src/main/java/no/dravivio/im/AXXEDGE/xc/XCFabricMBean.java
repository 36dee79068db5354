/*
 * Management interface of the cross-connect fabric: creates a cross-connect of a numeric type from
 * attributes, deletes one, and sets or reads attributes of one by MOID, alongside entity-domain
 * management.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

public interface XCFabricMBean extends Mo, XcConstants, IEntityDomainManager {
    MOID createXC(int xcType, AttributeList attributes) throws MBeanException;

    AttributeList deleteXC(MOID moid) throws MBeanException;

    AttributeList setAttributes(MOID moid, AttributeList attributes) throws MBeanException;

    AttributeList getAttributes(MOID moid, String[] attributes);
}
