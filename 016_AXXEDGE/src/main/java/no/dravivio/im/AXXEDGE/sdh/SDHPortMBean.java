/*
 * Management interface of an SDH port, built on MSPHolderMBean. Description, admin status, egress
 * SSM and connectedTo can be written. Usage, sync usage, port number, oper status, rate, physical
 * interface and the SdhOptical reference are read-only.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.sdh.MSPHolderMBean;
import no.dravivio.mgt.AttRef;

public interface SDHPortMBean extends MSPHolderMBean {
    AxxEnum getOhBytesUsage();

    AxxEnum getT0SyncUsage();

    AxxEnum getT4SyncUsage();

    String getDescription();

    void setDescription(String newDescription);

    Integer getPortNumber();

    AxxEnum getAdminStatus();

    void setAdminStatus(AxxEnum newAdminStatus);

    AxxEnum getOperStatus();

    AxxEnum getSdhRate();

    AxxEnum getSdhPhysicalInterface();

    AxxEnum getEgressSSM();

    void setEgressSSM(AxxEnum newEgressSSM);

    String getConnectedTo();

    void setConnectedTo(String newConnectedTo);

    AttRef getSdhOptical();

}
