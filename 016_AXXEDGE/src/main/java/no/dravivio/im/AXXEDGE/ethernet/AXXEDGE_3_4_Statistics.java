/*
 * Adds reset handling and not-available rules to the inherited 3_3 statistics bean. For each
 * requested name, getAttributes asks AXXEDGE_3_4_StatisticsNARules first and reads the real value
 * only when no rule applies. getReset and setReset choose between two reset enums based on the
 * clearpm feature and on whether the MOID context is empty. A confirmed reset on a WAN interface
 * in the default context also deletes and re-adds the statistics row.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;

public class AXXEDGE_3_4_Statistics extends AXXEDGE_3_3_Statistics {
	private static String ENUM_RMON_COUT_CLR_COMMAND = "RMONCoutClrCommand";
    private static String ENUM_RMON_COUNTERS_RESET = "RMONCountersReset";
    private static String FEATURE_CLEAR_PM = "clearpm";
    private static String ATTR_STATUS = "EtherStatsStatus";

	public AXXEDGE_3_4_Statistics(MBeanInfo info) {
		super(info);
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
    	AttributeList rc = new AttributeList();
    	rc.add("Id", moid);
    	// If clearpm is not in feature list, then we add 'Reset' to the list
    	// which needs to be ignored.
    	if (!isFeatureEnabled(FEATURE_CLEAR_PM) &&
    		!AXXEDGE_3_4_StatisticsNARules.getFE_L2_WAN().contains("Reset")) {
    		AXXEDGE_3_4_StatisticsNARules.getFE_L2_WAN().add("Reset");
    	}
    	for (int i=0;i<attributes.length;i++) {
    		Object obj = null;
    		try {
    			// A non-null result, which is always "NA", wins; an exception from the rule lookup
    			// is dropped and treated as no rule.
    			obj = AXXEDGE_3_4_StatisticsNARules.evaluate(moid, ifIndex2, mode, attributes[i]);
    		} catch(Exception e) {
    			
    		}
    		if(null == obj){
	    		try {
	    			obj = super.getAttribute(attributes[i]);
	    		}catch(Exception e) {
	    			
	    			// When the real read fails, Reset reports "NA" and every other attribute
	    			// reports "0".
	    			if( !"Reset".equals(attributes[i]) )
	    				obj = new String("0");
	    			else
	    				obj = new String("NA");
	    			log.debug("Attribute not available '" + attributes[i] +"' " + moid );
	    		}
    		}
    		
	    	// Id was already added first, so a requested Id is not added a second time.
	    	if( !"Id".equals( attributes[i]) )
	    		rc.add(attributes[i], obj);
	    }
    	return rc;
		
    }
	
	public Object getReset() {
	    // In the default context without clearpm there is no reset command, so "NA" is returned
	    // instead of an enum.
	    if("".equals(moid.getContext())) {
	        if(isFeatureEnabled(FEATURE_CLEAR_PM))
	            return new AxxEnum(ENUM_RMON_COUT_CLR_COMMAND, getContainerId());
            else
                return new String("NA");
        }
        return new AxxEnum(ENUM_RMON_COUNTERS_RESET, getContainerId());
    }
	
	private void deleteRow(){
		AttributeList atts=new AttributeList();
		Integer value=new Integer(4);
		atts.add(new Attribute(ATTR_STATUS,value));
		resourceSetAttributes(moid, atts);
	}
	
	private void addRow(IfIndex idx){
		// Two separate writes in this order: status 2 together with DataSource and Owner, then
		// status 1 on its own.
		Integer create=new Integer(2);
		AttributeList atts=new AttributeList();
		atts.add(new Attribute(ATTR_STATUS,create));
		atts.add(new Attribute("DataSource",idx));
		atts.add(new Attribute("Owner",""));
		resourceSetAttributes(moid, atts);
		
		Integer valid=new Integer(1);
		atts=new AttributeList();
		atts.add(new Attribute(ATTR_STATUS,valid));
		resourceSetAttributes(moid, atts);
		
	}
	/*
	 * Deletes and recreates the statistics row of a WAN interface
	 * in the default context.
	 */
	private void recreateRow(){
		String ctx=moid.getContext();
		if(ctx.length()!=0) return;
		IfIndex idx=ifIndex2;
		if(idx==null) return;
		if(!idx.isWan()) return;

		// row is only recreated for WAN 
		
		deleteRow();
		addRow(idx);
		
		
	}
	
	public void setReset(AxxEnum en) {
	    
	    ConstraintRepository cr = resource.getConstraintRepository();
		// Uses the same condition as getReset, so the value is checked against the enum that
		// getReset returns.
		AxxEnumConstraint resetEnum = (isFeatureEnabled(FEATURE_CLEAR_PM) && "".equals(moid.getContext()))?
		        (AxxEnumConstraint)cr.getConstraint(ENUM_RMON_COUT_CLR_COMMAND) :
		            (AxxEnumConstraint)cr.getConstraint(ENUM_RMON_COUNTERS_RESET);
		int reset = resetEnum.getValue("reset");
		Integer val = (Integer)en.getValue();
		// Any value other than the enum's "reset" value is ignored and nothing is written.
		if(val.intValue() != reset) return;
		AttributeList atts=new AttributeList();
		atts.add(new Attribute("Reset",en.value()));
		resourceSetAttributes(moid, atts);
		// Recreation runs only after the Reset write and, given recreateRow's checks, only for a
		// WAN ifIndex2 in the default context.
		recreateRow();

	}
	
	boolean isFeatureEnabled(String key) {
	    return BSUtil.getInstance().isFeatureEnabled(moid, key);
	}

}
