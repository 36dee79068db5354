/*
 * Base dynamic MBean for RMON counter beans that blanks out links to etherStats rows.
 * getAttributes reads the requested attributes in one call, or one by one if that fails, and then
 * passes the list through disableUnusedLinks. disableUnusedLinks replaces any RMON2Counters,
 * Current15Mins, Current24Hours, Interval15Mins or Past24Hours reference that points at an
 * etherStatsEntry MOID with an empty reference.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.ArrayList;
import java.util.Collection;

import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.TableRef;

public abstract class AbstractRMONCounters extends DefaultDynamicMBean {

	protected static final String ATTR_DATASOURCE = "DataSource";
	protected static final String ATTR_ISWAN = "IsWAN";
	protected static final String ATTR_ISLAN = "IsLAN";
	protected static final String ATTR_ISWANX = "IsWANX";
	protected static final String ATTR_ISLANX = "IsLANX";
	protected static final String ATTR_INDEX = "Index";
	protected static final String ATTR_MODE = "Mode";
	protected static final String ATTR_M_STATUS = "MStatus";
	private static final String ETHER_STATS_ENTRY = "etherStatsEntry";
	private static final String ID = "Id";
	
	private static final String RMON2COUNTERS[] = {"RMON2Counters" , "Current15Mins" , "Current24Hours" , "Interval15Mins" , "Past24Hours"};
	
	private static Collection<String> newCounters = new ArrayList<String>();
	
	static {
		for(int i = 0; i < RMON2COUNTERS.length; i++) {
			newCounters.add(RMON2COUNTERS[i]);
		}
	}
	
	public AbstractRMONCounters(MBeanInfo info) {
		super(info);
	}

    @Override
    public AttributeList getAttributes(String[] attributes) {
    	try {
    		AttributeList atts = super.getAttributes(attributes);
    		return disableUnusedLinks(atts);
    	} catch(Exception e) {
    		System.out.println("");
    		// The fallback list starts with Id, and each attribute that cannot be read gets an
    		// AttributesOperationException as its value, so one failure does not lose the rest.
    		AttributeList rc = new AttributeList();
	    	rc.add(ID, moid);
	    	for (int i=0;i<attributes.length;i++)
	    		if( !ID.equals( attributes[i]) )
	    			try {
	    				Object attr = super.getAttribute(attributes[i]);
	    				rc.add(attributes[i], attr);
	    			} catch(Exception attrExc) {
	    				AttributesOperationException ae = new AttributesOperationException(attrExc.getMessage());
	    				rc.add(attributes[i], ae);
	    			}
    			return disableUnusedLinks(rc);
    	}
    	
    }
    

    private AttributeList disableUnusedLinks(AttributeList atts) {
    	AttributeList newAtts = null;
    	// Changes go into a clone while the original is iterated, so the loop never modifies the
    	// list it is walking.
    	newAtts = (AttributeList)atts.clone();
    	
    		for(Attribute att: atts) {
    			// Only AttRef and TableRef values are checked, and a match means the MOID's string
    			// form contains "etherStatsEntry".
    			if (newCounters.contains(att.getName())) {
    				Object value = att.getValue();
    				if (value instanceof AttRef) {
    					AttRef attValue = (AttRef)value;
    					if (attValue.getMoid().toString().contains(ETHER_STATS_ENTRY)) {
    						// Removing and then adding moves the replaced attribute to the end of
    						// the returned list.
    						newAtts.remove(att);
    						att = new Attribute(att.getName(),new AttRef());
    						newAtts.add(att);
    					}
    				} else if (value instanceof TableRef) {
    					TableRef attValue = (TableRef)value;
    					if (attValue.getMoid().toString().contains(ETHER_STATS_ENTRY)) {
    						newAtts.remove(att);
    						att = new Attribute(att.getName(),new TableRef());
    						newAtts.add(att);
    					}
    				}
    			}
    		}
    	

    	return newAtts;
    }
	

	
	
}
