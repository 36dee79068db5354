/*
 * Presents an Ethernet service and its EVC as one managed object. Reads always fetch the fixed
 * service attributes from this bean and the fixed EVC attributes from the EVC entry whose object
 * id is "evc:" plus this service's index. They then answer the requested names from the combined
 * list. Writes split the incoming list: service attributes go to this bean and everything else
 * goes to the EVC entry. A written EvcName also sends an AVC through SendAVCHelper.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.im.AXXEDGE.SendAVCHelper;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;

/**
 * EthernetService
 * 
 */
public class EthernetService extends DefaultDynamicMBean
{
    private static final String EVC_CLASS = "no.dravivio.im.AXXEDGE.es.EVC";

    private static final String SERVICE_ATTS[] = { 
            "Id", 
            "ServiceType",
            "ServiceDescription"
    };

    private static final String EVC_ATTS[] = { 
            "Type", 
            "EvcName",
            "CeVlanIdPreservation",
            "CeVlanCosPreservation", 
            "Description", 
            "RemoteUniList", 
            "UniList"
    };

    /**
     * Constructor
     * @param info primary interface
     */
    public EthernetService(MBeanInfo info)
    {
        super(info);
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes)
    {
        AttributeList serviceAtts = super.getAttributes(SERVICE_ATTS);
        AttributeList evcAtts = fetchEVCAttributes(EVC_ATTS);
        
        AttributeList joined = new AttributeList();
        joined.addAll(serviceAtts);
        joined.addAll(evcAtts);
        
        AttributeList rc = new AttributeList();
        // The result follows the requested order. A name found in neither list comes back with a
        // null value, as do EVC names when the EVC read failed.
        for (int i = 0; i < attributes.length; i++)
        {
            Attribute att = joined.getAttribute(attributes[i]);
            if (att == null)
            {
                rc.add(attributes[i], null);
            }
            else
            {
                rc.add(att);
            }
        }
        return rc;
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#setAttributes(no.dravivio.mgt.AttributeList)
     */
    public AttributeList setAttributes(AttributeList attributes) throws MBeanException,
            OperationException
    {
        AttributeList serviceAtts = new AttributeList();
        for (int i = 0; i < SERVICE_ATTS.length; i++)
        {
            // removeAttribute takes the service names out of the caller's list, so what is left,
            // including EvcName, is exactly what goes to the EVC entry.
            Attribute att = attributes.removeAttribute(SERVICE_ATTS[i]);
            if (att != null)
            {
                serviceAtts.add(att);
            }
        }
        
        String idx = MOIDUtil.getIndexPart(this.moid);
        // Example: a service whose index part is 7 writes to EVC object id evc:7 on the same
        // resource.
        MOID evcMoid = new MOID(EVC_CLASS, "evc:"+idx, this.moid.getResourceId());
        
        // The EVC entry is written before the service attributes, and only when something other
        // than service attributes was sent.
        if (attributes.size() > 0)
        {
            resourceSetAttributes(evcMoid, attributes);
        }
        
        AttributeList rc = super.setAttributes(serviceAtts);
        // EvcName is still in the list because it is not a service attribute. Type 3 is sent with
        // this service's class and object id, using the adapter of the SNMP resource.
        if (attributes.getAttribute("EvcName") != null) {
            SnmpAdapter adapter = ((SnmpResource) resource).getAdapter();
            Integer avcType = new Integer(3);
            SendAVCHelper.getInstance().sendAVC(moid.getClassname(),
                                                moid.getObjectId().getId(), avcType,
                                                "EvcName", adapter);
        }
        return rc;
    }

    /**
     * Reads the given attributes from the EVC entry belonging to this service,
     * creating the entry in the container first if needed.
     * @param evc_atts2 names of the EVC attributes to read
     * @return the read attributes, or an empty list on failure
     */
    private AttributeList fetchEVCAttributes(String[] evc_atts2)
    {
        AttributeList rc = new AttributeList();
        try {
            String idx = MOIDUtil.getIndexPart(this.moid);
            MOID evcMoid = new MOID(EVC_CLASS, "evc:"+idx, this.moid.getResourceId());
            
            try {
                // Reading creates the EVC entry in the container database when it is missing; an
                // existing one is left as is.
                context.getResource().getContainerDB().create(evcMoid);
            }
            catch (InstanceAlreadyExistsException iaee)
            {
                // already present, nothing to do
            }
            rc = context.getManagementServer().getAttributes(evcMoid, evc_atts2);
        }
        catch (Exception ex)
        {
            // Any failure prints the stack trace and returns the empty list.
            ex.printStackTrace();
        }
        return rc;
    }
}
