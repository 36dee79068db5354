/*
 * Creates a database MBean for each MOID that TableUtil.getNewEntries selects from the database
 * and network element lists, passing the MOID's index part as the one String argument.
 */
package no.dravivio.im.AXXEDGE.slot;

import no.dravivio.common.Logger;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.TableUtil;
import no.dravivio.mgt.query_new.ConstantInstanceLoader;

public class SlotInstanceLoader extends ConstantInstanceLoader {

	private static final Logger log = Logger.getLogger();

	protected void createNewEntries(MOIDList fromNE, MOIDList fromDB) 
	{
		MOID[] to_create = TableUtil.getNewEntries(fromDB.toMOIDArray(),fromNE.toMOIDArray());
		for (int i = 0; i < to_create.length; i++) 
		{
			// An instance that already exists is skipped silently and other creation failures are
			// only logged, so one bad entry never stops the loop.
			try
			{
				Object[] prms = {MOIDUtil.getIndexPart(to_create[i])};
				Class[] sigs = {String.class};
				getMBeanContainerDB().create(to_create[i], prms, sigs);
			}catch (InstanceAlreadyExistsException iaee) { }  
			catch (MBeanException mbe) { log.error("Could not create slot instance " + to_create[i], mbe); } 
		}
	}
}
