/*
 * Turns a managed object's RndDate and RndTime string attributes into a Date in GMT, or the
 * current time when either is missing.
 */
package no.dravivio.im.common;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class RndTimeUtil {
	private static final String ATTR_TIME = "RndTime";
	private static final String ATTR_DATE = "RndDate";
	public static Date getTime(ManagedResource mr, MOID moid) {
		Date time = null;
		String tempTime = (String)mr.getAttribute(moid, ATTR_TIME);
		String tempDate = (String)mr.getAttribute(moid, ATTR_DATE);
		
	    if (tempTime != null && tempDate != null) {
	    	Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
	    	// Date text is read as two-digit day, month and year (DDMMYY), giving years 2000 to
	    	// 2099; month drops by one because Calendar months start at zero.
	    	int year = new Integer(tempDate.substring(4,6)).intValue() + 2000;
	    	int month = new Integer(tempDate.substring(2,4)).intValue() - 1;
	    	int date = new Integer(tempDate.substring(0,2)).intValue();
	    	// Time text is HHMMSS; strings shorter than six characters throw
	    	// StringIndexOutOfBoundsException.
	    	int hour = new Integer(tempTime.substring(0,2)).intValue();
	    	int minute = new Integer(tempTime.substring(2,4)).intValue();
	    	int second = new Integer(tempTime.substring(4,6)).intValue();
	    	
	    	cal.set(year, month, date, hour, minute, second);
	    	time = cal.getTime();            
	    } else if (time == null) {
	    	time = new Date();
	    }
	    return time;
	}
}
