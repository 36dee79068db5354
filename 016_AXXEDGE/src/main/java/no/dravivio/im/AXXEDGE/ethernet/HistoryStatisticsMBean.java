/*
 * Declares read-only accessors for one history sample: its sample index and interval start, Long
 * traffic and error counters, and an Integer utilization, on top of the Mo contract.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.Mo;

public interface HistoryStatisticsMBean extends Mo {

	public Integer getSampleIndex();

    public Long getIntervalStart();

    public Long getDropEvents();

    public Long getTotalOctets();

    public Long getTotalPackets();

    public Long getBroadcastPackets();

    public Long getMulticastPackets();

    public Long getCrcAlignmentError();

    public Long getUndersizePackets();

    public Long getOversizePackets();

    public Long getFragments();

    public Long getJabbers();

    public Long getCollisions();

    public Integer getUtilization();

}
