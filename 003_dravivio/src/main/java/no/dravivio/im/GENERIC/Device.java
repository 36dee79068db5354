/*
 * Serves device attributes as a dynamic MBean: names that NE.supportAttribute accepts are read
 * from the related NE MBean, and all other names come from the superclass. The NE is looked up
 * through the relation service on every read, and getAttributes sends each name through that same
 * path.
 */
package no.dravivio.im.GENERIC;

import no.dravivio.im.NE;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

public class Device extends DefaultDynamicMBean {

    public Device(MBeanInfo mbi) {
        super(mbi);
    }

    /**
     * Takes the first MOID found through EQ_NE_RELATION for this moid. A null result or a missing
     * relation gives null.
     */
    private MOID findNe() {
        RelationService relService = context.getRelationService();
        try {
            RelationResult[] result = relService.
                    getReferencedMBeans("EQ_NE_RELATION", "parent", moid, "child", null);
            if (null == result) {
                return null;
            }
            return result[0].getMOID();
        } catch (RelationNotFoundException e) {
            return null;
        }
    }

    public Object getAttribute(String name) throws AttributeOperationException {
        if (NE.supportAttribute(name)) {
            MOID neMoid = findNe();
            if (neMoid != null) {
                try {
                    return context.getManagementServer().getAttribute(neMoid, name);
                } catch (MBeanException e) {
                    throw new AttributeOperationException(moid, name, e.getMessage());
                }
            } else {
                // An NE-backed name with no related NE yields null instead of falling back to the
                // superclass.
                return null;
            }
        }
        return super.getAttribute(name);
    }


    public AttributeList getAttributes(String[] names) {
        AttributeList result = new AttributeList();
        for (int i = 0; i < names.length; i++) {
            Object value = getAttribute(names[i]);
            // Values keep the order of the names, and a null value is still added as an Attribute.
            result.add(new Attribute(names[i], value));
        }
        return result;
    }


}
