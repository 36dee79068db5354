/*
 * Declares the management view of the equipment MBean. Native name, location and owner can be read
 * and written, while product name, system object id and the connection flag are read-only.
 */
package no.dravivio.im.AXXEDGE;

import no.dravivio.mgt.Mo;

public interface AXXEDGE648MBean extends Mo {

    public abstract String getNativeName();

    public abstract void setNativeName( String nativeName );

    public abstract String getLocation();

    public abstract void setLocation( String location );

    public abstract String getOwner();

    public abstract void setOwner( String owner );

    public abstract String getProdName();

    public abstract String getSystemObjectId();

    public abstract Boolean getConnected();
}
