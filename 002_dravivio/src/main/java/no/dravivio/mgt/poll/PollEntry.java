package no.dravivio.mgt.poll;

import no.dravivio.common.ICleanUp;
import no.dravivio.mgt.MOID;

/**
 * One attribute of one managed object to be polled, together with
 * the last value seen for it.
 * 
 */
public class PollEntry implements ICleanUp {

	private MOID moid = null;

	private String attName = null;

	/**
	 * Null until the first report is sent; while it is null, the next non-null value is always
	 * reported.
	 */
	private Object currentAttValue = null;

	/**
	 * Milliseconds as a string, used when the constructor gets a null interval.
	 */
	private String pollInterval = "30000";

	private boolean reportOnlyChanges = true;
	
	private final String sourceId;

	/**
	 * Create entry for polling attribute values from the server.
	 * 
	 * @param moid	 the moid of the object to be polled.
	 * @param attName	 the name of the attribute to be polled 
	 * @param sourceId   the id of the source requesting attribute polling or null
	 * @param pollInterval the interval to poll in ms
	 * @param reportOnlyChanges polling will report only changed values if true else all values
	 */
	public PollEntry(MOID moid, String attName, String sourceId, String pollInterval, boolean reportOnlyChanges) {
		this.moid = moid;
		this.attName = attName;
		this.sourceId = sourceId;

		if (pollInterval != null) {
			this.pollInterval = pollInterval;
		}

		this.reportOnlyChanges = reportOnlyChanges;
	}

	public String getSourceId() {
		return sourceId;
	}
	
	/**
	 * This is not set until the first item is polled from the server as it is asynchronous.
	 * Though it will be set in the context of a PollSubscription.
	 * 
	 * @param currentAttValue the currentAttValue to set
	 */
	public void setCurrentValue(Object currentAttValue) {
		this.currentAttValue = currentAttValue;
	}

	/**
	 * Clearing the value makes the next poll report again, even when only changes are reported.
	 */
	public void cleanUp() {
		currentAttValue = null;
	}
    
	/**
	 * @return the reportOnlyChanges
	 */
	public boolean isReportOnlyChanges() {
		return reportOnlyChanges;
	}

	/**
	 * @return the currentAttValue
	 */
	public Object getCurrentAttValue() {
		return currentAttValue;
	}

	/**
	 * @return the pollInterval
	 */
	public String getPollInterval() {
		return pollInterval;
	}

	/**
	 * Equality and hash use only moid and attName; source id, interval and reportOnlyChanges are
	 * ignored. Both fields must be non-null.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof PollEntry) {
			PollEntry pe = (PollEntry) obj;
			return moid.equals(pe.getMoid()) && attName.equals(pe.getAttName());
		}

		return false;
	}
	
	public int hashCode() {
		return moid.hashCode() + attName.hashCode();
	}

	/**
	 * @return the moid and the attName
	 */
	public String toString() {
		return moid.toString() + " : " + attName;
	}

	/**
	 * @return the attName
	 */
	public String getAttName() {
		return attName;
	}

	/**
	 * @return the moid
	 */
	public MOID getMoid() {
		return moid;
	}
}
