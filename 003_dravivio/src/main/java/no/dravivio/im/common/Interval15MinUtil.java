/*
 * Derives the end time of a 15-minute interval from a resource's end-time attribute, using the
 * current time when that attribute is null.
 */
package no.dravivio.im.common;

import java.util.Date;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class Interval15MinUtil {

	public static Date getEndTime(ManagedResource mr, MOID moid,
			String endTimeId, String indexId) {
		
		Object val = mr.getAttribute(moid, endTimeId);
		Object idxVal = mr.getAttribute(moid, indexId);
		if (idxVal == null) {
			idxVal = new Integer(0);
		}
		Date tmpDate = (Date)val;
		
		Date interval15MinEndTime;
		if (tmpDate == null) {
			interval15MinEndTime = new Date();
		} else {
			long millis = tmpDate.getTime();
			int index = ((Integer)idxVal).intValue();
			if (index != 0) {
				// The end time steps back one interval for each index above 1: index 3 moves it
				// back 2 × 900,000 ms, i.e. 30 minutes, and an index of 0, null or 1 leaves it
				// unchanged.
				long diff = (index-1) * 15 * 60 * 1000;
				millis = millis - diff;
			}
			interval15MinEndTime = new Date(millis);
		}
		return interval15MinEndTime;
	}
}
