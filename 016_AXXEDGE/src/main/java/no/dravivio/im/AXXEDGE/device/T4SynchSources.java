/*
 * Backs one row of the T4 synchronization source table with the same two duties as the T0 row
 * class. A port description is looked up through a sibling object id built from the row's slot and
 * port. A write touching Slot or Port is checked against every other row of the T4SynchSources
 * table under the resource's Synchronization MBean before it is passed on.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.im.IMLookup;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

import org.apache.log4j.Category;

/**
 * Row MBean of the Synchronization T4SynchSources table. It rejects a slot/port pair that any other
 * row of that table already holds.
 */
public class T4SynchSources extends DefaultDynamicMBean{

    private static Category cat = Category.getInstance("im.AXXEDGE.device.T4SynchSources");
    String ATT_PORTDESCRIPTION = "PortDescriptionHelper";
    private static String ATT_SLOT="Slot";
    private static String ATT_PORT="Port";

    public T4SynchSources(MBeanInfo info)
    {
		super(info);	
    }
   
    public String getPortDescription()
    {
	String portDescription = null;
	
	try {	
	    int tmpSlot=((Integer)defaultGetObject(ATT_SLOT)).intValue();
	    int tmpPort=((Integer)defaultGetObject(ATT_PORT)).intValue();
	 	
	    // Either value being 0 means no port is chosen yet, and an empty string is returned at
	    // once.
	    if(tmpSlot==0 || tmpPort==0){
		return "";
	    }
		
	    String newOid=moid.getObjectId().getId();
	    // Replaces the last colon-separated segment with slot.port. For example, an id a:4 with
	    // slot 3 and port 1 becomes a:3.1, and an id without a colon becomes id:3.1.
	    int colIndex = newOid.lastIndexOf(":");
	    if (colIndex != -1){
		newOid=newOid.substring(0, colIndex);
	    }
	    newOid=newOid+":"+tmpSlot+"."+tmpPort;
	    MOID slotPortMoid=new MOID(moid.getClassname(), newOid, moid.getResourceId());
	    Object val=resource.getAttribute(slotPortMoid, ATT_PORTDESCRIPTION);
	    portDescription=(String)val;
	} 
	catch(AttributeNotFoundException anfe)
	    {
		// Only logged, so the caller gets an empty description instead of an exception.
		cat.warn(null, anfe);
	    }

	if (portDescription==null){
	    portDescription="";
	}
	return portDescription;
    }
   
    @Override
    public AttributeList setAttributes(AttributeList atts)
	throws OperationException, MBeanException{
	if(atts.getAttribute(ATT_SLOT)!=null
            ||atts.getAttribute(ATT_PORT)!=null){
	    ManagementServer ms=IMLookup.getMS();
	    // Begins from the stored pair, so a request carrying just one of Slot or Port is checked
	    // together with the other, unchanged value.
	    int slot=((Integer)ms.getAttribute(moid, ATT_SLOT)).intValue();
	    int port=((Integer)ms.getAttribute(moid, ATT_PORT)).intValue();
			    
	    Attribute att=atts.getAttribute(ATT_SLOT);
	    if(att!=null){
            slot=(int)att.getLongValue();
	    }
	    att=atts.getAttribute(ATT_PORT);
	    if(att!=null){
            port=(int)att.getLongValue();
	    }
	    // The exception stops the call before super.setAttributes, so nothing from atts is
	    // applied.
	    if(!checkSlotPort(slot,port)){
		    throw new OperationException("Slot/port combination "
					     +slot+"/"
					     +port+" already in use");
	    }
	}
	return super.setAttributes(atts);
    }

    /**
     * Returns false if another row has this slot and port.
     */
    private boolean checkSlotPort(int slot, int port){
	// Only a matching row turns this false; no Synchronization MBean, no rows, or an early
	// exception leave it true.
	boolean rc=true;
	try{
	    ManagementServer mserver = IMLookup.getMS();
	    MOID synchronizationMoid=IMLookup.
		queryOne(new MOID("no.dravivio.im." +
				   "AXXEDGE.device.Synchronization",null,
				   moid.getResourceId()));
	    
	    // Get the table and the table moid, and the rows of the table. 
	    if(synchronizationMoid!=null){
		TableRef synchTableRef = (TableRef) 
		    mserver.getAttribute(synchronizationMoid,
					 "T4SynchSources");
		MOID synchTableMoid = synchTableRef.getMoid();
		MOID rowMoids[]= (MOID[]) 
		    mserver.getAttribute(synchTableMoid,"Rows");

		
		for(int i = 0; i< rowMoids.length;
		    i++){// For each row in table.
		    // The row's own entry is skipped by comparing object ids, so re-setting the same pair
		    // on this row is accepted.
		    if(rowMoids[i].getObjectId().getId().equals(moid.getObjectId().getId())){
			continue; // Skip this row's own entry.
		    }
		    
		    int rowSlot=((Integer)
				 mserver.getAttribute(rowMoids[i],ATT_SLOT)).intValue();
		    // The port is fetched only when the slot already matches.
		    if(rowSlot==slot){ // Check if row slot equals slot
			int rowPort=((Integer)
				     mserver.getAttribute(rowMoids[i],ATT_PORT)).intValue();
			if(rowPort==port){
			    rc=false;
			}
		    }
		}
	    }
	    
	}catch(OperationException oe){
	    cat.error(oe,oe);
	}catch (MBeanException mbe){
	    cat.error(mbe,mbe);
	}
	return rc;
    }
}
