/*
 * Serves ECC cross-connects as a view onto PPXC cross-connects of the resource's cross-connect
 * fabric. query always returns two rows, the "default" channel on port 33 and the "backup" channel
 * on port 34, each filled from a Tu12Vc12 PPXC on that slot and port when one exists. create,
 * delete, getAttributes and setAttributes translate between ECCXC and PPXC MOIDs, which differ
 * only in class name, and forward to the fabric. Their results are post-processed: Channel is
 * derived from the port index of the MOID, ProtectedTp is retyped as a WanProtectedTp enum, and
 * the SNCP status closure adds its attributes.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;

public class ECCXcHandler extends AbstractXcTypeHandler {
	private final static String BACKUP = "backup"; 
	private final static String DEFAULT = "default"; 

	protected XCFabricMBean fabric;
	/**
	 * Endpoint attributes that JoinTpAttributes normalises on each PPXC row before its values are
	 * copied.
	 */
	private static final String[] tpIds = {"A", "B", "Protection"}; 
    
    protected SncpStatusClosure sncpClosure = null;
    private JoinTpAttributes joinTransformer;
	
    /**
     * Ports of the two ECC channels. addChannelInfo treats every port other than defaultPort as
     * the backup channel.
     */
    private static int defaultPort = 33;
    private static int backupPort = 34;

	public ECCXcHandler(MBeanContext context) {
		addSupportedClass(ECCXC.class.getName());
		// The fabric is found from a MOID that carries only the resource id.
		fabric = (XCFabricMBean)IMLookup.getOldXcFabric(new MOID(null, null, context.getResource().getRID())); 
    	setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.ECCCrossConnect", context);
        joinTransformer = new JoinTpAttributes(context, tpIds);
        sncpClosure = new SncpStatusClosure(context);
	}

	
	/**
	 * where is only checked for null; its contents are not read.
	 */
	public AxxIterator query(String[] select, IWhere where) {
		if (where == null) {
			throw new IllegalArgumentException("Need at least layer in where (where==null)");
		}
		if (select == null) {
		    select = getDefaultSelectColumns();
		}
		List<AttributeList> result = new ArrayList<AttributeList>();
		
		AttributeList defaultChannel = new AttributeList();
		AttributeList backupChannel = new AttributeList();
		
		ManagedResource resource = getContext().getResource();
		// Slot 2 is used unless the equipment type contains "OMS846", in which case slot 3 is
		// used.
		int slot = 2;
		if (resource.getEquipmentType().indexOf("OMS846") > -1) {
			slot = 3;
		}
		// The A endpoints are fixed, built from the slot, the channel port and a constant CBKLM.
		SPCBKLM defaultA = new SPCBKLM(slot, defaultPort, new CBKLM("1.1.1.1.1"));
		SPCBKLM backupA = new SPCBKLM(slot, backupPort, new CBKLM("1.1.1.1.1"));
		
		
		AttributeList resourceWhere = new AttributeList();
		resourceWhere.add("Slot", Integer.valueOf(slot));
		resourceWhere.add("Port", Integer.valueOf(defaultPort));
		AxxIterator defaultIter = resource.
			getIterator(PPXC.class.getName(), "Tu12Vc12", resourceWhere, null);
		MBeanCreateClosure create = new MBeanCreateClosure(getContext());
		
		// Only the first matching PPXC is used; any further rows from the iterator are ignored.
		if (defaultIter.hasNext()) {
			AttributeList xcRow = (AttributeList)defaultIter.next();
			create.execute(xcRow);
			xcRow = (AttributeList)joinTransformer.transform(xcRow);
		
            defaultChannel.add("B", xcRow.getValue("B"));
            defaultChannel.add("Description", xcRow.getValue("Description"));
            defaultChannel.add("Label", xcRow.getValue("Label"));
            defaultChannel.add("Protection", xcRow.getValue("Protection"));
            // ProtectedTp must be an Integer on the PPXC row; if it is missing, the unboxing
            // throws and the query fails.
            defaultChannel.add("ProtectedTp", new AxxEnum(((Integer)xcRow.getValue("ProtectedTp")).intValue(), "WanProtectedTp"));
            defaultChannel.add("Id", xcRow.getValue("Id"));

            // The SNCP closure runs while Id is still the PPXC MOID. Only afterwards is Id
            // switched to the ECCXC MOID and that object created.
            sncpClosure.execute(defaultChannel);
			defaultChannel.set("Id", toEccMoid((MOID)xcRow.getValue("Id")));
			create.execute(defaultChannel);
		}
		// These attributes are added whether or not a PPXC was found, so each channel row always
		// exists and always has its A endpoint.
		defaultChannel.add("Channel", DEFAULT);
		defaultChannel.add("A", defaultA);
		defaultChannel.add("B", SPCBKLM.EMPTY);

		AttributeList backupResourceWhere = new AttributeList();
		backupResourceWhere.add("Slot", Integer.valueOf(slot));
		backupResourceWhere.add("Port", Integer.valueOf(backupPort));
		AxxIterator backupIter = resource.
			getIterator(PPXC.class.getName(), "Tu12Vc12", backupResourceWhere, null);
		
		if (backupIter.hasNext()) {
			AttributeList xcRow = (AttributeList)backupIter.next();
			create.execute(xcRow);
			xcRow = (AttributeList)joinTransformer.transform(xcRow);
			
            backupChannel.add("B", xcRow.getValue("B"));
            backupChannel.add("Description", xcRow.getValue("Description"));
            backupChannel.add("Label", xcRow.getValue("Label"));
            backupChannel.add("Protection", xcRow.getValue("Protection"));
            backupChannel.add("ProtectedTp", new AxxEnum(((Integer)xcRow.getValue("ProtectedTp")).intValue(), "WanProtectedTp"));
            backupChannel.add("Id", xcRow.getValue("Id"));

            sncpClosure.execute(backupChannel);
			backupChannel.set("Id", toEccMoid((MOID)xcRow.getValue("Id")));
			create.execute(backupChannel);
		}
		backupChannel.add("Channel", BACKUP);
		backupChannel.add("A", backupA);
		backupChannel.add("B", SPCBKLM.EMPTY);
		
		
		// The default channel is always returned first and the backup channel second.
		result.add(defaultChannel);
		result.add(backupChannel);
		
		AxxIterator iter = new AxxIteratorWrapper(result);
        
        // Each row is passed through the fill-empty closure as it is iterated.
        iter = new AxxIteratorWrapper(iter, getFillEmptyClosure ());

        ChainedAxxIterator chain = new ChainedAxxIterator();
        chain.add(iter);
        return iter;
	}

	/**
	 * Keeps the object id and resource id and changes only the class, so a PPXC with object id X
	 * maps to the ECCXC with object id X; toPpMoid is the inverse.
	 */
	private static MOID toEccMoid(MOID ppxcMoid) {
		return new MOID(ECCXC.class.getName(), ppxcMoid.getObjectId().getId(), ppxcMoid.getResourceId());
	}
	
	private static MOID toPpMoid(MOID eccMoid) {
		return new MOID(PPXC.class.getName(), eccMoid.getObjectId().getId(), eccMoid.getResourceId());
	}
	
    /**
     * Works on a copy, so the caller's params are unchanged. Direction 2 is added and the SNC id
     * encoded before the fabric creates type 71, and the returned PPXC MOID is then recast as an
     * ECCXC MOID.
     */
    public MOID create(AttributeList params, IStatusFeedback fb)
        throws MBeanException, IllegalArgumentException  {
    	
        AttributeList createParams = new AttributeList(params);
        createParams.add("Direction", new AxxEnum(2)); 
        SncIdUtil.encodeSncId(createParams);

        MOID result = fabric.createXC(71, createParams);
        result = new MOID(ECCXC.class.getName(), result.getObjectId().toString(), result.getResourceId());
        
        return result;
	}
    
    /**
     * Deletes the backing PPXC. cascade and fb are not used, and the method always returns null.
     */
    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb)
        throws MBeanException, IllegalArgumentException {

    	fabric.deleteXC(toPpMoid(victim));
        return null;
    }

	/**
	 * The closure and addChannelInfo run while Id is still the PPXC MOID; addChannelInfo only
	 * reads the port index, which both MOID forms share.
	 */
	public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
		AttributeList rc = fabric.setAttributes(toPpMoid(moid), atts);
		
    	sncpClosure.execute(rc);
		addChannelInfo(rc);
		
		changeProtectedTp(rc);
        rc.set("Id", toEccMoid((MOID)rc.getValue("Id")));
		return rc;
	}
    
    /**
     * Id is converted before the channel is derived; this is harmless because both MOID forms keep
     * the same object id.
     */
    public AttributeList getAttributes(MOID moid, String[] atts) {
		AttributeList rc = fabric.getAttributes(toPpMoid(moid), atts);
        rc.set("Id", toEccMoid((MOID)rc.getValue("Id")));
		addChannelInfo(rc);
        changeProtectedTp(rc);
		sncpClosure.execute(rc);
		return rc;
	}


	/**
	 * Index 2 of the MOID is read as the port. For example, port 33 gives "default", while 34 or
	 * any other value gives "backup".
	 */
	private void addChannelInfo(AttributeList atts) {
		MOID moid = (MOID)atts.getValue("Id");
		int port = MOIDUtil.parseIntIndexAt(moid, 2);
		if (port == defaultPort) {
			atts.set("Channel", DEFAULT);
		}
		else {
			atts.set("Channel", BACKUP);
		}
	}
	
	/**
	 * Here ProtectedTp must already be an AxxEnum; its numeric value is kept and its type changed
	 * to WanProtectedTp. A missing ProtectedTp is left as it is.
	 */
	private void changeProtectedTp(AttributeList atts) {
        AxxEnum protTp = (AxxEnum)atts.getValue("ProtectedTp");
        if (protTp != null) {
            protTp = new AxxEnum(protTp.value(), "WanProtectedTp");
            atts.set("ProtectedTp", protTp);
        }
	}


}
