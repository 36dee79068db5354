/*
 * Models an SDH port. It finds, creates and deletes its MSP object in the container database.
 * Deleting an MSP resets the protection status on the working and protection ports through AVCs
 * and triggers a PPP check on the related DCC channels. It also builds references to the port's
 * SFP and ALS settings, and derives protection role and status from MspUsage.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.Mo;

public class SDHPort extends DefaultDynamicMBean implements IMC 
{
    private static Logger log = Logger.getLogger();
    
    private static final String ATTR_SFP_INDEX 		= "SFPIndex";
    private static final String ATTR_MSP_USAGE 		= "MspUsage";
    private static final String ATTR_MSP       		= "MSP";
    private static final String ATTR_PROT_STAUS		= "ProtectionStatus";    
    private static final String ATTR_PPP_ENCAP		= "PppEncapsulation";
    private static final String ATTR_MSP_PS			= "ProtectionSlot";
    private static final String ATTR_MSP_PP			= "ProtectionPort";
    private static final String ATTR_ROWSTATUS 	= "RowStatus";
    private static final String ATTR_SDH_RATE = "SdhRate";
    
    public SDHPort(MBeanInfo info) {

        super(info);
    }
    
    /**Return the MSP instance if one exists
     * 
     * @return MOID - null if no MSP
     */
    private MOID findMsp() {
		// The MSP attribute comes back as MOID.NULL when there is none; it must not be null
		// itself.
		MOID rc = (MOID)resource.getAttribute(moid, ATTR_MSP);
		if (!rc.isNull()) {
			return rc;
		}
		return null;
	}
    /**Return the MSP instance, possibly creating it if needed.
     * @return MOID - null if the MSP could not be created
     */
    public MOID fetchMsp () {
    	MOID res = findMsp();
    	if (res == null ) {
    		//create
    		String idx = MOIDUtil.getIndexPart(moid); 
    		// This is the same "msp:" plus own-index id that SDHMSPStrategy gives a working port.
    		MOID msp_moid = new MOID ("no.dravivio.im.AXXEDGE.sdh.MSP", "msp:" + idx, moid.getResourceId());
    		createMsp(msp_moid);
    		//read back from dbs
    		Mo mspMoidFromDB = resource.getContainerDB().getMBean(msp_moid);
    		if (mspMoidFromDB != null) {
    			res = mspMoidFromDB.getId();
    		}
    	}
    	return res;
    }

    private void createMsp(MOID msp_moid)
    {
        try
        {
            // The new id is assigned only to the local parameter, which is why fetchMsp reads the
            // MSP back.
            msp_moid = resource.getContainerDB().create(msp_moid, null, null).getId();
        }
        catch (InstanceAlreadyExistsException iaeex)
        {
            // An existing MSP is deleted and creation is retried, repeating for as long as create
            // reports it exists.
            resource.getContainerDB().delete(msp_moid);
            createMsp(msp_moid);
            return;
        }
        catch (Exception ex)
        {
            log.error(ex.getClass().getName() + " caught when creating MSP!");
        }
    }
    
	public void deleteMsp() {
		MOID msp = findMsp();
		if (msp != null) {
			try {
				Integer ps = null;
				Integer pp = null;

				try {
					// A RemoteException leaves both values null, so deletion continues as if no
					// protection side was configured.
					ps = (Integer)resource.getAttribute(msp, ATTR_MSP_PS, true);
					pp = (Integer)resource.getAttribute(msp, ATTR_MSP_PP, true);
				}
				catch (RemoteException re){
					//if nope, continue as if not set
				}
				// The agent row is touched only when a protection slot was read.
				if (ps != null) {
					//msp was real, allow deleting in agent
					resource.setAttribute(msp , ATTR_ROWSTATUS, new Integer(6));
				}

				// Database removal happens before the DCC check, so the check runs without the MSP
				// present.
				resource.getContainerDB().delete(msp);

				callDccChannels(msp);

				// Value 1 is what getProtectionStatus reports for an unprotected port.
				AxxEnum new_psval = new AxxEnum(1, "no.dravivio.im.TMN:PROTECTION_VALUES", getContainerId());
				AttributeList avcAtts = new AttributeList();
				avcAtts.add(ATTR_PROT_STAUS,new_psval);

				// The working port has this port's base id plus the MSP index. For example,
				// "msp:3.1" gives "<base>:3.1".
				String work_sdh_oid = MOIDUtil.getBaseOid(moid) + ":" + MOIDUtil.getIndexPart(msp);
				MOID work_sdh = new MOID(moid.getClassname(), work_sdh_oid, moid.getResourceId());
				sendAVCForBean(work_sdh, null, avcAtts);

				// The protection port is notified only when both its slot and port were read.
				if (ps != null && pp != null) {
					String prot_sdh_oid = MOIDUtil.getBaseOid(moid) + ":" + ps +"." + pp;
					MOID prot_sdh = new MOID(moid.getClassname(), prot_sdh_oid, moid.getResourceId());
					sendAVCForBean(prot_sdh, null, avcAtts);
				}
			}
			catch (Exception e) {
				log.error(e.getClass().getName() + " caught when deleting MSP!");
			}
		}
	}

	protected void callDccChannels(MOID mspMoid) {

		// For example, "msp:3.1" becomes "3.1", giving queries "dccR:3.1.1" and "dccM:3.1.2".
		String slotPort = mspMoid.getObjectId().toString();
		slotPort = slotPort.substring(slotPort.indexOf(":") + 1);

		MOID dccR_query = new MOID("no.dravivio.im.AXXEDGE.sdh.DCC", "dccR:" + slotPort + ".1", mspMoid.getResourceId());
		MOID dccM_query = new MOID("no.dravivio.im.AXXEDGE.sdh.DCC", "dccM:" + slotPort + ".2", mspMoid.getResourceId());

		queryAndCall(dccR_query);
		queryAndCall(dccM_query);
	}

	private void queryAndCall(MOID q) {
		try {
			MOIDList dccList = resource.queryMBeans(q);
			if (dccList.size() > 0) {
				// Only the first match is read, and the returned value is discarded.
				context.getManagementServer().getAttribute(dccList.getMOID(0), ATTR_PPP_ENCAP);
			}
		} catch (Exception ex) {
			log.error("Unable to invoke MSP/PPP consistency check.",ex);
		}
	}
	
	/** Stub. Always reports DCCM as supported; subclasses may override. */
	protected boolean supportsDCCM(String slot_port)
	{
		return true;
	}

    /**Creates the SFP object if it is missing.
     * If dynamically created, that object will be added to containment tree to be queried as virtual agent by mapper
     * @return RO attref to SFP
     */
    public AttRef getSFP()
    {
    	//does SFPIndex exist in mib ?
    	int slot = MOIDUtil.parseIntIndexAt(moid, 1);
		int port = MOIDUtil.parseIntIndexAt(moid, 2);
		// SFP index = (slot-1)*16 + port. For example, slot 2 and port 3 give 19, read from
		// "sdh:19".
		int sfpInd = (((slot-1) * 16)+port);
		MOID sfpMoid = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:"+sfpInd, moid.getResourceId());
		Integer sfpIndex = null;
		
		try
		{
			sfpIndex = (Integer)resource.getAttribute(sfpMoid, ATTR_SFP_INDEX, true);
		}
		catch (RemoteException re)
		{
			//continue as if not set
		}
		
        // A positive SFPIndex creates or reuses "sfp:<index>"; otherwise, or on MBeanException, an
        // empty reference is returned.
        if(sfpIndex != null && sfpIndex.intValue() > 0)
        {
        	String[] params = new String[]{};
        	String[] sigs = new String[]{};

        	try
        	{
        		sfpMoid = context.getManagementServer().create(new MOID("no.dravivio.im.AXXEDGE.slot.SFP", "sfp:"+sfpInd, moid.getResourceId()), params, sigs);
        		
        		return new AttRef(sfpMoid);
        	}
        	catch (MBeanException mex)
        	{
        		return new AttRef();
        	}
        	catch (InstanceAlreadyExistsException iaee)
        	{
        		// If the SFP already exists, the first result of a query for the same id is
        		// returned.
        		return new AttRef((MOID)context.getManagementServer().queryMBeans(new MOID("no.dravivio.im.AXXEDGE.slot.SFP", "sfp:"+sfpInd, moid.getResourceId())).get(0));
        	}
        }else{
        	return new AttRef(); 
        }   
    	
    }

    
    public AxxEnum getProtectionRole()
    {
        // Role is 1 when MspUsage is missing or 1, and 2 for any other usage.
        int val = 1;
        Integer msp_usage = (Integer)resource.getAttribute(moid, ATTR_MSP_USAGE);
        if(msp_usage != null && msp_usage.intValue() != 1)
            val = 2;
        return new AxxEnum(val, "no.dravivio.im.TMN:PROTECTION_ROLES", getContainerId());
    }

    public AxxEnum getProtectionStatus()
    {
        // Uses the same mapping as getProtectionRole, applied to PROTECTION_VALUES; deleteMsp
        // sends 1 to mean unprotected.
        int val = 1;
        Integer msp_usage = (Integer)resource.getAttribute(moid, ATTR_MSP_USAGE);
        if(msp_usage != null && msp_usage.intValue() != 1)
            val = 2;
        return new AxxEnum(val, "no.dravivio.im.TMN:PROTECTION_VALUES", getContainerId());
    }
    
    public AttRef getALSSettings()
    {
    	Integer currentSdhRate = null; 
    	
    	try
		{
    		currentSdhRate = (Integer)resource.getAttribute(moid, ATTR_SDH_RATE);
    		
    		// A rate value of 3, or any failure reading it, gives an empty reference.
    		if(currentSdhRate != null && currentSdhRate.intValue() == 3)
    			return new AttRef();
			
		}
		catch (Exception e)
		{
			return new AttRef();
		}
		
       	String thisIdx = MOIDUtil.getIndexPart(moid);
       	// For example, index "3.1" gives "ALSSettings.sdh:3.1"; the object is not checked for
       	// existence here.
       	MOID alsMoid = new MOID("no.dravivio.im.AXXEDGE.sdh.ALSSettings", "ALSSettings.sdh:"+thisIdx, moid.getResourceId());
		
       	return new AttRef(alsMoid);
    }
    
}
