/*
 * Exposes one IP address row as a dynamic MBean whose values come from the inherited moid and
 * resource. The address and the interface index are derived from the row's object id and resource,
 * and are cached in fields. The interface index in turn keys the operational status lookup on a
 * second MOID built from the same id. The protocol value depends on an OSI licence attribute and
 * on whether the encapsulating interface index equals this row's own index.
 */
package no.dravivio.im.AXXEDGE.management;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class IpAddress extends DefaultDynamicMBean {
    private IPAddress ipAddress;
    private Integer ifIndex;
    private String ifIndexOid;
    private AxxEnum protocol;
    private AxxEnum operationalStatus;
    private Integer osiLicense;
    String ATT_IFINDEX = "IfIndex";
    String ATT_ENCAPIFINDEX = "EncapIfIndex";
    String ATT_OPERATIONALSTATUS = "OperStatus";
    String ATT_OSILICENSE = "OsiLicense";

    public IpAddress(MBeanInfo info){
        super(info);
    }

    public IPAddress getIpAddress() {
        if(ipAddress == null){
            String ipaddr = moid.getObjectId().getId();
            ipaddr = ipaddr.substring(ipaddr.indexOf(":") + 1);
            ipAddress = new IPAddress( ipaddr);
        }
        return this.ipAddress;
    }

    public Integer getIfIndex(){
        if(ifIndex == null){
            ifIndex = (Integer)resource.getAttribute(moid, ATT_IFINDEX);
        }
        // A missing attribute leaves the field null, so the next call asks the resource again,
        // while callers get 0 instead of null.
        if(ifIndex == null){
            return new Integer(0);
        }
        return ifIndex;
    }

    public AxxEnum getProtocol(){
        if(protocol == null){
            protocol = new AxxEnum(1, "no.dravivio.im.AXXEDGE.management.IpAddress:Protocol", getContainerId());
        }
        int osi = getOsiLicense();
        if(osi != 0){
            Integer ival = (Integer)resource.getAttribute(moid, ATT_ENCAPIFINDEX);
            // When the licence is nonzero but no encap index comes back, the value set by an
            // earlier call (1 on first creation) stays.
            if(ival != null){
                // encapsulated when the encap interface is this interface itself
                if(ival.intValue() == getIfIndex().intValue()){
                    protocol.setValue( 2);
                } else {
                    protocol.setValue( 1 );
                }
            }
        } else {
            protocol.setValue(1);
        }
        return protocol;
    }

    public AxxEnum getOperStatus(){
        // Reads the status from the interface row keyed by this address's interface index, not
        // from the address row itself.
        MOID newMoid = new MOID(moid.getClassname(), getIfIndexOid(), moid.getResourceId());
        Integer ival = (Integer)resource.getAttribute(newMoid, ATT_OPERATIONALSTATUS);
        if(ival != null){
            operationalStatus = new AxxEnum(ival.intValue(), "IfOperStatus", getContainerId());
        }
        // Keeps the last known status when this read returns null; only before any successful read
        // does it fall back to NAEnum.
        if(operationalStatus == null){
            operationalStatus = new AxxEnum("NAEnum", getContainerId());
        }
        return operationalStatus;
    }

    private String getIfIndexOid(){
        if(ifIndexOid == null){
            ifIndexOid = moid.getObjectId().getId();
            ifIndexOid = ifIndexOid.substring(0, ifIndexOid.indexOf(":") + 1) + getIfIndex();
        }
        return ifIndexOid;
    }

    private Integer getOsiLicense(){
        if(osiLicense == null){
            osiLicense = (Integer)resource.getAttribute(moid, ATT_OSILICENSE);
        }
        return osiLicense;
    }
}
