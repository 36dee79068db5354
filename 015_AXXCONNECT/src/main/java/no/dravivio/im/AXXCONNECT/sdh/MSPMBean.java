package no.dravivio.im.AXXCONNECT.sdh;

/**
 * MBean Interface declaring methods provided by MSP.
 */
public interface MSPMBean extends no.dravivio.im.AXXEDGE.sdh.MSPMBean {
}
