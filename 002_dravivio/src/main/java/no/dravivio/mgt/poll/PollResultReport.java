package no.dravivio.mgt.poll;

import no.dravivio.mgt.MOID;

/**
 * Class that encapsulates the results from a poll on one attribute on one MO.
 * It is passed to PollListener#handlePollResult and carries the moid,
 * the attribute name, the source id, the new value and the previous value.
 * 
 */
public class PollResultReport {

	private MOID moid;
	
	private String attName;
	
	private Object value;
	
	private Object prevValue;

	private final String sourceId;

	public PollResultReport(MOID moid, String attName, String sourceId, Object value,
			Object prevValue) {
		this.moid = moid;
		this.attName = attName;
		this.sourceId = sourceId;
		this.value = value;
		this.prevValue = prevValue;
	}

	public MOID getMoid() {
		return moid;
	}

	public String getAttName() {
		return attName;
	}

	public Object getValue() {
		return value;
	}

	public Object getPreviousValue() {
		return prevValue;
	}

	public String toString() {
		
		String src = this.getSourceId();
		// moid and value must be non-null here. prevValue may be null, as it is on the first
		// report of an entry.
		return "PollResult[SrcId:"+(src==null?"null":src)+","+moid.toString()+",AttrName:"+attName+",Value:"+value.toString()+",PrevValue:"+prevValue+"]";
	}

	public String getSourceId() {
		return this.sourceId;
	}
	
}
