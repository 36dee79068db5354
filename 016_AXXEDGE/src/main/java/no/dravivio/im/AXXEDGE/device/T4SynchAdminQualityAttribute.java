package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.customatt.CustomAttributeGetter;

/**
 * Computes the AdminQuality value for an MBean whose only required attribute is Type. When Type's
 * label is internal, it finds the Synchronization MBean of the same resource and reads
 * T0currentSource. If that value is non-zero, it returns AdminQuality from the T0SynchSources row
 * whose T0Index equals it. Otherwise it falls back to the AdminQuality held in requiredAttributes.
 */
public class T4SynchAdminQualityAttribute implements CustomAttributeGetter{
  
    private static final String CN_SYNCHRONIZATION="no.dravivio.im.AXXEDGE.device.Synchronization";
    private static final String ATT_ADMIN_QUALITY="AdminQuality";
    private static final String ATT_T0_SYNCH_SOURCES="T0SynchSources";
    private static final String ATT_T0_CURRENT_SOURCE="T0currentSource"; 
    private static final String ATT_TYPE="Type";
    private static final String ATT_T0_INDEX="T0Index";
    private static final String ATT_ROWS="Rows";
    private static final String EL_INTERNAL="internal";

    /**
     * Returns either the value of attribute ADMIN_QUALITY from
     * ATT_T0_CURRENT_SOURCE in T0_SYNCH_SOURCES, or the value from
     * ADMIN_QUALITY depending if Type is internal or not.
     */

    public Object getAttribute(MOID moid,
                               String attributeName,
			       AttributeList requiredAttributes,
			       MBeanContext context){
        AxxEnum rc=null;
	AxxEnum type=null;
	type=(AxxEnum)requiredAttributes.getAttribute(ATT_TYPE).getValue();
	// Any label other than internal skips all lookups and returns the object's own AdminQuality.
	if(type.getLabel().equals(EL_INTERNAL)){
	    try{
		ManagementServer ms = IMLookup.getMS();
		MOID synchMoid= IMLookup.
		    queryOne(new MOID(CN_SYNCHRONIZATION,
				      null,
				      moid.getResourceId()));
		AxxEnum t0currentSource =(AxxEnum)
		    ms.getAttribute(synchMoid,ATT_T0_CURRENT_SOURCE);
		
		// The enum's integer value is the table index. For example, 3 selects the row with T0Index
		// 3, and 0 means no current source, so the object's own value is used.
		int t0index=((Integer)t0currentSource.getValue()).intValue();
		if(t0index!=0){
		    TableRef t0TableRef = (TableRef)
			ms.getAttribute(synchMoid, ATT_T0_SYNCH_SOURCES);
		    MOID tableMOID = t0TableRef.getMoid();
		    MOID rowMOIDs[] = (MOID[])
			ms.getAttribute(tableMOID,ATT_ROWS);
		    // Stops at the first row whose T0Index matches; if none matches, rc stays null and
		    // null is returned.
		    for (int i =0; i < rowMOIDs.length; i++){
			MOID rowMOID = rowMOIDs[i];
			Integer idx= (Integer)
			    ms.getAttribute(rowMOID, ATT_T0_INDEX);
			if(idx.intValue()==t0index){
			    rc=(AxxEnum)ms.getAttribute(rowMOID,ATT_ADMIN_QUALITY);
			break;
			}
		    }		    
		}else{
		    rc=(AxxEnum)requiredAttributes.
			getAttribute(ATT_ADMIN_QUALITY).getValue();
		}
	    }catch(MBeanException mbe){
		// A failed management server lookup falls back to the object's own AdminQuality instead of
		// failing the read.
		rc=(AxxEnum)requiredAttributes.
		    getAttribute(ATT_ADMIN_QUALITY).getValue();
	    }
	}else {
	    rc=(AxxEnum)requiredAttributes.
		getAttribute(ATT_ADMIN_QUALITY).getValue();	    
	}
	return rc;
    }

    /**
     * Only Type is requested from the framework before getAttribute is called.
     */
    public String[] getRequiredAttributes(){
        return new String[]{ATT_TYPE};
    }

    public void handleAttributesHook(AttributeList list){
    }
}
