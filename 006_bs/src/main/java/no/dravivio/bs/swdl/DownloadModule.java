package no.dravivio.bs.swdl;

import java.util.ArrayList;

import no.dravivio.common.Env;
import no.dravivio.mgt.MOID;

/**
 * A download module as the server keeps it: its id, the software on the element (the banks) and
 * the software of the library that fits it.
 */
public class DownloadModule extends DownloadModuleId {

    private static final long serialVersionUID = 2460839407036711593L;

    private transient ArrayList bankList = new ArrayList();
    private transient ArrayList swList = new ArrayList();
    private transient String eqType;
    private transient String partNumber;
    private transient Env config;

    /**
     * A module without restart after download.
     */
    public DownloadModule(MOID ne, String name, int type) {
        this(ne, name, type, false);
    }

    public DownloadModule(MOID ne, String name, int type, boolean restartable) {
        super(ne, name, type, restartable);
    }

    /**
     * @return the entries on the element followed by the entries of the library
     */
    public ArrayList getSoftware() {
        ArrayList all = new ArrayList();
        if (bankList != null) {
            all.addAll(bankList);
        }
        if (swList != null) {
            all.addAll(swList);
        }
        return all;
    }

    /**
     * @return the software on the element
     */
    public ArrayList getBankList() {
        return bankList;
    }

    public void setBankList(ArrayList bankList) {
        this.bankList = bankList;
    }

    /**
     * @return the software of the library that fits the module
     */
    public ArrayList getSwList() {
        return swList;
    }

    public void setSwList(ArrayList swList) {
        this.swList = swList;
    }

    public String getEqType() {
        return eqType;
    }

    public void setEqType(String eqType) {
        this.eqType = eqType;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public Env getConfig() {
        return config;
    }

    public void setConfig(Env config) {
        this.config = config;
    }
}
