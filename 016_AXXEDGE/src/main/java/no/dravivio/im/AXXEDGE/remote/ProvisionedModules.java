/*
 * Manages which remote module a port expects and reports the expected module, installed module and
 * service state as enums. setExpectedModule creates, deletes or recreates the remote's row through
 * the shared resource and refreshes the remote group via callSynchLoader. It then rewrites the
 * port's DCC settings, and alarm settings when enabling, in updateRemoteModuleSettings. The
 * getters fall back to defaults when a read fails or returns null. getExpectedModule swaps the
 * none value for a 999 marker when the port is already used for T0, T4 or MSP.
 */
package no.dravivio.im.AXXEDGE.remote;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

public class ProvisionedModules extends DefaultDynamicMBean{

    private static Logger log=Logger.getLogger("im.AXXEDGE.remote.ProvisionedModules");
    public static final String ATTR_AXX10_EXPMOD="AXX10_ExpectedModule";
    public static final String ATTR_AXX10_INSMOD="AXX10_InstalledModule";
    public static final String ATTR_AXX10_SERVSTATE="AXX10_ServiceState";

    public static final String ATTR_AXX10_ROWSTATUS = "AXX10_RowStatus";
    private static final String ATTR_EDGE_INSALL_STATE="InstallState";
    private static final String ATTR_EDGE_EXP_INSTALLED="ExpOrInstModule";

    public static final String ATTR_PORT_T0USAGE="Port_T0SyncUsage";
    public static final String ATTR_PORT_T4USAGE="Port_T4SyncUsage";
    public static final String ATTR_PORT_MSPUSAGE="Port_MspUsage";

    /**
     * Fetched together in one call by checkPort; values are then picked out by name.
     */
    public static final String []CHECK_ATTS = new String [] {ATTR_PORT_T0USAGE, ATTR_PORT_T4USAGE, ATTR_PORT_MSPUSAGE};

    private static final String ENUM_EXPMOD="no.dravivio.im.AXXEDGE.remote.ProvisionedModules:ExpectedModule";
    private static final String ENUM_INSTMOD="no.dravivio.im.AXXEDGE.remote.ProvisionedModules:InstalledModule";
    private static final String ENUM_SERVSTATE="no.dravivio.im.AXXEDGE.remote.ProvisionedModules:ServiceState";

    /**
     * Expected-module codes: 2 and 3 match the ExpectedType values the AXX10 and AXX11 loaders
     * filter on. SYNC_FREE and MSP_FREE are the usage values that checkPort treats as unused.
     */
    private static final int RM_NONE=0;
    private static final int AXX10_BASIC=2;
    private static final int AXX11=3;
    private static final int SYNC_FREE=1;
    private static final int MSP_FREE=1;

    /**
     * Both module types map to this one group, so callSynchLoader queries the same group for
     * either.
     */
    private static final String AXX10_BASIC_GRCLASS="no.dravivio.im.AXX10.AXX10Group";
    private static final String AXX10_BASIC_GROID="<AXX10>remoteGroup";

    public ProvisionedModules(MBeanInfo info){
        super(info);
    }

    /**
     * Dispatches on the numeric enum value: 999 is accepted and ignored, and any other unknown
     * value is only logged.
     */
    public void setExpectedModule(AxxEnum val){
        Object test = null;

        switch(val.value()){

        case RM_NONE:
        //Remove the remote
            try{
                // A RemoteException leaves test null, which counts as no existing row.
                test=resource.getAttribute(moid, ATTR_AXX10_ROWSTATUS, true);
            }catch(RemoteException re){
            }
            // Only an existing row is deleted and its group reloaded; the settings are reset even
            // when no row existed.
            if(test != null){
                resource.setAttribute(moid, ATTR_AXX10_ROWSTATUS, new Integer(6));
                //Updating MO Group
                callSynchLoader(moid, AXX10_BASIC);
            }

            //Set module parameters
            updateRemoteModuleSettings(false, RM_NONE);

            break;

        case AXX10_BASIC:
        case AXX11:
            //Test if already configured otherwise create the row
            try{
                test=resource.getAttribute(moid, ATTR_AXX10_ROWSTATUS, true);
            }catch(RemoteException re){
            }
            // With no row yet, the expected module and row status 4 go in one set, so the row is
            // never created without its module value.
            if(test == null){
                AttributeList newRowAttributes = new AttributeList();
                newRowAttributes.add(new Attribute(ATTR_AXX10_EXPMOD, val.value()));
                newRowAttributes.add(new Attribute(ATTR_AXX10_ROWSTATUS, 4)); // createAndGo
                //Set new value
                resource.setAttributes(moid, newRowAttributes);
                callSynchLoader(moid, val.value());
            }else
            {
                Integer currModule=(Integer)resource.getAttribute(moid, ATTR_AXX10_EXPMOD, true);
                // If the same module is already configured, the row is untouched and only the
                // settings below are rewritten.
                if(currModule.intValue() != val.value())
                {
                    //Delete row
                    resource.setAttribute(moid, ATTR_AXX10_ROWSTATUS, new Integer(6));
                    try{
                        // Blocks the calling thread for five seconds between the delete and the
                        // create; an interrupt only ends the wait early.
                        Thread.sleep(5000);
                    }catch(Exception e){}
                    //Set new value
                    AttributeList newRowAttributes = new AttributeList();
                    newRowAttributes.add(new Attribute(ATTR_AXX10_EXPMOD, val.value()));
                    newRowAttributes.add(new Attribute(ATTR_AXX10_ROWSTATUS, 4)); // createAndGo
                    resource.setAttributes(moid, newRowAttributes);
                    callSynchLoader(moid, val.value());
                }

            }
            //Set module config
            updateRemoteModuleSettings(true, val.value());

            break;

        case 999:
            //This value is used when port is needed for t4/T0 or MSP
            break;

        default:
            log.error("setExpectedModule: Unknown moduletype ["+val.value()+"]");
            break;
        }

        return;
    }

    public AxxEnum getExpectedModule(){
        // A missing or unreadable value defaults to 0, the none code, which then triggers the port
        // check.
        AxxEnum value = _getModuleValue(ATTR_AXX10_EXPMOD, ENUM_EXPMOD, 0);

        if(value.value() == RM_NONE)
        {
            // possible condition when port usage not to be expected module
            value=checkPort(value);
        }

        return value;
    }

    public AxxEnum getInstalledModule(){
        Integer attVal = null;
        try{
            // Install state chooses the source: 1 and 4 read the installed module, 3 reads the
            // expected-or-installed value, and any other state leaves no value.
            Integer insVal = (Integer)resource.getAttribute(moid, ATTR_EDGE_INSALL_STATE, true);
            if(insVal != null)
            {
                switch(insVal.intValue())
                {
                case 1: //installed
                case 4: //downloading
                    attVal = (Integer)resource.getAttribute(moid, ATTR_AXX10_INSMOD, true);
                    break;
                case 3: //missing/incompatible
                    attVal = (Integer)resource.getAttribute(moid, ATTR_EDGE_EXP_INSTALLED, true);
                    break;
                case 0: //not installed
                case 2: //not enabled
                case 5: //faulty
                    default:
                    break;
                }
            }
        }catch(RemoteException re){
        }

        //Default value if not read or value is 1
        if(attVal == null || attVal.intValue() == 1)
        {
            // For example, install state 0, a failed read or a module value of 1 all report 10.
            attVal = new Integer(10);
        }

        // Unlike _getModuleValue, this enum is built without the container id.
        return new AxxEnum(attVal.intValue(),ENUM_INSTMOD);
    }

    public AxxEnum getServiceState(){
        // A missing service state reports 10.
        return _getModuleValue(ATTR_AXX10_SERVSTATE, ENUM_SERVSTATE, 10);
    }

    /**
     * Reads one Integer attribute and wraps it in the named enum with this bean's container id. A
     * RemoteException is logged at debug level and, like null, yields nullValue.
     */
    protected AxxEnum _getModuleValue(String attr, String enumId, int nullValue){
        Integer attVal = null;
        try{
            attVal = (Integer)resource.getAttribute(moid, attr, true);
        }catch(RemoteException re){
            log.debug("_getModuleValue", re);
        }
        if(attVal == null) attVal = new Integer(nullValue);
        return new AxxEnum(attVal.intValue(), enumId, getContainerId());
    }

    private AxxEnum checkPort(AxxEnum origValue)
    {
        // If the whole read returns null, origValue is returned unchanged.
        AttributeList checkVals=resource.getAttributes(moid,CHECK_ATTS, true);
        if(checkVals!=null){
            Object t0Check=checkVals.getValue(ATTR_PORT_T0USAGE);
            // Checks run T0, then T4, then MSP, and the first usage other than free wins, so a
            // port used for both T0 and MSP reports T0. Null or non-Integer values count as free.
            if(t0Check != null && t0Check instanceof Integer && ((Integer)t0Check).intValue() != SYNC_FREE)
            {
                //Port used as t0 source
                //Set 999-valued enumerator
                AxxEnumConstraint enumConstr = new AxxEnumConstraint();
                enumConstr.addValue(999, "not applicable (port used as T0 Source)", "");
                // The returned enum carries its own one-entry constraint, so the value 999 is
                // described by this reason text.
                AxxEnum e=new AxxEnum(999);
                e.setDynamicConstraint(enumConstr);
                return e;
            }
            Object t4Check=checkVals.getValue(ATTR_PORT_T4USAGE);
            if(t4Check != null && t4Check instanceof Integer && ((Integer)t4Check).intValue() != SYNC_FREE)
            {
                //Port used as t4 source
                //Set 999-valued enumerator
                AxxEnumConstraint enumConstr = new AxxEnumConstraint();
                enumConstr.addValue(999, "not applicable (port used as T4 Source)", "");
                AxxEnum e=new AxxEnum(999);
                e.setDynamicConstraint(enumConstr);
                return e;
            }
            Object mspCheck=checkVals.getValue(ATTR_PORT_MSPUSAGE);
            if(mspCheck != null && mspCheck instanceof Integer && ((Integer)mspCheck).intValue() != MSP_FREE)
            {
                //Port used in MSP
                //Set 999-valued enumerator
                AxxEnumConstraint enumConstr = new AxxEnumConstraint();
                enumConstr.addValue(999, "not applicable (port used in MSP)", "");
                AxxEnum e=new AxxEnum(999);
                e.setDynamicConstraint(enumConstr);
                return e;
            }
        }

        return origValue;
    }

    private void updateRemoteModuleSettings(boolean enableForRemote, int rm_type)
    {
        // The DCC object's id is this port's id with .1 appended, under the same resource.
        String dcc_r_oid=moid.getObjectId() + ".1";

	MOID dcc_r = new MOID("no.dravivio.im.AXXEDGE.sdh.DCC", dcc_r_oid, moid.getResourceId());
	AttributeList setVals = new AttributeList();
	// Mode is 4 when a remote is expected and 1 for none; IP encapsulation is set to 2 in both
	// cases.
	Integer modeVal = enableForRemote?new Integer(4):new Integer(1);
	Integer encapVal = new Integer(2);
	setVals.add("Mode", modeVal);
	setVals.add("IpEncapsulation", encapVal);
	resource.setAttributes(dcc_r, setVals);

        if(enableForRemote)
        {
            // enable the alarm config for remote
            MOID rm_alarm = new MOID("no.dravivio.im.AXX10.device.AlarmConfig", "<AXX10>"+this.moid.getObjectId().getId(), moid.getResourceId());
            resource.setAttribute(rm_alarm, "AlarmReporting", new Integer(1));
        }
    }
    /**
     * Static, so any caller can trigger a reload; only the resource id of the given MOID is used.
     * Types 2 and 3 query the group MBean on the management server, and any other type queries
     * nothing and logs an error.
     */
    public static void callSynchLoader(MOID moid, int expModType)
    {
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer server = (ManagementServer)locator.lookup("ManagementServer", true);
        // get the correct module class and groupid
        String groupClass = null;
        String groupOid = null;

        switch(expModType)
        {
            case AXX10_BASIC:
            case AXX11:
            groupClass=AXX10_BASIC_GRCLASS;
            groupOid=AXX10_BASIC_GROID;
            break;

            default:
        // nothing to call
        }

        if(groupClass!=null && groupOid!=null){
            server.queryMBeans(new MOID(groupClass, groupOid, moid.getResourceId()));
        }
        else
        {
            log.error("Unable to identify the module group. Value="+expModType);
        }
    }
}
