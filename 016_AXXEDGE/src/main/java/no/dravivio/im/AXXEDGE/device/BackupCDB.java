/*
 * Manages a configuration backup. The TFTP server address and file name are held in local fields
 * and sent to the device together only when Trigger is set to 1. Before that send, the client
 * retransmit and timeout attributes are aligned with values from a FileTransfer.xml file,
 * preferring the user data copy. Getters read each value from the device once and then return the
 * cached copy, so values set locally take precedence over the device.
 */
package no.dravivio.im.AXXEDGE.device;

import java.io.File;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

public class BackupCDB extends DefaultDynamicMBean {

    protected static final String ATTR_TRIGGER = "Trigger";

    protected static final String ATTR_TFTP = "TftpServerAddress";

    protected static final String ATTR_FILE = "FileName";

    /**
     * Need to ensure consistent value between TftpServerAddress and FileName attributes
     * as they are implicity set in a composed fashion
     */
    protected IPAddress mTftp = null;

    protected String mFile = null;

    private String triggerConstrId = null;

    private static final String ATT_CLIENT_RETRANSMIT = "ClientRetransmit";

    private static final String ATT_CLIENT_TIMEOUT = "ClientTimeout";

    public BackupCDB(MBeanInfo minfo) {
        super(minfo);
    }

    /**
     * Read from the device only while the cache is null; a later set through setAttributes
     * replaces it without touching the device.
     */
    public IPAddress getTftpServerAddress() {
        if (mTftp == null) {
            mTftp = (IPAddress) resource.getAttribute(moid, ATTR_TFTP);
        }

        return mTftp;
    }

    public String getFileName() {
        if (mFile == null) {
            mFile = (String) resource.getAttribute(moid, ATTR_FILE);
        }

        return mFile;
    }

    /**
     * The AxxEnum is built from the Trigger attribute's constraint id alone, which is looked up
     * once from the bean info.
     */
    public AxxEnum getTrigger() {
        // only get triggerConstrId once
        if (triggerConstrId == null) {
            triggerConstrId = getMBeanInfo().getAttribute(ATTR_TRIGGER).getConstraintId();
        }

        return new AxxEnum(triggerConstrId, getContainerId());
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes)
            throws OperationException, MBeanException {
        // Always runs first, so even a list without Trigger updates the cached address and file
        // name.
        setLocalAttributes(attributes);

        Attribute att_trig = attributes.getAttribute(ATTR_TRIGGER);

        // A missing Trigger, or any value other than 1, ends here: the list is returned and
        // nothing is sent to the device.
        if ((att_trig == null) || (((AxxEnum) att_trig.getValue()).value() != 1))
        {
            return attributes;
        } else {
            // Make sure the client settings match the FileTransfer config
            checkClientSettings();

            // INTERCEPT the set attributes operation, duplicate the attributes
            // for
            // later processing.
            // Add fileName and tftpServerAddress to the contents.
            AttributeList atts = new AttributeList();
            // The pair comes from the cache, so a trigger may combine values set in this call with
            // values set or read earlier; Trigger itself is not forwarded.
            atts.add(new Attribute(ATTR_FILE, mFile));
            atts.add(new Attribute(ATTR_TFTP, mTftp));

            // Pass the composed list on to the parent
            return super.setAttributes(atts);
        }
    }

    /**
     * Copies only the attributes present in the list; absent ones leave the cached field
     * unchanged.
     */
    protected void setLocalAttributes(AttributeList attributes) {
        Attribute l_tftp = attributes.getAttribute(ATTR_TFTP);
        Attribute l_file = attributes.getAttribute(ATTR_FILE);

        if (l_tftp != null) {
            mTftp = (IPAddress) l_tftp.getValue();
        }

        if (l_file != null) {
            mFile = (String) l_file.getValue();
        }
    }

    /**
     * Makes sure that client settings for retransmition and timeout are correct
     */
    private static final String[] CLIENT_ATTS = { "ClientRetransmit", "ClientTimeout" };

    /**
     * Any exception while reading the config or the device ends the check without raising, and the
     * backup goes on.
     */
    protected void checkClientSettings() {
        try {
            // use the user data FileTransfer.xml if present, else the one in the config root
            Env config = null;
            String configFile = new File(Globals.getUserDataDir(),
                    "FileTransfer.xml").getPath();
            ResourceRepository rr = ResourceRepository.getInstance();
            if (rr.exists(new File(configFile))) {
                config = new Env(configFile, false);
            } else {
                // default to main config
                config = new Env(Globals.configRoot + "FileTransfer.xml", false);
            }

            // With no adjustClient entry, adjustment is on, and the config defaults are 2
            // retransmits and a timeout of 10.
            boolean doAdjust = config.getBoolean("adjustClient", true);
            if (doAdjust) {
                AttributeList clientAtts = resourceGetAttributes(moid,
                        CLIENT_ATTS);
                int cfg_retrans = config.getInt("clientRetrans", 2);
                int cfg_timeout = config.getInt("clientTimeout", 10);
                Integer cli_retrans = (Integer) clientAtts.getValue(ATT_CLIENT_RETRANSMIT);
                Integer cli_timeout = (Integer) clientAtts.getValue(ATT_CLIENT_TIMEOUT);
                AttributeList newSettings = new AttributeList();
                // Nothing is written unless both device values were read; then only the differing
                // values are sent. Example: device values 2 and 5 with the defaults give a list
                // holding only ClientTimeout=10.
                if ((cli_retrans != null) && (cli_timeout != null)) {
                    if (cfg_retrans != cli_retrans.intValue()) {
                        newSettings.add(ATT_CLIENT_RETRANSMIT, new Integer(
                                cfg_retrans));
                    }
                    if (cfg_timeout != cli_timeout.intValue()) {
                        newSettings.add(ATT_CLIENT_TIMEOUT, new Integer(
                                cfg_timeout));
                    }
                }
                if (newSettings.size() > 0) {
                    resourceSetAttributes(moid, newSettings);
                }
            }
        } catch (Exception ex) {
        }
    }

}
