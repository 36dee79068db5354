package no.dravivio.bs.swdl;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.mgt.MOID;

/**
 * What the destinations share: the element, module and NE module they belong to, the part number
 * the software must fit, the state of the running operation, and the helpers that tell the
 * element where to fetch its files.
 */
public abstract class AbstractDestination implements ISoftwareDestination {

    protected static Logger log = Logger.getLogger(AbstractDestination.class);

    /** Port used to find the local interface towards an element. */
    private static final int ROUTE_PORT = 69;

    protected MOID ne;
    protected DownloadModule module;
    protected NEModule neModule;
    protected String partNumber;
    /** State of the running operation, 0 when idle. */
    protected int currentStatus = 0;
    /** The file of the last upload, relative to the file transfer root. */
    private String uploadedFile;

    public void setNE(MOID ne) {
        this.ne = ne;
    }

    public void setModule(DownloadModule module) {
        this.module = module;
    }

    public void setNeModule(NEModule neModule) {
        this.neModule = neModule;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public int getStatus() {
        return currentStatus;
    }

    /**
     * No other operations by default.
     *
     * @return false
     */
    public boolean invoke(DownloadDataSet dataset) {
        return false;
    }

    /**
     * @param file the file of the last upload, relative to the file transfer root
     */
    protected void setUploadedFile(String file) {
        this.uploadedFile = file;
    }

    /**
     * @return the file of the last upload, relative to the file transfer root, or null
     */
    public String getUploadedFile() {
        return uploadedFile;
    }

    /**
     * The equipment type used in the names of configuration files: the "brandType" of the
     * module's software configuration, else the equipment type itself.
     *
     * @param eqType the equipment type of the element
     * @return the type written in file names
     */
    protected String mapEqTypeToBrandType(String eqType) {
        Env config = (neModule != null) ? neModule.getConfig() : null;
        return (config != null) ? config.getString("brandType", eqType) : eqType;
    }

    /**
     * The address an element fetches its files from: the server's own address, or, when the
     * server listens at all interfaces, the local address on the route to the element.
     *
     * @param serverIp the address the file transfer server reports
     * @param neIp the address of the element
     * @return the address to give the element
     */
    protected String getTFTPConnectionAddress(String serverIp, String neIp) {
        if (serverIp != null && !"0.0.0.0".equals(serverIp)) {
            return serverIp;
        }
        String local = NetworkUtil.getLocalAddress(neIp, ROUTE_PORT);
        if (local == null) {
            log.warn("No route to " + neIp + ", giving it the address " + serverIp);
            return serverIp;
        }
        return local;
    }
}
