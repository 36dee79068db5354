package no.dravivio.im.AXXEDGE.sdh;

/**
 * Declares no members of its own; everything comes from the common MSPMBean.
 */
public interface MSPMBean extends no.dravivio.im.common.sdh.MSPMBean {
	// No functions here.
}
