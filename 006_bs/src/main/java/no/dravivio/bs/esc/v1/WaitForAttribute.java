/*
 * Returns its own value only after polling another model attribute for Boolean true, and gives up
 * after a bounded wait.
 */
package no.dravivio.bs.esc.v1;

import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;

/**
 * Attribute that waits for another attribute to have value true.
 * 
 */
public class WaitForAttribute extends ModelAttribute
{
    private String wait_att_id = null;
	
	public WaitForAttribute(String name, String actGroup, Object defData, String waitAtt)
	{
		super(name, actGroup, defData);
        wait_att_id = waitAtt;
	}

    public Object getValue()
    {
        // Polls at most four times and sleeps 250 ms after each false result, so the wait lasts
        // about one second at most; an interrupt restores the thread's flag and stops polling.
        int wait_max = 4;
        int wait_cnt = 0;
    	
        boolean wait = true;
    	while (wait && wait_cnt < wait_max)
    	{
            wait_cnt++;
    	    Boolean state = (Boolean)getModel().getValue(wait_att_id);
            if (state.booleanValue()) 
            {
                wait = false;
                continue;
            }
            else
            {
                // do some sleep
                try {Thread.sleep(250);} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;}
            }
    	}
        // The own value is returned even after a timeout or interrupt; the warning is the only
        // sign of it.
        if (wait) log.warn("Returning for " + getName() + " before state " + wait_att_id + " returned true");
        return super.getValue();
    }
}
