package no.dravivio.im.AXXEDGE.device;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import no.dravivio.im.common.ElapsedTime;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**  This class implements the System Time MBean.
 */

public class SystemTime extends DefaultDynamicMBean  {
	
	
	protected Date time;

	protected static final String ATTR_SYSTEM_UPTIME = "SystemUpTime";	// MBean attribute name.
	protected static final String ATTR_RNDDATE = "RndDate";	// MBean attribute name.
	protected static final String ATTR_RNDTIME = "RndTime";	// MBean attribute name.
	


	public SystemTime(MBeanInfo info) 
	{
		super(info);
	}

	
	/**  Method invoked by Management server when reading the Attribute
	 *  "SystemUpTime"
	 * 
	 * The value is scaled with a factor of 0.1
	 *
	 */  					 
	public ElapsedTime getSystemUpTime(){
		Long upTime = null;

		upTime = (Long) resource.getAttribute(moid, ATTR_SYSTEM_UPTIME);

		// A missing uptime is reported as zero instead of failing the read.
		if (upTime == null) upTime = new Long(0L);
		
		// 1/0.1 is double arithmetic, so the second argument is 10.0, not an integer division.
		return new ElapsedTime(upTime, 1/0.1);
		

	}

	/**
	 * Method invoked by Management server when reading Attribute "time"
	 * 
	 * The values RndTime and RndDate (expected to be in UTC) is combined
	 * 
	 */

	public Date getTime(){
		// RndDate is read as ddMMyy and RndTime as HHmmss, both in GMT. For example, date "150324"
		// and time "081530" give 15 March 2024 08:15:30 GMT.
		String tempTime = (String) resource.getAttribute(moid,ATTR_RNDTIME);
		String tempDate = (String) resource.getAttribute(moid,ATTR_RNDDATE);

		if (tempTime != null && tempDate != null){
			Calendar cal = Calendar.getInstance();
			TimeZone tz = new SimpleTimeZone(0,"GMT");
			cal.setTimeZone(tz);
			
			// The two-digit year always maps into 2000-2099.
			int year = (new Integer(tempDate.substring(4,6))).intValue()+2000;
			int month = (new Integer(tempDate.substring(2,4))).intValue()-1;		// Month is 0-based
			int date = (new Integer(tempDate.substring(0,2))).intValue();
			int hour = (new Integer(tempTime.substring(0,2))).intValue();
			int minute = (new Integer(tempTime.substring(2,4))).intValue();
			int second = (new Integer(tempTime.substring(4,6))).intValue();
			cal.set(year, month, date, hour, minute, second);
			cal.set(Calendar.MILLISECOND, 0);
			time = cal.getTime();
		}
		else if (time == null){
			time=new Date();
		}

		return time;

	}

	/**
	 * Method invoked by Management Server when writing attribute "time"
	 * 
	 * Change RndDate and RndTime attributes
	 * 
	 * @param val 
	 */
	public void setTime(Date val) {

		// This writes the same ddMMyy/HHmmss layout in GMT that getTime parses, so a value read
		// back gives the same date and time.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
		sdf.setTimeZone(new SimpleTimeZone(0,"GMT"));

		String sdfString = sdf.format(val);

		// The first six characters are the date and the remaining six are the time.
		String theDate = sdfString.substring(0,6);
		String theTime = sdfString.substring(6);
	

		resource.setAttribute(moid, ATTR_RNDDATE, theDate);
		resource.setAttribute(moid, ATTR_RNDTIME, theTime);
		time = val;
		
	}



}
