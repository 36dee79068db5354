/*
 * Management interface for the device bean: native name, location and owner are read-write, while
 * product name, system object id and connection state are read-only.
 */
package no.dravivio.im.AXXCONNECT;

import no.dravivio.mgt.Mo;

public interface AXXCONNECTMBean extends Mo {
      
    String getNativeName();
    void   setNativeName(String nativeName);
    
    String getLocation();
    void   setLocation(String location);
    
    String getOwner();
    void   setOwner(String owner);

    //ReadOnly

    String getProdName();
    String getSystemObjectId();

    Boolean getConnected();
}
