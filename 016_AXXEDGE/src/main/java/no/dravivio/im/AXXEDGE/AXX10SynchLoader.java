/*
 * Supplies the class names and object-id prefixes of the AXX10 and AXX11 modules to the remote
 * module synch loader. It reports legacy ports for any MOID whose object id contains "axx11:".
 */
package no.dravivio.im.AXXEDGE;

import no.dravivio.mgt.MOID;

public class AXX10SynchLoader
        extends RemoteModuleSynchLoader {

    public String getAXX10Class() {
        return "no.dravivio.im.AXX10.AXX10";
    }

    public String getAXX10BaseOid() {
        return "axx10:";
    }

    public String getAXX11Class() {
        return "no.dravivio.im.AXX10.AXX11";
    }

    public String getAXX11BaseOid() {
        return "axx11:";
    }

    public boolean hasLegacyPorts(MOID moid) {
        return moid.getObjectId().toString().indexOf("axx11:") != -1;
    }
}
