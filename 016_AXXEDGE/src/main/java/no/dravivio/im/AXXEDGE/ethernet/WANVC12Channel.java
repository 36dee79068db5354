/*
 * Represents a VC-12 channel of a VC group, adapting its published attributes and some references
 * to whether the group uses proprietary concatenation. That choice is computed once from the
 * device features and the group's Concatenation attribute and cached in CACHED_ISPROP.
 * getMBeanInfo then uses it to drop the attributes that do not apply.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class WANVC12Channel extends WANVCChannel
{
	private static final String ATTR_CONCAT = "Concatenation";
	private static final String ATTR_WITHINCAP = "WithinCapacity";
	private static final String ATTR_WITHINCAPUP = "WithinCapacityUpstream";
	private static final String ATTR_WITHINCAPDOWN = "WithinCapacityDownstream";	
	private static final String ATTR_SIGNAL_LABEL = "SignalLabel";
	private static final String ATTR_PATHTRACE = "PathTrace";
	
	/**
	 * Null until isProprietaryConcatenation first runs; after that the answer is fixed for this
	 * instance.
	 */
	private Boolean CACHED_ISPROP = null;
	
	public WANVC12Channel(MBeanInfo info)
	{
		super(info);
	}

	public Integer getTxSeqNumber()
	{
		return (Integer)defaultGetObject("TxSeqNumber");
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		// Removals are made on the clone, leaving the info from super unchanged.
		MBeanInfo info = (MBeanInfo)super.getMBeanInfo().clone();
		
		boolean isProp = isProprietaryConcatenation();
		
		//
		// Remove attribute depending on if this is 
		// proprietary vc concat or not
		//
		if (isProp)
		{
			info.removeAttribute(ATTR_WITHINCAPUP);
			info.removeAttribute(ATTR_WITHINCAPDOWN);
			info.removeAttribute(ATTR_LCAS_CH_STATUS);
			info.removeAttribute(ATTR_SIGNAL_LABEL);
		}
		else
		{
			info.removeAttribute(ATTR_WITHINCAP);
		}

        return info;
	}


	//
	// is the groups VCG concatenation of type proprietary?
	// 
	protected boolean isProprietaryConcatenation()
	{
		// The result is false only when one of the two features is present and the group reports a
		// Concatenation other than 2, e.g. 1; a missing feature, a failed read or a value of 2 all
		// give true.
		if (CACHED_ISPROP == null)
		{
			if (resource.getFeatures(true).containsKey("axxedge_2_0") ||
				resource.getFeatures(true).containsKey("axx155e3"))
			{
                Integer concat = null;
                try {
                    concat = (Integer)resource.getAttribute(cachedVCGMoid(), ATTR_CONCAT, true);
                }
                catch (RemoteException re) {
                }
                if (concat != null) {
                    CACHED_ISPROP = new Boolean(concat.intValue() == 2);
                }
                else {
                    CACHED_ISPROP = new Boolean(true);
                }
			}
			else
			{
				CACHED_ISPROP = new Boolean(true);
			}
		}

		return CACHED_ISPROP.booleanValue();
	}

	public AttRef getSignalLabel()
	{
        // Concatenation is read only to probe whether the group answers; its value is not used,
        // and a failed or null read returns an empty reference.
        Integer test_for_mapper = null;
        try {
            test_for_mapper = (Integer)resource.getAttribute(cachedVCGMoid(), ATTR_CONCAT, true);
        }
        catch (RemoteException re) {
        }
        if (test_for_mapper != null) {
           return (AttRef)defaultGetObject(ATTR_SIGNAL_LABEL);
        }
		return new AttRef();
	}

	public AttRef getPathTrace()
	{
        Integer test_for_mapper = null;
        try {
            test_for_mapper = (Integer)resource.getAttribute(cachedVCGMoid(), ATTR_CONCAT, true);
        }
        catch (RemoteException re) {
        }
        if (test_for_mapper != null) {
            AttRef ref = (AttRef)defaultGetObject(ATTR_PATHTRACE);
            // Prefixes the referenced object id with "<WanX>" while keeping its class name and
            // resource id.
            String new_oid = "<WanX>" + ref.getMoid().getObjectId();
            MOID rc = new MOID(ref.getMoid().getClassname(), new_oid, ref.getMoid().getResourceId());
            return new AttRef(rc);
        }
		// Without an answer from the group, the reference is returned as the device gives it.
		return (AttRef)defaultGetObject(ATTR_PATHTRACE);
	}
}
