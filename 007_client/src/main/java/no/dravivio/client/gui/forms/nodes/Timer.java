/*
 * Shows a time value that moves forward one second on each tick of a Swing timer. fetch reads the
 * attribute named by "id", falls back to the current system time, stores the result through
 * setTimerValue, and starts the timer. Each tick advances timeValue and sets a copy as the node's
 * value. cleanUp stops and releases the timer.
 */
package no.dravivio.client.gui.forms.nodes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.im.common.ElapsedTime;

public class Timer extends AxxFormNode implements ICleanUp {
	protected Logger logger = Logger.getLogger();
	protected Object timeValue = null;
	private javax.swing.Timer timer;
	/**
	 * One second in milliseconds, matching the one-second step in tick.
	 */
	private int delay = 1000; 
	
	ActionListener taskPerformer = new ActionListener() {
			// javax.swing.Timer fires this on the event thread; the value is advanced before the
			// copy is published.
			public void actionPerformed(ActionEvent evt) {
				tick();
				setValue(getTime());
			}
        };
    
    public String[] getAvailableProperties() {
        return new String[] {"icon","text","id","tooltip"};
    }
	
	public boolean fetch(AxxFormModel model) throws Exception {
		Object time = null;
		
		String attributeName = (String) getProperty("id");
		
		try {
			if (attributeName != null)
				time = MgtUtil.getInstance().getAttribute(getMOID(), attributeName);
		} catch (Exception ex) {
			// On error time stays null, so setTimerValue falls back to the system time.
			logger.error("Could not fetch attribute " + attributeName,ex);
		}
		setTimerValue(time);
		
		startTimer();
		
		return true;
	}
	
	protected void startTimer() {
		// The timer is created once and reused, so repeated fetches never start a second timer.
		if (timer == null) {
            timer = new javax.swing.Timer(getDelay(), taskPerformer);
        }
        
        if (!timer.isRunning()) {
            timer.start();
      	}
	}
    
    protected void stopTimer() {
        if (timer != null) {
            timer.stop();
        }
    }
    
    /**
     * Returns a clone, so a value already handed to setValue is not changed by later ticks; other
     * types give null.
     */
    protected Object getTime() {
        Object time = null;
        if (timeValue instanceof Calendar) {
            time = ((Calendar) timeValue).clone();
        }
        if (timeValue instanceof ElapsedTime) {
            time = ((ElapsedTime) timeValue).clone();
        }
        return time;
    }
        
	protected int getDelay() {
		return delay;
	}
	
	/**
	 * Values that are neither Calendar nor ElapsedTime are left unchanged.
	 */
	protected void tick() {
		if (timeValue instanceof Calendar) {
		    ((Calendar) timeValue).add(Calendar.SECOND,1);
		}
		if (timeValue instanceof ElapsedTime) {
		    ((ElapsedTime) timeValue).add(1.0,1000L);
		}
	}
	
	protected void setTimerValue(Object time) {
		Date date = null;
		if (time != null) {
			// The attribute value, when present, is used instead of the system time.
			if (time instanceof Date) {
				date = (Date) time;
				// Copied field by field into a calendar, dropping milliseconds.
				timeValue = new GregorianCalendar(date.getYear()+1900,date.getMonth(),date.getDate(),date.getHours(),date.getMinutes(),date.getSeconds());				
			}
			// A non-null value that is neither Date nor ElapsedTime leaves timeValue as it was.
			if (time instanceof ElapsedTime) {
			    timeValue = (ElapsedTime)time;
			    ((ElapsedTime)timeValue).setShowMs(0); 
			}
		} else {
			long t = System.currentTimeMillis();
			date = new Date(t);
			timeValue = new GregorianCalendar(date.getYear()+1900,date.getMonth(),date.getDate(),date.getHours(),date.getMinutes(),date.getSeconds());
		}
	}
	
    public void cleanUp() {
        stopTimer();
        // Cleared so that a later startTimer builds a fresh timer.
        timer = null;
    }
}
