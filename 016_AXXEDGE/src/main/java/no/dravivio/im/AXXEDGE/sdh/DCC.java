package no.dravivio.im.AXXEDGE.sdh;

import java.util.ArrayList;
import java.util.HashMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.ContainerUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
 * Management bean for one DCC channel. Attributes are read from and written to the resource, keyed
 * by this bean's MOID. Several setters reach across to a second DCC, the protection channel or
 * DCC#2, when MSP protection and PPP are combined.
 */
public class DCC extends DefaultDynamicMBean {

    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.DCC");
    
    // Constants
    // MspUsage enum values
    protected static final int MSPUSAGE_UNPROT = 1;
    protected static final int MSPUSAGE_WORKING = 2;
    protected static final int MSPUSAGE_PROTECTION = 3;
    protected static final int MSPUSAGE_PROTECTED = 4;

    // Mode enum values
    protected static final int MODE_NOTUSED = 1;
    protected static final int MODE_IPOVERDCC = 2;
    protected static final int MODE_OSIENCAP = 3;
    protected static final int MODE_REMOTE = 4;
    protected static final int MODE_TRANSP = 5;

    // Encapsulation enum values
    protected static final int ENCAP_PROP = 1;
    protected static final int ENCAP_PPP16 = 2;
    protected static final int ENCAP_PPP32 = 3;

    // Attribute Names
    protected static final String ATTR_MSPUSAGE = "MspUsage";
    protected static final String ATTR_IPENCAP = "IpEncapsulation";
    protected static final String ATTR_MODE = "Mode";
    protected static final String ATTR_DCCTYPE = "DccType";
    protected static final String ATTR_PROTSLOT = "MspProtSlot";
    protected static final String ATTR_PROTPORT = "MspProtPort";
    protected static final String ATTR_IFINDEX = "IfIndex";
    protected static final String ATTR_PROTSTATUS = "ProtectionStatus";
    protected static final String ATTR_PPPENCAP = "PppEncapsulation";
    protected static final String ATTR_PPPENCAPPROT = "PppEncapsulationProt";
    protected static final String ATTR_STATS = "Statistics";
    protected static final String ATTR_STATSPROT = "StatisticsProt";
    protected static final String ATTR_SDHPORTRATE = "SdhPortRate";
    protected static final String ATTR_ADMINSTATUS = "AdminStatus";
    protected static final String ATTR_OPERSTATUS = "OperStatus";
    protected static final String ATTR_LAPDROLE = "LapdRole";
    protected static final String ATTR_MODULETYPE = "ModuleType";
    protected static final String ATTR_FOLLOWMSP = "FollowMSP";
    protected static final String ATTR_ROSI_LAPDSTATUS = "ROSILapdConnectionStatus";
    protected static final String ATTR_ROSI_LAPDROLE = "ROSILapdRole";

    // Enum Names
    private static final String ENUM_MODE = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode";
    private static final String ENUM_MODE_OSI = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_OSI";
    private static final String ENUM_MODE_1_1 = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_1_1";
    private static final String ENUM_MODE_1_1_OSI = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_1_1_OSI";
    private static final String ENUM_MODE_2_0 = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_2_0";
    private static final String ENUM_MODE_2_0_OSI = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_2_0_OSI";
    private static final String ENUM_MODE_2_0_M = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_2_0_M";
    private static final String ENUM_MODE_2_0_M_OSI = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_2_0_M_OSI";
    private static final String ENUM_MODE_TRANSPARENCY = "no.dravivio.im.AXXEDGE.sdh.DCC:Mode_Transparency";
    private static final String ENUM_IPENCAP_IPUN = "no.dravivio.im.AXXEDGE.sdh.DCC:IpEncapsulationIpun";
    private static final String ENUM_ADMIN_STATUS = "IfAdminStatus";
    private static final String ENUM_OPER_STATUS = "IfOperStatus";
    private static final String ENUM_ROSI_LAPDSTATUS = "OSI_LINK_MODE";
    private static final String ENUM_NA = "NAEnum";


    // Features names
    private static final String FEATURE_OSI = "osi";
    private static final String FEATURE_ROSI = "rosi";
    private static final String FEATURE_IPUN = "ipun";
    private static final String FEATURE_AXXEDGE_1_1 = "axxedge_1_1";
    private static final String FEATURE_AXXEDGE_2_0 = "axxedge_2_0";
    private static final String FEATURE_REMMODULES = "remotemodules";
    
    /**
     * Ensures the PPP prompt for DCC#2 is raised at most once. setIpEncapsulation and setMode
     * reset it to false, so the next protection change asks again.
     */
    private boolean userPrompted = true;
    /**
     * Set as a side effect of getProtection and checkProtectingDcc. The setters read it afterwards
     * to decide whether DCC#2 must follow.
     */
    private boolean pppMspProtection = false;
    private MOID dcc2Moid = null;

    // Set by setMode() while the new mode is being applied
    protected AxxEnum newMode = null;

    private AttRef statistics = null;
    private AttRef statisticsProt = null;
    protected AttRef pppEncapsulation = null;
    private AttRef pppEncapsulationProt = null;
    private Boolean supportsRemote = null;
    protected AttCache myCache = new AttCache();


    public DCC(MBeanInfo mbeanInfo) {
        super(mbeanInfo);
    }

    /**
     * The cached MspUsage of this channel; a missing value counts as unprotected (1 - notUsed).
     */
    private int readMspUsage() {
        Integer mspVal = (Integer)myCache.getAttribute(moid, ATTR_MSPUSAGE);
        return (mspVal != null) ? mspVal.intValue() : MSPUSAGE_UNPROT;
    }

    /**
     * getProtection is used to inform the user if MSP Protection is activated for a certain DCC.
     */

    public String getProtection() {
        // MspUsage tells us if protection is working, protection, protected or unprotected
        int mspUsage = readMspUsage();

        // Any MspUsage other than unprotected counts as a protected setup. A missing MspUsage is
        // treated as unprotected. Besides returning text, this refreshes pppMspProtection and
        // dcc2Moid for the setters.
        if (mspUsage != MSPUSAGE_UNPROT) {
            if ( hasPPPEnabled(moid))  {
                // PPP in a protected setup involves the protection DCC (DCC#2)
                pppMspProtection = true;
                dcc2Moid = getDCC2Moid();
                return new String("MSP Protection Activated");
            }

            pppMspProtection = false;
            return new String("MSP Protection Available");
        }

        pppMspProtection = false;
        return new String("Protection Not Available");
    }

    /**
     * Returns the IP encapsulation, or NA when the DCC is in OSI encapsulation mode.
     */


    public AxxEnum getIpEncapsulation() {
        AxxEnum v = (AxxEnum)defaultGetObject(ATTR_IPENCAP);
        Integer mode = (Integer)resource.getAttribute(moid, ATTR_MODE);
        // OSI encapsulation has no IP encapsulation, so NA is returned whatever value is stored.
        if(mode != null && mode.intValue() == MODE_OSIENCAP)
            return new AxxEnum(ENUM_NA, getContainerId());

        FeatureList flist = resource.getFeatures(false);
        // With ipun enabled the same numeric value is shown through the ipun enum.
        if(flist.isEnabled(FEATURE_IPUN))
            v = new AxxEnum(v.value(), ENUM_IPENCAP_IPUN, getContainerId());
        return v;
    }

    /**
     * Sets the IP encapsulation. When PPP is turned off on a working or protected
     * channel, PPP is also disabled on the protection DCC (DCC#2).
     */

    public void setIpEncapsulation(AxxEnum val) {
        // PreCheck mspUsage for PPP handling
        // MUST be executed before set.
        // May also be executed by setMode().
        getProtection();

        // Setting DCC#1 according to ipEncapsulation
        resource.setAttribute(moid, ATTR_IPENCAP, val.getValue());

        if (val.value() != ENCAP_PPP16 && val.value() != ENCAP_PPP32)  {
            if (pppMspProtection) {
                // If we're in one of the protection settings, opposite
                // validations are needed to disable protection in the protection channel
                // (DCC#2).
                int mspUsage = ((Integer) myCache.getAttribute(moid, ATTR_MSPUSAGE)).intValue();

                // DCC#2 is switched off only when this channel is working or protected, and only
                // if DCC#2 itself has PPP on.
                if (mspUsage == MSPUSAGE_WORKING || mspUsage == MSPUSAGE_PROTECTED) {
                    MOID dcc2 = getDCC2Moid();

                    if( hasPPPEnabled( dcc2 ) ) {
                        this.switchPPPMode(dcc2, false);
                    }
                }
            }

            userPrompted = false;

        } else // PPP encapsulation, do PPP handling
            getPppEncapsulation(); // SPECIAL CASE Mode ENCAP_PPP16 and ENCAP_PPP32

    }

    public AxxEnum getMode() {

        String modeEnumId = null;
        boolean osi_enabled = isOsiEnabled();

        FeatureList flist = resource.getFeatures(false);
        // With axxedge_1_1 the enum set depends on axxedge_2_0 being defined, OSI being enabled
        // and remote support. Every path through this branch returns.
        if(flist.isEnabled(FEATURE_AXXEDGE_1_1)) {
            if(flist.isDefined(FEATURE_AXXEDGE_2_0)) {
                modeEnumId = (osi_enabled) ? ENUM_MODE_2_0_M_OSI : ENUM_MODE_2_0_M;
            } else
                modeEnumId = (osi_enabled) ? ENUM_MODE_OSI : ENUM_MODE;

            // Worked out once and kept for the life of this instance. Remote modes apply only when
            // DccType and SdhPortRate both read 1.
            if(supportsRemote == null) {
                if(!flist.isEnabled(FEATURE_REMMODULES))
                    supportsRemote = Boolean.FALSE;
                else {
                    // DCC only contains remote modes for DCC type 1 on SDH port rate 1
                    Integer dccType = (Integer)resource.getAttribute(moid, ATTR_DCCTYPE);
                    Integer sdhType = (Integer)resource.getAttribute(moid, ATTR_SDHPORTRATE);
                    if(dccType != null && sdhType != null) {
                        if(dccType.intValue() == 1 && sdhType.intValue() == 1)
                            supportsRemote = Boolean.TRUE;
                        else
                            supportsRemote = Boolean.FALSE;
                    }
                }
            }

            if(supportsRemote != null && supportsRemote.booleanValue()) {
                if(flist.isDefined(FEATURE_AXXEDGE_2_0))
                    modeEnumId = (osi_enabled) ? ENUM_MODE_2_0_OSI : ENUM_MODE_2_0;
                else
                    modeEnumId = (osi_enabled) ? ENUM_MODE_1_1_OSI : ENUM_MODE_1_1;
            }

            // Special handling of transparency mode
            Integer dccMode = (Integer)resource.getAttribute(moid, ATTR_MODE);
            // Transparency always uses its own enum, whichever feature set chose modeEnumId.
            if(dccMode != null) {
                if(dccMode.intValue() == MODE_TRANSP)
                    return new AxxEnum(dccMode.intValue(), ENUM_MODE_TRANSPARENCY, getContainerId());
                else
                    return new AxxEnum(dccMode.intValue(), modeEnumId, getContainerId());
            } else
                return new AxxEnum(modeEnumId, getContainerId());
        }

        // Reached only without axxedge_1_1, so modeEnumId is always still null here.
        if (modeEnumId == null)
            modeEnumId = (osi_enabled) ? ENUM_MODE_OSI : ENUM_MODE;

        // Special handling of transparency mode
        Integer dccMode = (Integer)resource.getAttribute(moid, ATTR_MODE);
        if(dccMode != null) {
            if(dccMode.intValue() == MODE_TRANSP)
                return new AxxEnum(dccMode.intValue(), ENUM_MODE_TRANSPARENCY, getContainerId());
            else
                return new AxxEnum(dccMode.intValue(), modeEnumId, getContainerId());
        } else
            return new AxxEnum(modeEnumId, getContainerId());

    }

    /**
     * OSI counts as enabled when either the osi or the rosi feature is on.
     */
    private boolean isOsiEnabled() {
        FeatureList flist = resource.getFeatures(false);
        return ( (flist.isEnabled(FEATURE_OSI)) || (flist.isEnabled(FEATURE_ROSI)) );
    }


    /**
     * Sets the mode. When PPP is turned off on a working or protection
     * channel, PPP is also disabled on the protection DCC (DCC#2).
     */
    public void setMode(AxxEnum val) {
        // Field used to verify value in checkDccUsage
        // For other mode settings, value resets to null before the protection check.
        newMode = val;
        try {
            checkDCCUsage(val);
        } catch (RuntimeException e) {
            newMode = null;
            throw e;
        }

        // For modes other than IP over DCC, the stored PPP state decides whether DCC#2 follows
        if (val.value() != MODE_IPOVERDCC)
            newMode = null;
        getProtection();

        // Setting DCC#1 according to mode
        resource.setAttribute(moid, ATTR_MODE, val.getValue());

        // Only IP over DCC keeps PPP possible. Every other mode clears userPrompted and may turn
        // DCC#2 off.
        if (val.value() == MODE_IPOVERDCC)
            getPppEncapsulation(); // SPECIAL CASE Mode ENCAP_PPP16 and ENCAP_PPP32
        else {
            if (pppMspProtection) {
                int mspUsage = ((Integer) myCache.getAttribute(moid, ATTR_MSPUSAGE)).intValue();
                // Here DCC#2 follows when this channel is working or protection, and only if DCC#2
                // itself has PPP on.
                if (mspUsage == MSPUSAGE_WORKING || mspUsage == MSPUSAGE_PROTECTION) {
                    MOID dcc2 = getDCC2Moid();

                    if( hasPPPEnabled( dcc2 ) )  {
                        this.switchPPPMode(dcc2, false);
                    }
                }
            }

            userPrompted = false;
        }

        // Cleanup
        newMode = null;
    }

    protected void checkDCCUsage(AxxEnum val) {

        // Every mode other than not used goes through the DCC-M limit check.
        if(val != null && val.value() != MODE_NOTUSED)
            checkDCCM_Usage(val);
        if(val != null && val.value() == MODE_OSIENCAP)
            checkDCC_OSI_Usage();
    }

    /**
     * Checks if user can set a new DCC-M mode for a DCC channel.
     * <p>
     * DCC-M channels on certain module types are limited to max 4 in use per slot.
     */
    protected void checkDCCM_Usage(AxxEnum val) {
        // Only channels whose object id ends in ".2" are checked; checkProtectingDcc labels these
        // DCC-M. Only module types 3, 21 and 31 are limited.
        if(moid.getObjectId().getId().endsWith(".2")) {
            boolean doCheck = false;
            Integer modType = (Integer)resource.getAttribute(moid, ATTR_MODULETYPE);
            switch(modType.intValue()) {
                case IMC.EV_MODULETYPE__8xSTM1:
                case IMC.EV_MODULETYPE__8xSTM1_TDM:
                case IMC.EV_MODULETYPE__8xSTM1_SFP:
                    doCheck = true;
                    break;
                default:
                    break;
            }
            if(doCheck) {
                AttributeList where = new AttributeList();

                // The first index part identifies the slot. Other channels are matched by this
                // prefix plus a ".2" ending.
                String snbr = MOIDUtil.getIndexPart(moid, 1, 1);
                AxxIterator iter = resource.getIterator(moid.getClassname(), null, where, new String[] {ATTR_MODE});
                // Reads all DCCs of this class in batches of 100 and stops as soon as the limit is
                // hit.
                int cnt = 0;
                int max = 4;
                boolean limit_reached = false;

                while(iter.hasNext() && !limit_reached) {
                    Object [] next_n = iter.next_n(100);
                    for(int i=0; i<next_n.length && !limit_reached; i++) {
                        if(next_n[i] instanceof MoAttributeList) {
                            MoAttributeList next = (MoAttributeList)next_n[i];
                            String nextOIDIdx = MOIDUtil.getIndexPart(next.getMOID());
                            if(!(nextOIDIdx.startsWith(snbr + ".") && (nextOIDIdx.endsWith(".2"))))
                                continue;
                            Integer nextMode = (Integer)next.getValue(ATTR_MODE);
                            if(nextMode.intValue() == MODE_NOTUSED)
                                continue;
                            // This channel is never counted, so changing the mode of a channel
                            // already in use does not count against itself.
                            if(MOIDUtil.getIndexPart(moid).equals(nextOIDIdx))
                                continue;
                            // Example: four other DCC-M channels in the same slot not set to not
                            // used make cnt reach 4, and the set is rejected.
                            limit_reached = ++cnt >= max;
                        }
                    }
                }
                if(limit_reached) {
                    throw new AttributesOperationException("Maximum limit of " + max + " DCC-M channels in use per slot \n" +
                                "allready reached.");
                }
            }
        }
    }

    /**
     * Checks if user can set DCC channel to be used for OSI encapsulation.
     * <p>
     * OSI encapsulated channels are limited to max 8 per node.
     */
    protected void checkDCC_OSI_Usage() {
        FeatureList flist = resource.getFeatures(false);
        // The node-wide OSI limit applies only when rosi is not enabled.
        if(!flist.isEnabled(FEATURE_ROSI)) {
            AttributeList where = new AttributeList();
            AxxIterator iter = resource.getIterator(moid.getClassname(), null, where, new String[] {ATTR_MODE});
            int cnt = 0;
            int max = 8;
            boolean limit_reached = false;

            while(iter.hasNext() && !limit_reached) {
                Object [] next_n = iter.next_n(100);
                for(int i=0; i<next_n.length && !limit_reached; i++) {
                    if(next_n[i] instanceof MoAttributeList) {
                        MoAttributeList next = (MoAttributeList)next_n[i];
                        String nextOIDIdx = MOIDUtil.getIndexPart(next.getMOID());
                        Integer nextMode = (Integer)next.getValue(ATTR_MODE);
                        if(nextMode.intValue() != MODE_OSIENCAP)
                            continue;
                        // This channel is skipped, so re-setting OSI on an OSI channel is never
                        // blocked by itself. Eight others already in OSI mode block it.
                        if(MOIDUtil.getIndexPart(moid).equals(nextOIDIdx))
                            continue;
                        limit_reached = ++cnt >= max;
                    }
                }
            }
            if(limit_reached) {
                throw new AttributesOperationException("Maximum limit of " + max + " DCC channels in use per node \n" +
                        "allready reached.");
            }
        }
    }

    /**
     * Returns the AttRef for PPP handling. <br>
     * If PPP is not enabled, an empty AttRef is returned.
     */
    public AttRef getPppEncapsulation() {
        if (!hasPPPEnabled(moid)) {
            pppMspProtection = false;
            return new AttRef();
        }

        pppEncapsulation = (AttRef) defaultGetObject("PppEncapsulation");
        return pppEncapsulation;
    }

    /**
     * AdminStatus is read as an integer and wrapped in an enum;
     * NA when the ipun feature is present.
     */

    public AxxEnum getAdminStatus() {
        // Unlike the other getters, this reads the full feature list and tests only for the
        // presence of the ipun key, not whether it is enabled.
        FeatureList flist = resource.getFeatures(true);
        if(!flist.containsKey(FEATURE_IPUN)) {
            Integer status = (Integer)resource.getAttribute(moid, ATTR_ADMINSTATUS);
            if(status != null)
                return new AxxEnum(status.intValue(), ENUM_ADMIN_STATUS, getContainerId());
            else
                return new AxxEnum(ENUM_NA, getContainerId());
        }
        return new AxxEnum(ENUM_NA, getContainerId());
    }

    public AttRef getStatistics() {
        int mspUsage = readMspUsage();

        // A protection channel running PPP reports through a separate statistics bean. The OID is
        // the class prefix plus this channel's ifIndex; for example "dcc:3.1.2" with ifIndex 42
        // gives "dcc:42".
        if(mspUsage == MSPUSAGE_PROTECTION && hasPPPEnabled(this.moid)) {
            if(statisticsProt == null) {
                String ghostOid = this.moid.getObjectId().toString();
                ghostOid = ghostOid.substring(0, ghostOid.indexOf(":")+1);
                ghostOid = ghostOid + this.getIfIndex().toString();

                MOID newMoid = this.getAttRefMoid(ghostOid, ATTR_STATSPROT);
                statisticsProt = new AttRef(newMoid);
            }

            return statisticsProt;
        } else {
            // Created once and then reused for the life of this instance.
            if(statistics == null) {
                MOID newMoid = (MOID)myCache.getAttribute(this.moid, ATTR_STATS);
                try {
                    // An already existing bean is the expected case and is ignored. Other failures
                    // are logged, and the reference is still built from the MOID read.
                    context.getManagementServer().create(newMoid, null, null);
                } catch (InstanceAlreadyExistsException ex) {
                } catch (Exception ex) {
                    cat.error("getStatistics()", ex);
                }

                statistics = new AttRef(newMoid);
            }

            return statistics;
        }
    }

    /**
     * Method to retrieve and create a suitable MOID from the AttRef.
     *
     * @param ghostOid - the new OID for the MOID to be passed to to the
     * MgtServer.create(...) operation.
     * @param attribute - the attribute for which to obtain the AttRef.
     * @return if a resource does not exist when, calling the logic, a new
     * MOID, structured from the ghostOid param, is returned. If a resource
     * already exists the AttRefs MOID will be retrieved.
     * If anything goes wrong, the old MOID is returned.
     *
     */
    private MOID getAttRefMoid(String ghostOid, String attribute) {
        // The attribute is read through the derived MOID. If the query or create fails, this read
        // value is returned unchanged.
        MOID newMoid = (MOID)this.resource.getAttribute(
                new MOID(this.moid.getClassname(), ghostOid,
                        this.moid.getResourceId()), attribute);

        try {

            MOIDList list = context.getManagementServer().queryMBeans(newMoid);

            // An existing bean is reused. Otherwise one is created and its returned MOID is used.
            if (list.size() == 0)
                newMoid = context.getManagementServer().create(newMoid, null, null);
            else
                newMoid = (MOID)list.get(0);

        } catch (Exception e) {
            cat.error("Unable to get " + attribute + ".", e);
        }

        return newMoid;
    }

    /**
     * If Protection Channel (e.g. DCC#2) and Enabled FollowMSP, return the ifIndex
     * of the DCC found through the MSP related to the SDH port.
     */
    public Integer getIfIndex() {
        int mspUsage = readMspUsage();
        boolean followMSP = false;
        try {
            // If FollowMSP cannot be read, it stays false and the channel's own ifIndex is
            // returned.
            followMSP = ((Boolean)IMLookup.getMS().getAttribute(moid, ATTR_FOLLOWMSP)).booleanValue();
        } catch(OperationException e) {}
          catch(MBeanException e) {}

        if(mspUsage == MSPUSAGE_PROTECTION && followMSP && hasPPPEnabled(moid)) {

            String sdhIndex = moid.getObjectId().toString();
            // Strips the class prefix and the channel suffix: "dcc:3.1.2" gives SDH port
            // "sdh:3.1".
            sdhIndex = sdhIndex.substring(sdhIndex.indexOf(":")+1, sdhIndex.lastIndexOf("."));
            MOID mySdhMoid = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:"+sdhIndex, moid.getResourceId());

            try {
                RelationResult [] rr = context.getRelationService().getReferencedMBeans("*", "parent", mySdhMoid, "child", "no.dravivio.im.AXXEDGE.sdh.MSP");

                // Exactly one related MSP is required. Otherwise this falls through to the
                // channel's own ifIndex.
                if(rr.length == 1) {
                    String protDccOid = rr[0].getMOID().getObjectId().toString();
                    protDccOid = protDccOid.substring(protDccOid.indexOf(":")+1);
                    String myOid = moid.getObjectId().toString();
                    protDccOid = myOid.substring(0, myOid.indexOf(":")+1) + protDccOid;
                    // Keeps this channel's own suffix. For example, MSP "msp:5.2" seen from
                    // "dcc:3.1.2" gives "dcc:5.2.2".
                    protDccOid = protDccOid + ((myOid.endsWith(".1")) ? ".1" : ".2");

                    MOID protDccMoid = new MOID(moid.getClassname(), protDccOid, moid.getResourceId());
                    return (Integer)myCache.getAttribute(protDccMoid, ATTR_IFINDEX);
                }
            } catch (Exception ex) {
                cat.error("Unable to locate working DCC", ex);
            }
        }

        return (Integer)myCache.getAttribute(moid, ATTR_IFINDEX);
    }
    
    public AxxEnum getLapdRole() {
        Integer mode = (Integer)resource.getAttribute(moid, ATTR_MODE);
        // LapdRole applies only to OSI encapsulation. A missing mode falls through and is still
        // read.
        if(mode != null && mode.intValue() != MODE_OSIENCAP)
            return new AxxEnum(ENUM_NA, getContainerId());
        
        FeatureList flist = resource.getFeatures(false);
        if(flist.isEnabled(FEATURE_ROSI)) {
            // With rosi the role comes from a separate attribute and is shown through the OSI link
            // mode enum.
            Integer v = (Integer)resourceGetAttribute(moid, ATTR_ROSI_LAPDROLE);
            return new AxxEnum(v.intValue(), ENUM_ROSI_LAPDSTATUS, getContainerId());
        } 
        
        return (AxxEnum)defaultGetObject(ATTR_LAPDROLE);
    }

    public void setLapdRole(AxxEnum value) {
        
        FeatureList flist = resource.getFeatures(false);
        if(flist.isEnabled(FEATURE_ROSI)) {
            resourceSetAttribute(moid, ATTR_ROSI_LAPDROLE, new Integer(value.value()));
        } else
            defaultSetObject(ATTR_LAPDROLE, value);
        
    }

    public AxxEnum getOperStatus() {
        FeatureList flist = resource.getFeatures(false);
        // With rosi and OSI encapsulation, the oper status comes from the LAPD connection status
        // attribute.
        if(flist.isEnabled(FEATURE_ROSI)) {
            Integer mode = (Integer)resource.getAttribute(moid, ATTR_MODE);
            if(mode != null && mode.intValue() == MODE_OSIENCAP) {
                Integer v = (Integer)resourceGetAttribute(moid, ATTR_ROSI_LAPDSTATUS);
                return new AxxEnum(v.intValue(), ENUM_OPER_STATUS, getContainerId());
            }
        }
        
        return (AxxEnum) defaultGetObject(ATTR_OPERSTATUS);
    }

    public void onCreate() {
        super.onCreate();
        // Initialises pppMspProtection and dcc2Moid from the stored MspUsage.
        this.getProtection();
    }

    /** Deletes the referenced statistics and PPP encapsulation MBeans. */
    public void onDelete() {
        super.onDelete();
        ManagementServer server = context.getManagementServer();

        // Each reference is non-null only if the matching getter ran on this instance, so only
        // those beans are deleted.
        if (this.statistics != null)  ContainerUtil.delete(server, this.statistics.getMoid());
        if (this.statisticsProt != null) ContainerUtil.delete(server, this.statisticsProt.getMoid());
        if (this.pppEncapsulation != null) ContainerUtil.delete(server, this.pppEncapsulation.getMoid());
        if (this.pppEncapsulationProt != null) ContainerUtil.delete(server, this.pppEncapsulationProt.getMoid());
    }

    /**
     * Validates the user selected encapsulation against the user selected protection.
     */

    private void checkProtectingDcc() {
        int mspUsage = ((Integer)myCache.getAttribute(moid, ATTR_MSPUSAGE)).intValue();

        switch (mspUsage) {
            // Protection is gone: PPP is turned off on the DCC#2 remembered from before, and that
            // reference is dropped.
            case MSPUSAGE_UNPROT:
                // Protection is no longer used; disable PPP on DCC#2 if still enabled.
                if (this.dcc2Moid != null) {
                    if ( hasPPPEnabled(dcc2Moid) )
                        this.switchPPPMode(dcc2Moid, false);

                    dcc2Moid = null;
                }
                userPrompted = false;
                break;

            // This channel is itself the protection side, so there is no DCC#2 to mirror.
            case MSPUSAGE_PROTECTION:
                dcc2Moid = null;
                userPrompted = false;
                break;

            default:  // MSPUSAGE_WORKING and MSPUSAGE_PROTECTED
                // If protection is used (e.g. mspUsage is not 1), and we
                // change protection, check if we need to change the mode
                // of DCC#2 correspondingly

                this.pppMspProtection = true;
                dcc2Moid = getDCC2Moid();
                Integer lDcc2Mode = (Integer)myCache.getAttribute(dcc2Moid, ATTR_MODE);
                // FollowMSP on DCC#2 decides whether it is changed automatically.
                boolean followMSP = ((Boolean)myCache.getAttribute(dcc2Moid, ATTR_FOLLOWMSP)).booleanValue();

                switch (lDcc2Mode.intValue()) {
                    case MODE_NOTUSED:
                        // DCC#2 is not used.
                        if(followMSP)
                            this.switchPPPMode(dcc2Moid, true);
                        break;

                    case MODE_IPOVERDCC:
                        if(followMSP) {
                            // The MSP MOID is built from the first two index parts of this
                            // channel. Only when its Status reads 1 is PPP turned off and on
                            // again, which re-copies this channel's encapsulation to DCC#2.
                            MOID mspMoid = new MOID("no.dravivio.im.AXXEDGE.sdh.MSP", "msp:" + MOIDUtil.getIndexPart(moid, 1, 2), moid.getResourceId());
                            Integer test = (Integer)resource.getAttribute(mspMoid, "Status");
                            if(test != null && test.intValue() == 1) {
                                this.switchPPPMode(dcc2Moid, false);
                                this.switchPPPMode(dcc2Moid, true);
                            }
                        }

                        break;

                    // Instead of switching directly, the user is asked.
                    case MODE_OSIENCAP: {
                        // Ask the user whether to enable PPP on DCC#2
                        if (!userPrompted) {

                            // Derive channel type, slot and port from the DCC#2 OID.
                            String dcc2Oid = dcc2Moid.getObjectId().toString();
                            String chanType = dcc2Oid.endsWith(".1") ? "DCC-R" : "DCC-M";
                            String protSlot = dcc2Oid.substring(dcc2Oid.indexOf(":") + 1);
                            String protPort = dcc2Oid.substring(dcc2Oid.indexOf(":") + 1);
                            protSlot = protSlot.substring(0, protSlot.indexOf("."));
                            // Example: "dcc:5.3.2" gives DCC-M, slot "5" and port "3". Only one
                            // character is taken for the port.
                            protPort = protPort.substring(protPort.indexOf(".") + 1, protPort.indexOf(".") + 2);

                            // Set the instructions
                            StringBuffer text = new StringBuffer();
                            text.append("Automatic switch to PPP.\n\n");
                            text.append("Do you want to enable PPP for "); // Add channel Type info
                            text.append(chanType);
                            text.append(" on the \n\nMSP protection port [Slot ");
                            text.append(protSlot);
                            text.append(", Port ");
                            text.append(protPort);
                            text.append("] ?");

                            // If the user accepts, DCC#2 is set to PPP16 with IP over DCC. The
                            // second action does nothing.
                            AttributeList setAtts = new AttributeList();
                            setAtts.add(new Attribute(ATTR_IPENCAP, new AxxEnum(ENCAP_PPP16)));
                            setAtts.add(new Attribute(ATTR_MODE, new AxxEnum(MODE_IPOVERDCC)));

                            AttributeHolder holder = new AttributeHolder(dcc2Moid, setAtts, false);
                            ArrayList<AttributeHolder> holderList = new ArrayList<AttributeHolder>();
                            holderList.add(holder);

                            SetAttributesAction saa = new SetAttributesAction();
                            saa.setAttributes(holderList);

                            MgtActions actions = new MgtActions(new Msg(Msg.USER, 0, text.toString()));
                            actions.addActions(saa);
                            actions.addActions(new NoAction());

                            context.getUserContext().getCallback().callback(actions);

                            // Stops the prompt from repeating until a setter clears the flag.
                            userPrompted = true;
                            break;
                        }
                    }
                }
        }
    }

    /**
     * Used to get a suitable MOID for the Protection DCC (DCC#2) with correct
     * Slot/Port.
     *
     * @return the DCC#2 MOID, or null if no protection port is set.
     */

    public MOID getDCC2Moid() {
        StringBuffer dccOidBuffer = new StringBuffer();
        String myOid = this.moid.getObjectId().toString();
        // Example: "dcc:3.1.2" with MspProtSlot 4 and MspProtPort 2 gives "dcc:4.2.2". The channel
        // suffix is kept.
        dccOidBuffer.append(myOid.substring(0, myOid.indexOf(":") + 1));

        // If port is not used, the port will not be set.
        Integer protPort = (Integer)myCache.getAttribute(moid, ATTR_PROTPORT);

        // A missing MspProtPort means no protection port, so null is returned.
        if(protPort != null) {
            Integer protSlot = (Integer) myCache.getAttribute(moid, ATTR_PROTSLOT);
            dccOidBuffer.append(protSlot);
            dccOidBuffer.append(".");
            dccOidBuffer.append(protPort);
            dccOidBuffer.append(myOid.substring(myOid.lastIndexOf(".")));

            return new MOID(moid.getClassname(), dccOidBuffer.toString(), moid.getResourceId());
        }
        else return null;
    }

    /**
     * Decides if a DCC channel is using PPP: mode IP over DCC with
     * PPP16 or PPP32 encapsulation.
     */

    protected boolean hasPPPEnabled(MOID dccMoid) {

        // The encapsulation always comes from dccMoid. The mode comes from newMode while a mode
        // change is in progress.
        Integer lDccIpEncap = (Integer) myCache.getAttribute( dccMoid, ATTR_IPENCAP );
        Integer lDccMode = null;
        if(newMode != null)
            // The user is setting a new mode. This mode is stored in the
            // newMode field used for verification.
            lDccMode = (Integer)(newMode.getValue());
        else
            lDccMode = (Integer)myCache.getAttribute( dccMoid, ATTR_MODE );

        // Both values must be present. Only IP over DCC combined with PPP16 or PPP32 counts as
        // PPP.
        if ( lDccIpEncap != null && lDccMode != null && lDccMode.intValue() == MODE_IPOVERDCC )
            return (lDccIpEncap.intValue() == ENCAP_PPP16 || lDccIpEncap.intValue() == ENCAP_PPP32);

        else  return false;
    }

    /**
     * Enables or disables PPP mode on the given DCC.
     *
     * @param dcc2  - the DCC to change
     * @param enable    - true to set IP over DCC with this DCC's encapsulation, false to set not used
     */

    private void switchPPPMode(MOID dcc2, boolean enable) {

        AttributeList atts = new AttributeList();
        // DCC#2 gets this channel's encapsulation. When enabling, it must be present.
        Integer encapValue = (Integer) myCache.getAttribute(moid, ATTR_IPENCAP);

        if(enable) {
            atts.add(new Attribute(ATTR_MODE, MODE_IPOVERDCC));
            atts.add(new Attribute(ATTR_IPENCAP, encapValue.intValue()));
        } else
            atts.add(new Attribute(ATTR_MODE, MODE_NOTUSED));

        // Failures are only logged. The caller continues as if DCC#2 had been switched.
        try {
            resource.setAttributes(dcc2, atts);
        }  catch (Exception ex) {
            cat.error("Unable to switch state on DCC#2 [" + dcc2 + "]. Caught " +
                    ex.getClass().getName() + ":" + ex.getMessage());
        }
    }

    /**
     * Rewrites the error message when a Follow MSP change on the working port
     * is rejected.
     *
     */
    
    public AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException
    {
        RemoteException re2 = null;
        try
        {
            AttributeList atts = super.setAttributes(attributes);
            return atts;
        }
        catch(RemoteException re)
        {
            String msg = re.getMessage();
            // Detected by matching the text "DcnIpOverDccFollowMsp" in the message. Every other
            // error is rewrapped with its own message and the cause kept.
            if(msg.indexOf("DcnIpOverDccFollowMsp") != -1)
            {String msg2 =
                "Not allowed to change Follow MSP for working " +
                "\nport when protection port is in use." +
                "\nPlease change protection port to \u2018not used\u2019 " +
                "\nbefore enable working port's Follow MSP";
                re2 = new RemoteException(msg2, re);}
            else
                re2 = new RemoteException(re.getMsg(), re);

            throw re2;
        }
    }
    
    /**
     * Clears the local attribute cache after each read.
     *
     */
    
    public AttributeList getAttributes(String[] attributes) {
        AttributeList atts = super.getAttributes(attributes);
        // Runs after every read.
        myCache.clear();
        return atts;
    }

    //*************************************************
    //  Local cache used during validation
    //*************************************************

    public class AttCache {
        private HashMap cache = new HashMap();

        public Object getAttribute(MOID m, String attribute) {

            Object rc = null;

            try {
                // A RemoteException returns null, which callers treat as the attribute not being
                // set.
                rc = resource.getAttribute(m, attribute, true);
            }
            catch(RemoteException re) {}

            return rc;
        }

        public void clear ()  {cache.clear();}
    }
}
