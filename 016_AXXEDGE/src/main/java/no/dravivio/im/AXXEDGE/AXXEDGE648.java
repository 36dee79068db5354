/*
 * Manages one AXXEDGE element as equipment and routes its notifications. State-change
 * notifications update the connection and synch flags. Device status notifications become
 * attribute-value-change notifications when the native name or the polled software version
 * changes. Event 89.89.12 configuration notices go to a Restart MBean, and other notifications are
 * forwarded to the context's handler. updateFeatures runs on creation, on reconnect and on a false
 * init event. It reads licence, VLAN, spanning tree, system mode and software bank attributes and
 * switches the unlocked features. getRole maps the UMA session user's category to a role, and
 * onDelete ends the UMA session.
 */
package no.dravivio.im.AXXEDGE;

import java.io.IOException;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.StringUtil;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.ShutdownInProgressException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.uma.UmaClient;
import no.dravivio.il.uma.UmaException;
import no.dravivio.im.AXXEquipment;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.DeviceStatusNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.StateChangeNotification;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.apache.log4j.Category;

public class AXXEDGE648 extends AXXEquipment implements IMC {
    private static Category cat = Category.getInstance("im.AXXEDGE.AXXEDGE648");

    /**
     * Class of the Restart MBean that is looked up under this element's resource id when a
     * configuration download event arrives.
     */
    private static final String R_CLASS = "no.dravivio.im.common.Restart";

    private static final String ATTS_CONNECTED = "Connected";
    private static final String ATTS_INSYNCH = "InSynch";
    private static final String ATTS_NATIVENAME = "NativeName";

    protected static final String ATTS_FEATURE = "FeatureRelease";
    protected static final String ATTS_VLANTYPE = "VlanType";
    protected static final String ATTS_VLANMAX = "VlanMaxEntries";
    protected static final String ATTS_STPTYPE = "StpType";
    protected static final String ATTS_SYSMODE = "SystemMode";

    private static final String ATTS_BANK = "OperBank";
    private static final String ATTS_B1PNR = "Bank1productNumber";
    private static final String ATTS_B2PNR = "Bank2productNumber";
    private static final String ATTS_B1ICS = "Bank1ics";
    private static final String ATTS_B2ICS = "Bank2ics";

    private static final String ATTS_SWPNR = "ProductNumber";
    private static final String ATTS_SWICS = "Ics";

    /**
     * Attributes fetched together by readSwVersion: the operative bank and the product number and
     * ICS of each bank.
     */
    private static final String[] ATTS_SWATTLIST = {
            ATTS_BANK, ATTS_B1PNR, ATTS_B2PNR, ATTS_B1ICS, ATTS_B2ICS
    };

    /**
     * Only handleNotification writes these flags, from attributes carried by state-change
     * notifications.
     */
    protected boolean connected = false;
    protected boolean inSynch = false;
    /**
     * Set only at the end of an updateFeatures run that gets past the connection check.
     */
    protected boolean featuresInited = false;


    /**
     * Last reported values, compared against new readings so that an AVC is sent only on change;
     * all three start empty.
     */
    protected String nativeName = "";
    protected String swPnr = "";
    protected String swIcs = "";


    public AXXEDGE648(MBeanInfo info) {
        super(info);
    }

    /**
     * Returns the text "true" or "false" of the synch flag last received.
     */
    public String getSynchronized() {
        return Boolean.valueOf(inSynch).toString();
    }

// API
// --------------------------------------------------------------------------

    public void handleNotification(Notification notification, Object handback) {
        // If Connected or InSynch attributes changed
        if (notification instanceof StateChangeNotification) {
            // Each flag is applied only if its attribute is present, so a notification carrying
            // just one of them leaves the other unchanged.
            StateChangeNotification scn = (StateChangeNotification) notification;
            AttributeList attrs = scn.getAttributeList();

            Attribute cAttr = attrs.getAttribute(ATTS_CONNECTED);
            if (cAttr != null) {
                connected = cAttr.getBooleanValue();
            }

            Attribute sAttr = attrs.getAttribute(ATTS_INSYNCH);
            if (sAttr != null) {
                inSynch = sAttr.getBooleanValue();
            }
        }

        // Check if we got a configuration update (eventId = 89.89.12)
        if (notification instanceof EventNotification) {
            final EventNotification en = (EventNotification) notification;
            // Enterprise specific events are consumed here and not forwarded
            if (en.getEventId() != null && en.getEventId().startsWith("89.89.")) {
                // The text after "89.89." is parsed, so "89.89.12" gives 12. A suffix that is not
                // a plain integer throws NumberFormatException out of this method, and
                // handleNotifications logs it and goes on.
                int specType = Integer.parseInt(en.getEventId().substring(6));
                switch (specType) {
                    case 12:
                        String methodName = null;
                        Object[] args = null;
                        String[] sigs = null;
                        // Matching "onfiguration" accepts both "Configuration" and
                        // "configuration". Any other description leaves methodName null, so the
                        // event is consumed without invoking anything.
                        if (en.getDescription().indexOf("onfiguration") != -1) {
                            methodName = "cdbDownloadComplete";
                        }
                        if (methodName != null) {
                            ManagementServer server = context.getManagementServer();
                            // Only the first Restart MBean of this NE is invoked. With none registered,
                            // the configuration event is dropped without a log entry.
                            MOIDList lList = server.queryMBeans(new MOID(R_CLASS, null, moid.getResourceId()));
                            if (lList.size() != 0) {
                                MOID restart = (MOID) lList.get(0);
                                // There should be only one
                                try {
                                    // Invoked with null arguments and signature, meaning no
                                    // parameters. Only MBeanException is caught and logged.
                                    server.invoke(restart, methodName, args, sigs);
                                } catch (MBeanException ex) {
                                    cat.error("Unable to trigger restart after config download.", ex);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning here keeps every 89.89.* event from reaching the forwarding step at
                // the end.
                return;
            }
        }
        // Translate DeviceStatusNotifications to an AVC if some attributes
        // have changed. The native name comes from getMap, the software
        // version is polled from the device
        if (notification instanceof DeviceStatusNotification) {
            DeviceStatusNotification dsn = (DeviceStatusNotification) notification;
            // A missing or unchanged native name adds nothing; a new one is stored before it is
            // reported.
            String nn = (String) dsn.getMap().get(ATTS_NATIVENAME);
            AttributeList attList = new AttributeList();
            if (nn != null && !nn.equals(nativeName)) {
                nativeName = nn;
                attList.add(new Attribute(ATTS_NATIVENAME, nn));
            }
            // The software version is polled from the device only when the resource has the
            // swversionpoll feature.
            if (context.getResource().getFeatures(true).containsKey("swversionpoll")) {
                String[] swInfo = readSwVersion();
                // readSwVersion returns null when the bank attribute is absent. A change in either
                // the product number or the ICS reports both values.
                if (swInfo != null && (!swInfo[0].equals(swPnr) || !swInfo[1].equals(swIcs))) {
                    swPnr = swInfo[0];
                    swIcs = swInfo[1];
                    attList.add(new Attribute(ATTS_SWPNR, swPnr));
                    attList.add(new Attribute(ATTS_SWICS, swIcs));
                }
            }
            // The AVC is sent only when at least one attribute changed, and it goes out before the
            // original notification, which is still forwarded below.
            if (attList.size() > 0) {
                long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
                AVCNotification avc = new AVCNotification(moid, seq, attList);
                // forward it to the management server
                notificationListener = context.getNotificationHandler();
                if (notificationListener != null) {
                    notificationListener.handleNotification(avc, handback);
                }
            }
        }
        // Forward notifications to the management server
        notificationListener = context.getNotificationHandler();
        if (notificationListener != null) {
            notificationListener.handleNotification(notification, handback);
        }
    }

    /**
     * Each notification is handled on its own; an exception is logged and the loop goes on with
     * the next one.
     */
    public void handleNotifications(List notifications, Object handback) {
        Iterator iter = notifications.iterator();
        while (iter.hasNext()) {
            try {
                handleNotification((Notification) iter.next(), handback);
            } catch (Exception ex) {
                cat.error("handleNotifications caught " + ex.getClass().getName(), ex);
            }
        }
    }

    /**
     * Called immediately after an MBean is added to the server. The MBean will
     * not be registered until this method completes. If this method throws any
     * exception the class will not be registered.
     * <p>
     * This operation is performed synchronously so care should be taken not to
     * cause lengthy operations in this method
     */
    public void onCreate() {
        // Features are updated before the native name and software version are read, so those
        // reads happen after the feature list has been adjusted.
        super.onCreate();
        updateFeatures();
        // Initiate some own values
        try {
            // On CommunicationException (logged at info) or SystemException (logged as error),
            // nativeName keeps its empty start value.
            nativeName = (String) context.getResource().getAttribute(moid, ATTS_NATIVENAME);
        } catch (CommunicationException ce) {
            cat.info("Retrived native name:" + ce.getMessage());
        } catch (SystemException se) {
            cat.error("Could not retrieve native name: ", se);
        }
        if (context.getResource().getFeatures(true).containsKey("swversionpoll")) {
            // The starting values are stored without sending an AVC, so the first device status
            // notification reports only later changes.
            String[] swInfo = readSwVersion();
            if (swInfo != null) {
                swPnr = swInfo[0];
                swIcs = swInfo[1];
            }
        }

    }

    /**
     * Called immediately before an MBean is deleted from the server. If this
     * method throws any exception the MBean will still be deleted.
     * <p>
     * This operation is performed synchronously so care should be taken not to
     * cause lengthy operations in this method
     */
    public void onDelete() {
        super.onDelete();

        // Need to end Uma sessions when agent unregisters devices
        try {
            // The id part of the resource id is the key of the UMA client registry, also used by
            // getRole.
            String ipAddress = getId().getResourceId().getId();

            if (UmaClient.isClientOf(ipAddress)) {
                UmaClient uc = UmaClient.getClient(ipAddress);

                // The client is removed from the registry before the session is ended, so getRole
                // no longer finds it even if endSession fails.
                UmaClient.removeClient(ipAddress);
                uc.endSession();
            }
        } catch (UmaException e) {
            // UmaException becomes RemoteException and IOException becomes CommunicationException;
            // per the method contract, deletion still goes ahead.
            throw new RemoteException("Failed to end Uma session", e);
        } catch (IOException e) {
            throw new CommunicationException("Failed to end Uma session", e);
        }

    }

    public void updateFeatures() {

        // Write access stays true when no WriteAccessPoller exists for this resource or when
        // reading it fails.
        boolean writeAccess = true;
        MOID writeAccessPoller = IMLookup.queryOne(
                new MOID("no.dravivio.im.AXXEDGE.device.WriteAccessPoller", null, moid.getResourceId()));
        if (writeAccessPoller != null) {
            try {
                writeAccess = ((Boolean) IMLookup.getMS().getAttribute(writeAccessPoller, "CurrentWriteAccess")).booleanValue();
            } catch (OperationException oe) {
                cat.error(oe, oe);
            } catch (MBeanException mbe) {
                cat.error(mbe, mbe);
            }
        }
        // With systemadminaccessprotection enabled, the write-related features follow the device's
        // write access; otherwise they are set true. setFeatureStatus skips undefined or locked
        // features.
        if (getFeatureStatus("systemadminaccessprotection")) {
            setFeatureStatus("comwiz", writeAccess);
            setFeatureStatus("ethernetserviceswiz", writeAccess);
            setFeatureStatus("swdownload", writeAccess);
            setFeatureStatus("nim", writeAccess);
            setFeatureStatus("mspcreate", writeAccess);
            setFeatureStatus("sdhstructuring", writeAccess);
            setFeatureStatus("write_access", writeAccess);
            setFeatureStatus("wanxc", writeAccess);
            setFeatureStatus("bulktransfer", writeAccess);
        } else {
            setFeatureStatus("comwiz", true);
            setFeatureStatus("ethernetserviceswiz", true);
            setFeatureStatus("swdownload", true);
            setFeatureStatus("nim", true);
            setFeatureStatus("mspcreate", true);
            setFeatureStatus("sdhstructuring", true);
            setFeatureStatus("wanxc", true);
            setFeatureStatus("bulktransfer",true);
            setFeatureStatus("write_access", true);
            setFeatureStatus("ethernetserviceswiz", true);
        }

        ManagedResource res = context.getResource();
        // When disconnected, the device reads are skipped, which leaves the derived features, the
        // cache query and featuresInited as they were.
        if (!res.isConnected())
            return;

        String cl = "no.dravivio.im.AXXEDGE.device.FeatureTable";
        RID rid = res.getRID();
        // Rows 1, 2 and 3 of the feature table give the bridge, router and osi licences; a
        // FeatureRelease above zero counts as licensed.
        MOID bridgeMOID = new MOID(cl, "axxEdgeDeviceFeatureEntry:1", rid);
        MOID routerMOID = new MOID(cl, "axxEdgeDeviceFeatureEntry:2", rid);
        MOID osiMOID = new MOID(cl, "axxEdgeDeviceFeatureEntry:3", rid);

        boolean bridge = false;
        boolean router = false;
        boolean osi = false;
        try {
            Integer bridgeLic = (Integer) res.getAttribute(bridgeMOID, ATTS_FEATURE);
            Integer routerLic = (Integer) res.getAttribute(routerMOID, ATTS_FEATURE);
            Integer osiLic = (Integer) res.getAttribute(osiMOID, ATTS_FEATURE);
            // These assignments follow all three reads, so a failure on any one read leaves
            // bridge, router and osi all false.
            bridge = bridgeLic != null && bridgeLic.intValue() > 0;
            router = routerLic != null && routerLic.intValue() > 0;
            osi = osiLic != null && osiLic.intValue() > 0;
        } catch (CommunicationException ce) {
            cat.info("No connection, assume no bridge, router and osi license");
        } catch (ShutdownInProgressException sipe) {
            // Shutdown is rethrown so the update aborts instead of falling back to the unlicensed
            // defaults.
            throw sipe;
        } catch (SystemException se) {
            cat.error("Assume no bridge, router and osi license", se);
        }

        // rosi defaults to false; if it is defined it is used instead of osi
        boolean rosi = false;
        if( res.getFeatures(false).isDefined("rosi") )  {
            rosi = true;
            osi  = false;
        }

        setFeatureStatus("bridge", bridge);
        setFeatureStatus("router", router);
        setFeatureStatus("osi", osi);
        setFeatureStatus("rosi", rosi);
        // bridgeqos needs a bridge without a router, so bridge and router both licensed give
        // bridgeqos false and ipqos true; both may be cleared again by the l3qos check.
        setFeatureStatus("bridgeqos", bridge && !router);
        setFeatureStatus("ipqos", router);


        // Per Port and Per Protocol Tag type is only in bridges
        // It means a switch
        boolean perProtAndPort = false;
        String clVlanType = "no.dravivio.im.AXXEDGE.bridge.VLANType";
        MOID vlanTypeMOID = new MOID(clVlanType, "VlanType.bridge", rid);
        try {
            Integer vlanType = (Integer) res.getAttribute(vlanTypeMOID, ATTS_VLANTYPE);
            // Only VlanType 2 enables the feature; null, other values or a failed read leave it
            // false.
            perProtAndPort = vlanType != null && vlanType.intValue() == 2;
        } catch (CommunicationException ce) {
            cat.info("No connection, assume per Prot and Port is false");
        } catch (ShutdownInProgressException sipe) {
            throw sipe;
        } catch (SystemException se) {
            cat.error("Assume per Prot and Port is false", se);
        }

        setFeatureStatus("perportandprot", perProtAndPort);

        // MAC multicast configuration is disabled if there are more than 3999 MAC
        // entries in the managed system MAC table.
        boolean macMultEnable = false;
        try {
            Integer macMultType = (Integer) res.getAttribute(vlanTypeMOID, ATTS_VLANMAX);
            // The value 3999 enables MAC multicast, while 4000, null or a failed read disables it.
            macMultEnable = macMultType != null && macMultType.intValue() < 4000;
        } catch (CommunicationException ce) {
            cat.info("No connection, assume no MAC Multicast");
        } catch (ShutdownInProgressException sipe) {
            throw sipe;
        } catch (SystemException se) {
            cat.error("Assume no MAC Multicast", se);
        }

        setFeatureStatus("macmulticast", macMultEnable);


        boolean stpDevice = false;
        boolean stpVlan = false;
        try {
            String clStpType = "no.dravivio.im.AXXEDGE.bridge.SpanningTree";
            MOID stpTypeMOID = new MOID(clStpType, "SpanningTree.bridge", rid);
            Integer stpType = (Integer) res.getAttribute(stpTypeMOID, ATTS_STPTYPE);
            // StpType 1 gives stpdevice and 2 gives stpvlan, so at most one is true; other values
            // or a failed read leave both false.
            stpDevice = stpType != null && stpType.intValue() == 1;
            stpVlan = stpType != null && stpType.intValue() == 2;
        } catch (CommunicationException ce) {
            cat.info("No connection, assume not SpanningTree per Device and per VLAN");
        } catch (ShutdownInProgressException sipe) {
            throw sipe;
        } catch (SystemException se) {
            cat.error("Assume not SpanningTree per Device and per VLAN", se);
        }

        setFeatureStatus("stpdevice", stpDevice);
        setFeatureStatus("stpvlan", stpVlan);

        // Read the system mode and update the ipun and ip features from it
        // (2 = ipun, otherwise ip).

        if (res.getFeatures(true).containsKey("axxedge_2_0")) {
            // The system mode is read only when the axxedge_2_0 feature is present; without it,
            // ipun and ip are not touched here.
            Integer systemMode = null;
            try {
                String clIpun = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces";
                MOID ipunMOID = new MOID(clIpun, "managementInterfaces", rid);
                systemMode = (Integer) res.getAttribute(ipunMOID, ATTS_SYSMODE);
            } catch (CommunicationException ce) {
                cat.info("No connection, using IP");
            } catch (ShutdownInProgressException sipe) {
                throw sipe;
            } catch (SystemException se) {
                cat.error("Assuming IP", se);
            }
            if (systemMode == null) {
                cat.error("Unable to read SystemMode for " + rid + ". Using IP");
                // A failed or null read falls back to mode 1, which enables ip and disables ipun.
                systemMode = new Integer(1);
            }
            // Mode 2 gives ipun true and ip false; any other value, for example 1 or 3, gives ip
            // true.
            setFeatureStatus("ipun", systemMode.intValue() == 2);
            setFeatureStatus("ip", systemMode.intValue() != 2);

            //Turn OFF incompatible features based on what was just activated
            if ((systemMode.intValue() == 2) && osi) {
                // Only mode 2 clears osi, and only mode 1 clears rosi, so mode 3 enables ip but
                // keeps rosi. osi here already includes the rosi override above.
                osi = false;
                setFeatureStatus("osi", osi);
            } else if ((systemMode.intValue() == 1) && rosi) { //Turn OFF ROSI feature if incompatible IP is activated
                rosi = false;
                setFeatureStatus("rosi", rosi);
            }
        }
        // mcnwiz copies the stored ip status, which may come from an earlier run when axxedge_2_0
        // is absent.
        setFeatureStatus("mcnwiz", getFeatureStatus("ip"));

        boolean showIp = true;
        if (res.getFeatures(false).containsKey("showip")) {
            showIp = getFeatureStatus("showip");
            // If ipun is enabled and router not enabled and showip is not locked
            // then we change showip to false
            boolean ipun = res.getFeatures(false).getFeature("ipun").isEnabled();
            if (!res.getFeatures(false).getFeature("showip").isLocked()) {
                // For an unlocked showip, the value is !ipun || router: ipun on with router off
                // gives false, and router on gives true. A locked showip is only read.
                showIp = !ipun || router;
                setFeatureStatus("showip", showIp);
            }
        }

        // Without l3qos both bridgeqos and ipqos are disabled
        boolean l3qos = res.getFeatures(false).isEnabled("l3qos");
        if (!l3qos) {
            setFeatureStatus("bridgeqos", false);
            setFeatureStatus("ipqos", false);
        }

        // Temporary hack to fix axxedge_03
        // Fetch the OperBank and switch on product number accordingly to fetch the activ icsversion.
        int hackInt = Integer.MAX_VALUE;
        // hackInt stays Integer.MAX_VALUE when the version cannot be resolved, so every version
        // test below then passes.
        String icsString = null;
        try {
            String swClass = "no.dravivio.im.AXXEDGE.device.DeviceSoftware";
            MOID swMOID = new MOID(swClass, "axxEdgeSwdlDeviceInventoryEntry:1", rid);
            Integer operBank = (Integer) retryGetIfNull(swMOID, ATTS_BANK, 3000L, 1000L);
            // OperBank 1 selects Bank1ics; any other value selects Bank2ics. A null bank throws
            // inside the try and is logged by the generic handler.
            String bankNr = operBank.intValue() == 1 ? ATTS_B1ICS : ATTS_B2ICS;
            icsString = ((String) retryGetIfNull(swMOID, bankNr, 3000L, 1000L)).trim();
            String numberPart = icsString;
            // Single-character ICS strings leave hackInt unchanged. "05" takes the second
            // character and gives 5. "12" gives 12, and "123", being undotted and longer than two,
            // gives 12 + 1 = 13. Dotted strings are split by StringUtil.
            if (numberPart.length() > 1) {
                if (icsString.startsWith("0")) {
                	numberPart = icsString.substring(1,2);
                	hackInt = Integer.parseInt(numberPart);
                }
                else if (icsString.indexOf('.') == -1)	//Not dotted - get first two digits
                {
                	numberPart = icsString.substring(0,2);
                	int labVersion = icsString.length() > 2 ? 1 : 0;
                	hackInt = Integer.parseInt(numberPart) + labVersion;
                }
                else {
                	numberPart = StringUtil.substring(icsString, '.', 1);
                	hackInt = Integer.parseInt(numberPart);
                }
            }
        } catch (NumberFormatException nfe) {
            cat.warn("Unable to resolve SW Version. Got ICS: " + icsString.trim() + ". (" + moid.getResourceId() +
                    ")");
        } catch (ShutdownInProgressException sipe) {
            throw sipe;
        }
        catch (Exception ex) {
            cat.error("Got " + ex.getClass().getName() + " when resolving SW version." +
                    " (" + moid.getResourceId() + ")", ex);
        }
        FeatureList fl = res.getFeatures(false);
        // axxedge_03 is enabled when axxedge is enabled and hackInt exceeds 2; an ICS of "02"
        // disables it and "03" enables it.
        if (fl.getFeature("axxedge_03") != null && !fl.getFeature("axxedge_03").isLocked()) {
            setFeatureStatus("axxedge_03", fl.isEnabled("axxedge") && hackInt > 2);
        }
        if (fl.getFeature("axxedge_1_1_02") != null && !fl.getFeature("axxedge_1_1_02").isLocked()){
            setFeatureStatus("axxedge_1_1_02" , fl.isEnabled("axxedge_1_1") && hackInt > 1);
        }

        // AXXEDGE System version 6 is needed for SNC/P Unidirectional
        if (fl.getFeature("sncp_unidirectional") != null && !fl.getFeature("sncp_unidirectional").isLocked()){
            // sncp_unidirectional is changed only while axxedge_2_0 is enabled, and then needs
            // hackInt of 6 or more.
            if(fl.isEnabled("axxedge_2_0"))
                setFeatureStatus("sncp_unidirectional", (hackInt > 5));
        }

        // ------------------------------------------------------------------------
        // ------------------------- CACHE INITIALIZER ----------------------------
        // ------------------------------------------------------------------------
        // Since there are differences in the model it is not enough to query
        // for query(id,any)
        QueryPathElement[] paths = new QueryPathElement[2];
        // The path is this MBean's own id followed by any element; the query result is discarded.
        final MOID[] moids = new MOID[2];
        moids[0] = getId();
        paths[0] = new QueryPathElement(null, null, null, moids[0], null);
        paths[1] = new AnyElement();

        resource.queryMBeans(new QueryPath(paths));

        // Reached only after the connected branch has finished without an exception.
        featuresInited = true;
    }

    /**
     * Writes only defined, unlocked features, so a locked feature always keeps its value whatever
     * the device reports.
     */
    protected void setFeatureStatus(String fid, boolean b) {
        FeatureList fl = resource.getFeatures(false);
        if (fl.getFeature(fid) != null && !fl.getFeature(fid).isLocked()) {
            resource.setFeatureEnabled(fid, b);
        }
    }

    protected boolean getFeatureStatus(String fid) {
        return resource.getFeatures(false).isEnabled(fid);
    }


    /**
     * Features are recomputed only when the connection comes back (conlost false). Shutdown and
     * null-pointer failures during that are logged at info.
     */
    protected void onConnectionEvent(boolean conlost, boolean reboot) {
        super.onConnectionEvent(conlost, reboot);
        if (!conlost) {
            try {
                updateFeatures();
            } catch (ShutdownInProgressException sipe) {
                cat.info("ShutdownInProgressException caught, adapter is shutting down", sipe);
            } catch (NullPointerException npe) {
            	cat.info("NullPointerException caught, adapter is shutting down", npe);
			}
        }
    }

    /**
     * Recomputes features only when called with init false.
     */
    protected void onInitEvent(boolean init) {
        super.onInitEvent(init);
        if (!init) {
            updateFeatures();
        }
    }

    /**
     * Reads all bank attributes in one call and picks bank 1's pair when OperBank is 1, otherwise
     * bank 2's. Returns null when OperBank is absent. Any Throwable returns what was filled so
     * far, for example a product number with an empty ICS.
     */
    private String[] readSwVersion() {
        MOID swMoid = new MOID("no.dravivio.im.AXXEDGE.device.DeviceSoftware", "ds:1", context.getResource().getRID());
        AttributeList list = context.getResource().getAttributes(swMoid,ATTS_SWATTLIST);
        Attribute bank = list.getAttribute(ATTS_BANK);
        if (bank != null) {
            String[] retval = {"",""};
            try {
                if ( ((Integer) bank.getValue()).intValue() == 1 ) {
                    retval[0] = (String) list.getAttribute(ATTS_B1PNR).getValue();
                    retval[1] = (String) list.getAttribute(ATTS_B1ICS).getValue();
                } else {
                    retval[0] = (String) list.getAttribute(ATTS_B2PNR).getValue();
                    retval[1] = (String) list.getAttribute(ATTS_B2ICS).getValue();
                }
                return retval;
            } catch (Throwable e) {
                return retval;
            }
        } else {
            return null;
        }    
    }


    public AxxEnum getRole() {
        int val = 1; // set default role to view

        // Only a resource with a registered UMA client gets a role from its session; every other
        // resource is given the view role.
        if (UmaClient.isClientOf(getId().getResourceId().getId())) {
            try {
                UmaClient client = UmaClient.getClient(getId().getResourceId().getId());

                int retries = 3;
                UmaClient.Session session = null;

                // Up to three attempts are made. A null session retries at once, and a
                // SocketException on attempt 1 or 2 waits 100 ms. On attempt 3, the
                // SocketException is rethrown and ends up as CommunicationException through the
                // IOException handler.
                for(int i = 1; i <= retries && session == null; i++) {
                    try {
                        session = client.getCurrentSession();
                    } catch (SocketException se) {
                        if (i == retries) {
                            throw se;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored and the retry loop still
                                // continues.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }

                // When all three attempts return no session, the role stays view.
                if (session != null) {
                    UmaClient.User user = client.getUser(session.getUserId());

                    // Categories not listed keep the view default.
                    switch(user.getCategory()) {
                        case 0:  // Root
                        case 4:  // maintenance
                            val = 4; // Set role to Admin
                            break;
                        case 1: // Guest
                            val = 1; // Set role to View
                            break;
                        case 2: // User
                            val = 3; // Set role to Config
                            break;
                        case 3: // AxxAccess
                            val = 3; // Set role to Config
                            break;
                        default:
                            break;
                    }
                }
            } catch (UmaException ue) {
                throw new RemoteException("Failed to get UMA category: " + ue.getMessage(), ue);
            } catch (IOException e) {
                throw new CommunicationException("Failed to get UMA category: " + e.getMessage(), e);
            }
        }

        // The numeric role is wrapped in an enum of the device Roles type, tied to this MBean's
        // container.
        return new AxxEnum(val, "no.dravivio.im.AXXEDGE.device:Roles", getContainerId());
    }
}
