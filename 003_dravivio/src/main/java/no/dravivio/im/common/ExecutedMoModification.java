package no.dravivio.im.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wrapper class for an executed MoModification. It will contain the original MoModification object + 
 * a execution timestamp and potential modification result.
 */
public class ExecutedMoModification extends MoModification {

	private static final long serialVersionUID = 8345941288268463808L;

	private long timestamp;
	private Object result;
	private String timestampString;

	/**
	 * Creates a completed {@link MoModification} instance. This implies that the instance shall behave as an executed task
	 * where only the &quot;historic&quot; information is kept. The execute() method does nothing.
	 * 
	 * @param stamp the execution timestamp in milliseconds
	 * @param result the execution result
	 * @param mod the modification command
	 */
	public ExecutedMoModification(long stamp, Object result, final MoModification mod) {
		// Only the operation, MOID and attribute list are taken from mod; the entity manager and
		// management operations are not passed on.
		super(mod.getOperation(), mod.getMoid(), mod.getAttributeList());
		this.timestamp = stamp;
		this.result = result;
	}

	public long getExecutionTime() {
		return this.timestamp;
	}

	public String getExecutionTimeString() {
		// Formatted on first use and cached, which holds because the timestamp never changes after
		// construction. Uses the JVM default time zone.
		if (null == this.timestampString) {
			Date d = new Date(this.timestamp);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.timestampString = sdf.format(d);
		}
		return this.timestampString;
	}

	public Object getExecutionResult() {
		return this.result;
	}

	/**
	 * A replayed history entry must never touch the target object again, so this override does
	 * nothing.
	 */
	public void execute() {
		// this kind of log entry does not need (or want) to be re-executed
	}

}
