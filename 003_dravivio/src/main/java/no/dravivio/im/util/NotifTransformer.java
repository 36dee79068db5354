/*
 * Formats the fields of a Notification as strings for subclasses that build CSV or XML output
 * through toCsvString and toXMLString. Each protected helper checks the mode fixed at
 * construction. MODE_RAW yields raw numbers and toString values. Every other mode yields readable
 * text, such as yes/no, formatted dates and MOID labels.
 */
package no.dravivio.im.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Duration;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.TrendIndication;

/**
 * Utility class which provides basic methods to transform a Notification into 
 * other formats.
 * Subclasses implement the CSV and XML formats.
 */
public abstract class NotifTransformer
{
	
	protected static final char CSV_DEL_CHAR = ',';
	protected static final char[] CSV_CHAR_ARRAY = new char[] { CSV_DEL_CHAR };
	
	protected static final String CSV_DEL = new String(CSV_CHAR_ARRAY);
	
	protected static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	protected static SimpleDateFormat durationFormat = new SimpleDateFormat("mm'm' ss's'");

	protected static final String VAL_VAL = "val";
	
	public final static int MODE_RAW = 0;
	public final static int MODE_PRESENTATION = 1;
	public final static int MODE_CSV = 2;
	
	private int mode = MODE_RAW;
	
	/**
	 * 
	 * @param mode See MODE_XXX variables.
	 */
	public NotifTransformer(int mode)
	{
		this.mode = mode;
	}
	
	protected String getBoolean(boolean val)
	{
		String s = null;
		// Any mode other than MODE_RAW, MODE_CSV included, takes the yes/no form.
		if (mode == MODE_RAW)
			s = val + "";
		else
			s = val?"yes":"no";
		return s;
	}
	
	protected String getTime(long val)
	{
		// A zero timestamp becomes an empty string in every mode, before the mode is checked.
		if (val == 0)
			return "";
		
		String s = null;
		if (mode == MODE_RAW)
			s = val + "";
		else
			s = dateFormatter.format(new Date(val));
		
		return s;
	}
	
	protected String getLayerRate(LayerRate val)
	{
		String s = null;
		if (mode == MODE_RAW)
			s = val.value() + "";
		else
			s = val.toString();
		return s;
	}
	
	protected String getMoid(MOID val)
	{
		String s = null;
		if (val != null)
			if (mode == MODE_RAW)
				s = val.toString() + "";
			else
				s = IMUtil.getInstance().getLabel(val);
		else
			s = "";
			
		return s;
	}
	
	protected String getSeverity(Severity val)
	{
		String s = null;
		if (mode == MODE_RAW)
			s = val.value() + "";
		else
			s = val.toString();
		return s;
	}
	
	
	protected String getTrend(TrendIndication val)
	{
		String s = null;
		if (mode == MODE_RAW)
			s = val.value() + "";
		else
			s = val.toString();
		return s;
	}
	
	protected String getDuration(Duration d)
	{
		String s = null;
		if (mode == MODE_RAW)
			s = d.longValue() + "";
		else
		{
			long v = d.longValue();
			long hours = v / (3600 * 1000);
			// Hours come from integer division, and the pattern adds only minutes and seconds. For
			// example, 3723000 ms gives 1 hour and, in an hour-aligned time zone, "02m 03s", so
			// the result is "1h 02m 03s".
			String text = durationFormat.format(new Date(v));
			s = hours + "h " + text;
		}
		return s;
	}
	
	protected String escape(String s)
	{
		// Only a value that contains the comma is wrapped in double quotes, so a,b becomes "a,b".
		// Other values pass through unchanged.
		if (s.indexOf(CSV_DEL_CHAR) != -1)
		{
			s = '"' + s + '"';
		}
		return s;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public abstract String toCsvString(Notification n) throws Exception;
	public abstract String toXMLString(Notification n, boolean header) throws Exception;

}
