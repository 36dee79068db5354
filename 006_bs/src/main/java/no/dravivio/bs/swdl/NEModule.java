/*
 * Holds the download modules and software destinations for one network element, built from an XML
 * file named after the element's equipment type. The static create method loads that file, builds
 * the concrete subclass it names by reflection, and injects the element, its type and the config.
 * The caller must then run initDownloadModules, where a subclass calls addDownloadModule once per
 * module and destination pair. Each pair is stored under the same integer key in both maps, so
 * refreshModule, getDestination and getDownloadModule all resolve the same pair. File lists are
 * fetched from a TFTP or SFTP proxy that is held statically and shared by every instance.
 */
package no.dravivio.bs.swdl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.funcfac.FunctionException;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.ssh.SFTPMBean;
import no.dravivio.tftp.axxtftp.AXXTFTPMBean;

/**
 * Abstract class that represents a NE module, i.e. a collection of ISoftwareDestinations for 1 NE
 */
public abstract class NEModule {
    /**
     * Looked up lazily in create; if the lookup fails it stays null and is tried again on the next
     * create.
     */
    private static AXXTFTPMBean tftpServer;
    private static SFTPMBean sftpServer;
    /**
     * Relative path; create appends the equipment type and ".software.xml" to it.
     */
    private static String configRoot = "../res/config/swdl/";
    private static Logger log = Logger.getLogger(NEModule.class);

    protected MOID ne;
    protected String neType;
    /**
     * Shares its Integer keys with destinations; both are filled together in addDownloadModule and
     * emptied together in removeDownloadModule.
     */
    protected Map<Integer, DownloadModule> downloadModules = new OrderedMap();
    protected Map<Integer, ISoftwareDestination> destinations = new OrderedMap();
    /**
     * Only ever incremented, so an index freed by removeDownloadModule is not handed out again.
     */
    private int indexCounter = 0;
    protected Env config;
    private boolean showLic = false;

    /**
     * Checks if licenses are available
     *
     * @return <B>true</B> if licenses should be shown for this NE
     */
    public boolean showLicenses() {
        // Starts true so that a missing function factory, a null EQ_LICENSE value or a failed
        // lookup all fall through to the per-NE check below instead of hiding licenses.
        showLic = true;

        FunctionFactoryMBean ff = (FunctionFactoryMBean) BSLookup.getFunctionFactoryMBean();

        if (ff != null) {
            try {
                Object eqLic = ff.getValue("BRANDING_PROPERTIES", "EQ_LICENSE");

                if (eqLic != null) {
                    showLic = (Boolean) eqLic;
                }
            } catch (FunctionException e) {
                log.warn("Failed to get branding property: EQ_LICENSE", e);
            }
        }

        if (showLic) {
            // Even when branding allows licenses, the final answer depends on whether "nelicense"
            // is enabled for this NE on the management server.
            showLic = IMLookup.getMS().isEnabled(ne, "nelicense");
        }

        return showLic;
    }

    /**
     * Returns null when the config file is empty or missing, has no "module" key, or the class
     * cannot be loaded or instantiated. The returned module has no download modules yet; the
     * caller has to run initDownloadModules.
     */
    public static NEModule create(MOID ne) {
        if (tftpServer == null) {
            try {
                tftpServer = (AXXTFTPMBean) BSUtil.getInstance().getMBeanProxy("no.dravivio.tftp.axxtftp.AXXTFTP");
            } catch (Exception e) {
                log.warn("Unable to find AXXTFTP. SWDownload will not work if dependent on TFTP.");
            }
        }

        if (sftpServer == null) {
            try {
                sftpServer = (SFTPMBean) BSUtil.getInstance().getMBeanProxy("no.dravivio.ssh.SFTP");
            } catch (Exception e) {
                log.debug("Unable to find SFTPMBean. SFTP will not be supported!");
            }
        }

        NEModule module = null;
        String mgt = "ManagementServer";
        ServiceLocator sLocator = ServiceLocator.getInstance();
        ManagementServer mgtService = (ManagementServer) sLocator.lookup(mgt, true);
        String neType = mgtService.getEquipmentType(ne.getResourceId());

        // For example, equipment type "X" gives "../res/config/swdl/X.software.xml".
        String configFile = configRoot + neType + ".software.xml";

        Env config = new Env(configFile, false);

        // An empty config is treated the same as an unsupported NE.
        if ((config != null) && (config.size() > 0)) {
            try {
                String clsName = config.getString("module", null);

                if (clsName != null) {
                    // A name without a dot gets the package prefix, e.g. "Foo" becomes
                    // "no.dravivio.bs.swdl.module.Foo".
                    if (clsName.indexOf('.') == -1) {
                        clsName = "no.dravivio.bs.swdl.module." + clsName;   // Not a full classname, let's add prefix.
                    }

                    Class<NEModule> cls = (Class<NEModule>) Class.forName(clsName);
                    // Needs a public no-argument constructor; any reflection failure lands in the
                    // catch below, and null is returned.
                    module = cls.newInstance();

                    // These setters are private but callable here because create is a member of
                    // NEModule.
                    module.setNe(ne);
                    module.setNeType(neType);
                    module.setConfig(config);
                } else {
                    log.error("Network Element not supported! Missing configuration!");
                }
            } catch (Exception ex) {
                log.error("Unable to create download module!", ex);
            }
        } else {
            log.error("Network Element not supported! Missing configuration!");
        }

        return module;
    }

    private void setConfig(Env config) {
        this.config = config;
    }

    /**
     * Runs refresh first so that subclasses which add or remove modules dynamically are current
     * before the ids are collected.
     */
    public ArrayList<DownloadModuleId> getDownloadModuleIds() {
        // refresh list:
        refresh();

        ArrayList<DownloadModuleId> modules = new ArrayList<DownloadModuleId>();
        Iterator i = downloadModules.values().iterator();

        while (i.hasNext()) {
            DownloadModule m = (DownloadModule) i.next();
            modules.add(m.getDownloadModuleId());
        }

        return modules;
    }

    /**
     * The destination gets its NE, module, owner and config before getSoftware(true) is called, so
     * it has its full context when it reads the banks. The key comes from indexCounter: the first
     * call uses 0, the second 1, and so on. The counter is only advanced at the end.
     */
    public void addDownloadModule(DownloadModule module, ISoftwareDestination dest) {
        Integer id = new Integer(indexCounter);

        downloadModules.put(id, module);
        dest.setNE(ne);
        dest.setModule(module);
        dest.setNeModule(this);
        dest.setConfig(config);
        module.setIndex(indexCounter);
        destinations.put(id, dest);

        ArrayList list = dest.getSoftware(true);
        module.setBankList(list);
        module.setEqType(neType);
        module.setPartNumber(dest.getPartNumber());
        module.setConfig(config);
        indexCounter++;
    }

    /**
     * The index must be one registered by addDownloadModule and not since removed. A swType of 0
     * reloads the bank list from the destination; any other value reloads the file list from the
     * transfer server.
     */
    public DownloadModule refreshModule(int index, int swType) {
        Integer id = new Integer(index);

        ISoftwareDestination dest = destinations.get(id);
        DownloadModule module = downloadModules.get(id);

        if (swType == 0) { // SwBanks
            ArrayList list = dest.getSoftware(true);
            module.setBankList(list);
        } else {
            initSWList(dest, module);
        }

        return module;
    }

    /**
     * Rebuilds the module's file list from the transfer server's XML answer and always replaces
     * the previous list, with an empty one when retrieval or parsing fails.
     */
    private void initSWList(ISoftwareDestination dest, DownloadModule dlModule) {
        int type = dlModule.getType();
        String entryType = dlModule.getTypeString();

        String partNumber;

        // The part number sent to the server depends on the module type: 3 uses the NE serial
        // number, 4 uses the config key MGTAPP.Application.partnumber, and any other type uses the
        // module's own part number.
        if (type == 3) {
            partNumber = getSerialNumber();
        } else if (type == 4) {
            partNumber = config.getString("MGTAPP.Application.partnumber");
        } else {
            partNumber = dlModule.getPartNumber();
        }

        String eqType = dlModule.getEqType();
        String xmlData = null;

        try {
            xmlData = getFileTransferService().retrieveFilesForEquipment(entryType, partNumber, eqType);
        } catch (Exception ex) {
            log.error("Unable to get files from server.", ex);
        }

        ArrayList swList = new ArrayList();
        if (xmlData != null) {
            Env data = new Env();
            StringReader sr = new StringReader(xmlData);

            // The second argument labels the load, e.g. type, part and eqType joined by dashes; a
            // result of 2 is treated as a parse failure.
            int r = data.load(sr, entryType + "-" + partNumber + "-" + eqType);
            if (r == 2) {
                log.error("Unable to parse result from TFTP server!");
            } else {
                ArrayList entries = data.getList("entries");

                Iterator i = entries.iterator();
                while (i.hasNext()) {
                    SoftwareEntry entry = new SoftwareEntry();

                    Env e = (Env) i.next();
                    String ics = e.getString("ics", "");
                    entry.setVersion(ics);
                    entry.setType(11);
                    // A missing date falls back to the current time.
                    long dateL = e.getLong("date", new Date().getTime());
                    Date date = new Date(dateL);
                    entry.setDate(date);
                    String name = e.getString("name");
                    entry.setName(name);
                    String loc = e.getString("file");
                    entry.setLocation(loc);

                    // Only modules of type 5 get editable entries.
                    if (dlModule.getType() == 5) {
                        entry.setEditable(true);
                    }

                    // The raw Env is kept because getLicensedFeatures later reads its "feature"
                    // and "function" keys.
                    entry.setUserData(e);
                    swList.add(entry);
                }
            }
        }
        dlModule.setSwList(swList);
    }

    public MOID getNe() {
        return ne;
    }

    private void setNe(MOID ne) {
        this.ne = ne;
    }

    /**
     * Reads the attribute named by config key "serial", default "SerialNumber", from the NEInfo
     * object with the same resource id. Returns null when there is no NE, the value is null, or
     * anything throws; otherwise it returns the value trimmed.
     */
    public String getSerialNumber() {
        if (ne != null) {
            try {
                MOID neInfoMoid = new MOID("no.dravivio.im.common.NEInfo", "neInfo", ne.getResourceId());
                String snrAtt = config.getString("serial", "SerialNumber");

                Object snr = BSUtil.getInstance().getMgtService().getAttribute(neInfoMoid, snrAtt);    // get sn attribute

                if (snr == null) {
                    log.error("Unable to find serial number!");
                    return null;
                } else {
                    return snr.toString().trim(); // trim spaces
                }
            } catch (Exception ex) {
                log.error("Unable to find serial number!", ex);

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * To be overriden by concrete implementations.
     * It should perform all calls needed to populate the downloadModules collection!
     */
    abstract public void initDownloadModules();

    public DownloadModule getDownloadModule(int index) {
        return downloadModules.get(new Integer(index));
    }

    public ISoftwareDestination getDestination(int index) {
        return destinations.get(new Integer(index));
    }

    public String getNeType() {
        return neType;
    }

    private void setNeType(String neType) {
        this.neType = neType;
    }

    /**
     * Subclasses that return 2 make getFileTransferService return the SFTP proxy.
     */
    public int getFileTransferServiceType() {
        return 1; // default TFTP. Otherwise overriden in subclass
    }

    /**
     * Every value other than 2 selects TFTP; the result is null if that proxy lookup failed in
     * create.
     */
    public FileTransferService getFileTransferService() {
        if (getFileTransferServiceType() == 2) {
            return sftpServer;
        } else {
            return tftpServer;
        }
    }

    /**
     * The default reports status 0 with progress -1; SWDownload uses 2 and -3 when no module
     * exists.
     */
    public SoftwareEntry getNeStatusInfo() {
        SoftwareEntry neStatusInfo = new SoftwareEntry();
        neStatusInfo.setStatus(0);
        neStatusInfo.setProgress(-1);

        return neStatusInfo;
    }

    /**
     * Reloads only the bank list (swType 0); swList is whatever the last non-zero refreshModule
     * call loaded, and may be null. Each bank entry becomes one feature, enabled when its status
     * int is 1. Bank names are matched case-insensitively against each file entry's "feature"
     * value. A missing "function" counts as "add", and any value other than "add" or "remove" is
     * ignored. When several entries match, the later one overwrites the earlier.
     */
    public ArrayList<LicensedFeature> getLicensedFeatures(DownloadModuleId id) {
        ArrayList<LicensedFeature> retList = new ArrayList<LicensedFeature>();

        int index = id.getIndex();
        DownloadModule module = refreshModule(index, 0);
        ArrayList bankList = module.getBankList();
        ArrayList swList = module.getSwList();

        // for all entries in the bankList
        Iterator i = bankList.iterator();
        while (i.hasNext()) {
            SoftwareEntry bankEntry = (SoftwareEntry) i.next();
            // for all entries in name (featurename), check if in license entry:
            String feature = bankEntry.getName().toLowerCase();
            boolean enabled = (bankEntry.getStatusInt() == 1) ? true : false;

            // Create the licensed feature
            LicensedFeature lf = new LicensedFeature(feature, enabled, id);

            // Attach the add/remove license entries for this feature, based on Env prop 'function'
            if (swList != null) {
                Iterator j = swList.iterator();
                while (j.hasNext()) {
                    SoftwareEntry swEntry = (SoftwareEntry) j.next();
                    // The cast relies on initSWList having stored the entry's Env as its user
                    // data.
                    Env e = (Env) swEntry.getUserData();

                    String licFeature = e.getString("feature", "").toLowerCase();
                    if (feature.equals(licFeature)) {
                        String function = e.getString("function", "add");

                        if (function.equals("add")) {
                            lf.setAddEntry(swEntry);
                        } else if (function.equals("remove")) {
                            lf.setRemoveEntry(swEntry);
                        }
                    }
                }
            }

            retList.add(lf);
        }

        return retList;
    }

    /**
     * Remove download module and destination from the module collections.
     */
    public void removeDownloadModule(ISoftwareDestination dest) {
        // Compares by identity, and removes the first matching key from both maps; if nothing
        // matches, neither map changes.
        Integer remId = null;
        Iterator<Integer> i = destinations.keySet().iterator();

        while (i.hasNext()) {
            Integer id = i.next();

            ISoftwareDestination d = destinations.get(id);
            if (d == dest) {
                remId = id;
                break;
            }
        }

        if (remId != null) {
            destinations.remove(remId);
            downloadModules.remove(remId);
        }
  }

    /**
     * This should be overriden by any NEModule that supports dynamic testing and
     * removing/adding/updating of Download Modules.
     * This is invoked from getDownloadModuleIds.
     */
    public void refresh() {}

    public abstract int getFeatures();

    public abstract boolean restart(Date resetTime);

    public Map<Integer, ISoftwareDestination> getDestinations() {
        return destinations;
    }

    public Env getConfig() {
        return config;
    }

    /**
     * Defaults to the epoch; subclasses can report the real NE clock.
     */
    public Date getNeTime() {
        return new Date(0);
    }
}
