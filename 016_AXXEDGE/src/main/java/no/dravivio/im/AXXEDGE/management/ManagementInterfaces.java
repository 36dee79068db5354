package no.dravivio.im.AXXEDGE.management;

import no.dravivio.common.Logger;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.ContainerUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

/**
 * ManagementInterfaces
 *
 *            Implementation of the algorithm that is used when switching from
 *            IPN to IPUN environment and vice versa.<br>
 *
 */
public class ManagementInterfaces extends DefaultDynamicMBean {

    private static final Logger logger = Logger.getLogger();

    /**
     * Table references are fetched lazily by their getters and cached; onDelete deletes the cached
     * gateway and DCC tables.
     */
    private TableRef ipDefaultGateway;
    private TableRef ipunDefaultGateway;
    private TableRef dcc;
    private AttRef managementPort;

    // Used for check arrays, so that we only store necessary data
    private MBeanAttributeInfo[] mai = null;

    private MBeanAttributeInfo[] maipun = null;

    private MOID ip = null;

    /**
     * These are filled by storeData and handed to createIpAddress as the values of the new row.
     */
    private AttributeList al = new AttributeList();

    private AttributeList alGW = new AttributeList();

    private static String ATTR_SYSMODE = "SystemMode";

    private static String ATTR_IPADDR = "IpAddress";

    private static String ATTR_IPUNADDR = "IpAddressIPUN";

    private static String ATTR_IPUNGWADDR = "IpDefaultGatewayIPUN";

    private static String ATTR_IPGWADDR = "IpDefaultGateway";

    private static String ATTR_MANAGEMENT_MODE = "ManagementMode";

    private static String ENUM_SYSMODE = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces:SystemMode";

    private static final String ENUM_SECURE_MODE_STATUS = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces:SecureModeStatus";

    private static final String ENUM_SECURE_MODE = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces:SecureMode";

    protected static final String FEATURE_IPUNNUMBERED = "ipun";

    protected static final String FEATURE_IP = "ip";

    /**
     * Constructor
     *
     */
    public ManagementInterfaces(MBeanInfo info) {
        super(info);
    }

    /**
     * This method retrieves the TableRef to the IpDefaultGateway Table.
     *
     * @return TableRef
     *
     */
    public TableRef getIpDefaultGateway() {
        // Reads the gateway attribute from the object whose id is this id plus
        // ":0.0.0.0.0.0.0.0.0", and keeps the result for later calls.
        if (ipDefaultGateway == null) {
            MOID newMoid = new MOID(moid.getClassname(), moid.getObjectId().toString()
                    + ":0.0.0.0.0.0.0.0.0", moid.getResourceId());
            ipDefaultGateway = new TableRef((MOID) resource.getAttribute(newMoid, ATTR_IPGWADDR));
        }
        return ipDefaultGateway;
    }

    /**
     * This method retrieves the TableRef to the getIpDefaultGateway IPUN Table.
     *
     * @return TableRef
     *
     */
    public TableRef getIpDefaultGatewayIPUN() {
        if (ipunDefaultGateway == null) {
            MOID newMoid = new MOID(moid.getClassname(), moid.getObjectId().getId()
                    + ":0.0.0.0.0.0.0.0.0", moid.getResourceId());
            ipunDefaultGateway = new TableRef((MOID) resource.getAttribute(newMoid,
                    ATTR_IPUNGWADDR));
        }
        return ipunDefaultGateway;
    }

    /**
     * This method retrieves the TableRef to the Dcc Table.
     *
     * @return TableRef
     *
     */
    public TableRef getDcc() {
        if (dcc == null) {
            MOID newMoid = (MOID) resource.getAttribute(moid, "Dcc");
            dcc = new TableRef(newMoid);
        }
        return dcc;
    }

    /**
     * This method handles the switching of IP and IPUN systems. It reads
     * the SystemMode attribute and updates the IP/IPUN features to match it
     * if the IPUN feature is not locked.
     *
     */
    public AxxEnum getSystemMode() {
        AxxEnum sysMode = null;
        Integer ival = null;

        try {
            // If the read throws RemoteException, ival stays null and the enum is built without a
            // value.
            ival = (Integer) resource.getAttribute(moid, ATTR_SYSMODE, true);
        } catch (RemoteException re) {
            // Do nothing
        }
        if (ival != null) {
            sysMode = new AxxEnum(ival.intValue(), ENUM_SYSMODE, getContainerId());
        } else {
            sysMode = new AxxEnum(ENUM_SYSMODE, getContainerId());
        }

        // Update IPUN state
        Feature f_ipun = resource.getFeatures(true).getFeature(FEATURE_IPUNNUMBERED);
        // A locked IPUN feature is left as it is. Mode 2 enables IPUN and disables IP, and any
        // other value does the reverse, so this step never leaves both enabled.
        if (ival != null && f_ipun != null && !f_ipun.isLocked()) {
            resource.setFeatureEnabled(FEATURE_IPUNNUMBERED, sysMode.value() == 2);
            resource.setFeatureEnabled(FEATURE_IP, sysMode.value() != 2);
        }
        return sysMode;
    }

    /**
     * This method handles the switching of IP and IPUN systems. Updates the
     * SystemMode in FeatureManager.
     *
     *
     */
    public AxxEnum setSystemMode(AxxEnum newMode) {
        // Non-IPUN modes only store the attribute, and the features follow on the next
        // getSystemMode. If switchToIPUN fails, nothing is stored and newMode is still returned.
        if (newMode.value() != 2) {
            // No need to switch to IP system
            resource.setAttribute(moid, ATTR_SYSMODE, (Integer) newMode.getValue());

        } else {
            // Switching to IPUN system
            if (switchToIPUN()) {
                // Switch Feature status
                resource.setFeatureEnabled(FEATURE_IPUNNUMBERED, true);
                resource.setFeatureEnabled(FEATURE_IP, false);

                // Updating Configuration manager.
                resource.setAttribute(moid, ATTR_SYSMODE, newMode.getValue());

            }
        }
        return newMode;
    }

    /**
     * This method handles the switching from IP to IPUN system.
     *
     * @return boolean
     */
    protected boolean switchToIPUN() {
        // Order matters here. managementPort must be set before the address helpers, because
        // getIpAddr, createIpAddress and deleteManagementIpAddress read it for every table except
        // the gateway one. Any exception returns false, and steps already done are not undone.
        try {
            // Fetch the tables needed for the operations
            dcc = getDcc();
            ipDefaultGateway = getIpDefaultGateway();
            managementPort = new AttRef((MOID) resource.getAttribute(moid, "ManagementPort"));
            // Do the necessary IPUNumbered configurations.
            setCorrectIPUNAddress();
            // Transfer IPDefaultGateway to IPDefaultGatewayIPUN
            setCorrectIPUNGWAddress();
            // Dactivate all dcc
            deactivateAllDCC();

        } catch (Exception e) {
            logger.error(
                    "Error when trying to switch to IPUnnumbered mode. The switch may not have been successful.",
                    e);
            return false;
        }
        return true;
    }

    /**
     * Generic method for copying data from an IP object to the attributes
     * that are writable in the matching IPUN object.
     *
     * @param list -
     *            to add the values
     * @param mIP -
     *            the IP moid to read the values from
     * @param mIPUN -
     *            the IPUnnumbered moid
     * @throws Exception
     *             - all kinds of errors
     */
    protected void storeData(AttributeList list, MOID mIP, MOID mIPUN) throws Exception {
        MBeanInfo mi = context.getManagementServer().getMBeanInfo(mIP);
        MBeanInfo mipun = context.getManagementServer().getMBeanInfo(mIPUN);
        mai = mi.getAttributes();
        maipun = mipun.getAttributes();

        // Pairs attributes by position, so maipun[i] must describe the same attribute as mai[i],
        // and maipun must be at least as long as mai. Bit 4 of the access mask marks an IPUN
        // attribute as writable; only those are copied.
        for (int i = 0; i < mai.length; i++) {
            // check if has write access to IPUN
            if ((maipun[i].getAccess() & 4) == 4) {
                // getting from IP add to list
                list.add(new Attribute(maipun[i].getName(), getMBeanAttribute(mai[i], mIP)));
            }
        }
    }

    /**
     * Setup the correct IpDefaultGatewayIPUN from IpDefaultgateway
     *
     *
     * @throws Exception
     *             - all kinds of errors
     */
    private void setCorrectIPUNGWAddress() throws Exception {
        // When no zero-index gateway row exists, alGW is passed on empty.
        alGW = new AttributeList();
        ip = getIpAddr(ATTR_IPGWADDR);

        if (ip != null) {
            // Populate the list
            storeData(alGW, ip, new MOID(
                    "no.dravivio.im.AXXEDGE.ipun.IpDefaultGateway",
                    "IpDefaultGatewayIPUN.managementinterfaces", moid.getResourceId()));
        }
        // Create the new entry
        createIpAddress(ATTR_IPUNGWADDR, alGW);
    }

    /**
     * Setup the correct IpAddress IPUN
     *
     * @throws Exception
     *             - all kinds of errors
     */
    private void setCorrectIPUNAddress() throws Exception {

        al = new AttributeList();
        ip = getIpAddr(ATTR_IPADDR);
        // Only if ip is set by user.
        if (ip != null) {
            // Store the values in the correct container
            storeData(al, ip, new MOID("no.dravivio.im.AXXEDGE.ipun.IpAddress",
                    "IpAddressIPUN.managementport", moid.getResourceId()));
        }
        // Read the ipaddress in IP system
        IPAddress ipaddr = null;
        if (ip != null) {
            ipaddr = (IPAddress) context.getManagementServer()
                    .getAttribute(ip, ATTR_IPADDR);
        }

        resource.setFeatureEnabled(FEATURE_IPUNNUMBERED, true);
        // Read the ipaddress in IPUN system
        MOID ipunMOID = getIpAddr(ATTR_IPUNADDR);
        IPAddress ipun = null;
        if (ipunMOID != null) { // may happen when switching from IPUN -> IP ->
            // IPUN

            ipun = (IPAddress) context.getManagementServer().getAttribute(ipunMOID,
                    ATTR_IPADDR);
        }

        // Outcomes: both present and equal, or both absent, change nothing. A differing IPUN
        // address is deleted and rebuilt from al. An IPUN address alone is deleted. An IP address
        // alone is copied into IPUN.
        if (ipaddr != null && ipun != null) {
            // If both the ipaddress and the ipunnumbered address exists in
            // IPUN mode. Delete the ipunnumbered and create a new
            // address in IPUN if they do not have the same ipaddr.
            if (!ipaddr.equals(ipun)) {
                deleteManagementIpAddress();
                createIpAddress(ATTR_IPUNADDR, al);
            }
        }
        // If only the ipunnumbered address exists in IPUN system.
        else if (ipun != null && ipaddr == null) {
            // Delete the ipaddress in IPUN.
            deleteManagementIpAddress();

        }
        // If only the ipAddress exists in IP system.Create the ipUn address in
        // IPUN system
        else if (ipun == null && ipaddr != null) {
            createIpAddress(ATTR_IPUNADDR, al);
        }
    }

    /**
     * Deactivate all DCC entries
     *
     * @throws Exception
     */
    private void deactivateAllDCC() throws Exception {
        // a proxy to the dcc
        AxxMBTableMBean dccTable = (AxxMBTableMBean) MBeanProxy.createInstance(dcc.getMoid(),
                context.getManagementServer());
        // The row list is read once. Every IP address row of each DCC is deleted before that DCC's
        // Mode is set to 1.
        MOID[] dccMoids = dccTable.getRows();
        for (int i = 0; i < dccMoids.length; i++) {
            // Get ipaddresses reference table
            TableRef ipAddresses = (TableRef) context.getManagementServer().getAttribute(
                    dccMoids[i], ATTR_IPADDR);
            if (ipAddresses != null && ipAddresses.getMoid() != null) {
                // Narrowing from IpAddresses to a specific implementation
                // proxy to table with row moids
                AxxMBTableMBean ipTable = (AxxMBTableMBean) MBeanProxy.createInstance(
                        ipAddresses.getMoid(), context.getManagementServer());
                MOID[] ips = ipTable.getRows();
                for (int ip = 0; ip < ips.length; ip++) {
                    ipTable.deleteRow(ips[ip]);
                }
            }

            // Read the mode data of the current DCC
            AxxEnum mode = (AxxEnum) context.getManagementServer().getAttribute(dccMoids[i],
                    "Mode");
            mode.setValue(1);
            // Save the mode data in the current DCC
            context.getManagementServer().setAttribute(dccMoids[i],
                    new Attribute("Mode", mode));
        }
    }

    /**
     * Delete the first IPUN address of the management port
     *
     * @throws Exception
     */
    private void deleteManagementIpAddress() throws Exception {
        TableRef ipAddr = (TableRef) context.getManagementServer().getAttribute(
                managementPort.getMoid(), ATTR_IPUNADDR);
        AxxMBTableMBean ipTable = (AxxMBTableMBean) MBeanProxy.createInstance(ipAddr
                .getMoid(), context.getManagementServer());
        // Only the first row is removed. On an empty table this index throws, which switchToIPUN
        // reports as a failed switch.
        MOID ipAddrMOID = ipTable.getRows()[0];
        ipTable.deleteRow(ipAddrMOID);
    }

    /**
     * Generic method to set up IPUnnumbered environment
     *
     * @param table -
     *            used to retrieve the TableRef
     * @param list -
     *            the values to be copied into the new row
     * @throws Exception
     */
    private void createIpAddress(String table, AttributeList list) throws Exception {
        // getting the correct table moid
        TableRef ipAddr = null;
        // The gateway table belongs to this object; every other table belongs to the management
        // port.
        if (table.equals(ATTR_IPUNGWADDR)) {
            ipAddr = (TableRef) context.getManagementServer().getAttribute(this.moid, table);
        } else {
            ipAddr = (TableRef) context.getManagementServer().getAttribute(
                    managementPort.getMoid(), table);
        }
        // then creating this new entry
        AxxMBTableMBean ipTable = (AxxMBTableMBean) MBeanProxy.createInstance(ipAddr.getMoid(),
                context.getManagementServer());

        if (table.equals(ATTR_IPUNGWADDR)) {
            MOID[] moids = ipTable.getRows();
            // Only the first row whose id contains the zero suffix anywhere is deleted before the
            // new row is added.
            if (moids.length > 0) {
                // Check the moid string, if 0.0.0.0.0.0.0.0.0 = Active mode ->
                // delete the entry so new can be inserted.
                for (int i = 0; i < moids.length; i++) {
                    if (moids[i].getObjectId().getId().indexOf("0.0.0.0.0.0.0.0.0") >= 0) {
                        ipTable.deleteRow(moids[i]);
                        break;
                    }
                }
            }
        }

        ipTable.addRow(list);
    }

    /**
     * Read the value of the given attribute from an object.
     *
     * @param mai -
     *            we need this to get to the attribute name
     * @param ip -
     *            the encapsulating object - the table row in this case
     * @return Object - the value (whatever type)
     * @throws Exception
     *             - any kind of error to be on the safe side
     */
    private Object getMBeanAttribute(MBeanAttributeInfo mai, MOID ip) throws Exception {
        return context.getManagementServer().getAttribute(ip, mai.getName());
    }

    /**
     * Method to get the ip address row from ip objects
     *
     * @param attribute -
     *            to get the correct tableRef
     * @return MOID - the matching row, or null if none
     * @throws Exception
     */
    private MOID getIpAddr(String attribute) throws Exception {
        // getting the correct table moid
        TableRef ipAddr = null;
        if (attribute.equals(ATTR_IPGWADDR)) {
            ipAddr = (TableRef) context.getManagementServer().getAttribute(moid, attribute);
        } else {
            ipAddr = (TableRef) context.getManagementServer().getAttribute(
                    managementPort.getMoid(), attribute);
        }

        AxxMBTableMBean ipTable = (AxxMBTableMBean) MBeanProxy.createInstance(ipAddr.getMoid(),
                context.getManagementServer());
        MOID ipAddrMOID = null;
        MOID[] rows = ipTable.getRows();

        if (rows.length > 0) {
            // The default gateway table has to be searched by index value
            if (attribute.equals(ATTR_IPGWADDR)) {
                // There may be more than one entry.
                // We search for the one 0.0.0.0...etc we are sure string is ascii
                for (int i = 0; i < rows.length; i++) {
                    ipAddrMOID = rows[i];
                    // Get string representation of the index
                    String oid = ipAddrMOID.getObjectId().getId();
                    // Matches only when the zero suffix starts right after the first colon, as in
                    // "x:0.0.0.0.0.0.0.0.0". With no colon, the suffix must start the id.
                    if (oid.indexOf("0.0.0.0.0.0.0.0.0") == oid.indexOf(":") + 1) {
                        return ipAddrMOID;
                    }
                    ipAddrMOID = null;
                }
            } else {
                // For the other tables the first row is taken; null means the table is empty.
                ipAddrMOID = rows[0];
            }
        }
        return ipAddrMOID;
    }

    @Override
    public void onDelete() {
        super.onDelete();

        ManagementServer server = context.getManagementServer();

        // Only tables that were fetched during this object's life are deleted.
        if (ipDefaultGateway != null) {
            ContainerUtil.delete(server, ipDefaultGateway.getMoid());
        }

        if (dcc != null) {
            ContainerUtil.delete(server, dcc.getMoid());
        }
    }

    public void setManagementMode(AxxEnum value) {
        //Write new value to attribute
        AttributeList setAtts = new AttributeList();
        setAtts.add(new Attribute(ATTR_MANAGEMENT_MODE, value));
        // A failed write is printed and no AVC is sent.
        try {
            resource.setAttributes(moid, setAtts);
        } catch (OperationException e) {
            e.printStackTrace();
            return;
        }

        //Generate AVC with status code (same integer value as requested, different enum)
        AxxEnum rc = new AxxEnum(value.value(), ENUM_SECURE_MODE_STATUS, getContainerId());

        AttributeList avcAtts = new AttributeList();
        // The notification carries the status label, not the SecureMode enum.
        avcAtts.add(new Attribute(ATTR_MANAGEMENT_MODE, rc.getLabel()));

        long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        AVCNotification avc = new AVCNotification(moid, seq, avcAtts);

        //Get notification listener (normally itself)
        notificationListener = context.getNotificationHandler();
        if (notificationListener != null) {
            notificationListener.handleNotification(avc, null);
        }
    }

    public AxxEnum getManagementMode() {

        AxxEnum managementMode = null;
        AxxEnum managementModeStatus = null;
        // This stays 2 when the read throws RemoteException.
        Integer val = new Integer(2);

        try {
            val = (Integer) resource.getAttribute(moid, ATTR_MANAGEMENT_MODE, true);
        } catch (RemoteException re) {
            //Ignore
        }

        managementMode = new AxxEnum(val.intValue(), ENUM_SECURE_MODE, getContainerId());
        managementModeStatus = new AxxEnum(val.intValue(), ENUM_SECURE_MODE_STATUS, getContainerId());

        AttributeList avcAtts = new AttributeList();
        avcAtts.add(new Attribute(ATTR_MANAGEMENT_MODE, managementModeStatus.getLabel()));

        // Every read emits an AVC notification with the current status label, so polling this
        // getter produces notifications.
        long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        AVCNotification avc = new AVCNotification(moid, seq, avcAtts);

        //Get notification listener (normally itself)
        notificationListener = context.getNotificationHandler();
        if (notificationListener != null) {
            notificationListener.handleNotification(avc, null);
        }

        return managementMode;
    }
}
