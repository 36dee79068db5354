package no.dravivio.bs.pm.monitor;

import no.dravivio.bs.pm.PMListener;
import no.dravivio.bs.pm.PMScheduler;
import no.dravivio.bs.pm.PMTask;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.pm.G826QueryClassSettings;
import no.dravivio.im.common.pm.PMDataCollectorMBean;
import no.dravivio.im.common.pm.PMDataCollectorResult;
import no.dravivio.im.common.pm.PMQueryClassSettings;
import no.dravivio.im.common.pm.PMQuerySettings;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * Task collecting G.826 PM data, stepping through the collection history entries.
 */
public class G826Task extends PMTask
{    
    public static final int [] HISTORY = new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
    private int historyEntry = 0;

	public void resetToHistoryStart()
	{
		historyEntry = 0;
	}
	
	public boolean isAtHistoryStart()
	{
		return historyEntry == 0;
	}

	public boolean isAtHistoryEnd()
	{
		return historyEntry == HISTORY.length-1;
	}
	
	public void setNextEntryInHistory()
	{
		if (historyEntry < HISTORY.length-1)
			historyEntry++;
	}

	public void setPreviousEntryInHistory()
	{
		if (historyEntry > 0)
			historyEntry--;
	}
	
	public int getHistory()
	{
		return HISTORY[historyEntry];
	}    

    /**
     * Get the PM query settings to be used for this data collection task
     * @return The PM query settings
     */
    public PMQuerySettings getQuery()
    {
    	PMQueryClassSettings cs = new G826QueryClassSettings(getInterval(), getHistory(), true);
    	PMQuerySettings query = new PMQuerySettings(cs, true);
    	setQuery(query);
    	return query;
    }
    
    /**
     * @see Object#toString()
     */
    public String toString()
    {
    	String result = "G826 Monitor Task " + "[source=" + getSourceLabel() +
    			",start=" + TIMEFORMAT.format(getStartTime()) +
				",end=" + TIMEFORMAT.format(getEndTime()) +
				",interval=" + getIntervalString() + 
				",history=" + getHistory() + "]";
    	return result;
    }
    
    private String getIntervalString()
    {
    	return getInterval() == 0 ? "15min" : "24hour";
    }
    
    public void setQuery(PMQuerySettings settings)
    {
    }

    public void execute() throws Exception
	{
		// Retrieve the actual source
		MOID source = getSource();
        
		if (PMScheduler.log.isDebugEnabled())
		{
			String msg = Thread.currentThread().getName() + " -> START collection " + this.toString();
			PMScheduler.log.debug(msg);
		}
		// Get the PM Collector MBean for this EPD
		PMDataCollectorMBean collector = getCollector(source.getResourceId());
		if (collector != null)
		{
			// Get the PM query for this task
			PMQuerySettings query = getQuery();

			// Get the current time
			long start = System.currentTimeMillis();

			// Get the requested PM data
			PMDataCollectorResult result = collector.getPMData(query);
			
			// Calculate the work time
			setWorkTime(System.currentTimeMillis()-start);
			
			if (PMScheduler.log.isDebugEnabled())
			{
				String msg = Thread.currentThread().getName() + " -> END collection " + this.toString() + "" + this.getWorkTime() + " ms";
				PMScheduler.log.debug(msg);
			}
				
			if (result != null && !result.hasError())
			{
				// The result must be sent to the PM listener.
				PMListener listener = getListener();
				if (listener != null)
				{
					Object[] resSet = new Object[3];
					resSet[0] = getNe();
					resSet[1] = getQuery();
					resSet[2] = result;
					listener.handlePMData(resSet);
				}
			}
			else
			{
				// Update the state and work time
				setState(2);
				setWorkTime(-1);
				
				if (PMScheduler.log.isDebugEnabled())
				{
					String msg = Thread.currentThread().getName() + " -> FAILED collection " + this.toString();
					PMScheduler.log.debug(msg);
				}
			}
		}
		else
		{ 
			PMScheduler.log.error("PM collector is null for NE " + getNe().toString());
		}
	}

	/**
	 * Get the PM Data Collector to be used for this device
	 * @param rid The ID of the equipment on which the corrilator(NE) object resides
     */
    private PMDataCollectorMBean getCollector(RID rid) 
    {
    	return (PMDataCollectorMBean)IMLookup.getPmDataCollector(rid);
    }   
	
	/**
	 * @see PMTask#setInterval(int)
	 */
	public void setInterval(int seconds)
	{
        if (seconds == 86400) {
            super.setInterval(1);
        } else {
            super.setInterval(0);
        }
	}	
}
