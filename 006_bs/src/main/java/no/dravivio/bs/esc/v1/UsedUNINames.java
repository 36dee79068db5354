/*
 * Supplies the names of all UNIs, fetched from the management server through the ethServ servant
 * and cached as a String array. getValue runs the query only while the cache is null, and reset
 * clears it so the next getValue queries again.
 */
package no.dravivio.bs.esc.v1;

import java.util.ArrayList;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;

/**
 * implementation of used UNI names used as utility for PEs.
 */
public class UsedUNINames extends ModelAttribute
{
    /** log */
    private static Logger log = Logger.getLogger();
    
    /** reference to servant*/
    private MOID ethServ = null;

    /** all names */
    private String[] all_names = null;

    /**
     * Creates a new instance of UsedUNINames.
     */
    public UsedUNINames(MOID ethServ, String name, String act)
    {
        super(name, act, null);
        this.ethServ = ethServ;
    }

    public Object getValue()
    {
        if (all_names == null) resolveAllUNIs();
        return all_names;
    }

    public void reset()
    {
        all_names = null;
    }

    /**
     * Calls queryAllUNIs with no arguments, reads the results ten at a time and keeps each row's
     * UniName in the order returned. If the query or reading fails, the error is logged and
     * all_names normally stays null, so getValue returns null and the next call tries again.
     */
    private void resolveAllUNIs()
    {
        Object[] args = new Object[0];
        String[] sigs = new String[0];
        
        // fetch UNI names from server
        AxxIterator uniIter = null;
        try
        {
            uniIter = (AxxIterator)getManagementServer().invoke(ethServ, "queryAllUNIs", args, sigs);
            
            // hold all names
            ArrayList holder = new ArrayList();
            while (uniIter.hasNext())
            {
                Object[] next_n = uniIter.next_n(10);
                for (int i = 0; i < next_n.length; i++)
                {
                    MoAttributeList next = (MoAttributeList)next_n[i];
                    String uniName = (String)next.getValue("UniName");
                    holder.add(uniName);
                }
            }
            
            // resolve
            all_names = new String[holder.size()];
            all_names = (String[])holder.toArray(all_names);
        }
        catch (Exception e)
        {
            log.error("resolveAllUNIs failed", e);
        }
        finally
        {
            // The server iterator is closed whether or not the reading succeeded; a failure to
            // close is only logged.
            if (uniIter != null)
            {
                try
                {
                    uniIter.close();
                }
                catch (Exception e)
                {
                    log.error("closing UNI iterator failed", e);
                }
            }
        }
    }

}
