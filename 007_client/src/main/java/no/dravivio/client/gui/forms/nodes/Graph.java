/*
 * Embeds a map view in a form: fetch turns the "file" property into an address and opens the map
 * on it, commit does nothing, and cleanUp releases the map.
 */
package no.dravivio.client.gui.forms.nodes;

import java.util.Map;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

public class Graph extends AxxFormNode implements ICleanUp
{
	public static final String GRAPH = "graph";
	
	/**
	 * Each node has one map, which the constructor publishes as the "graph" property.
	 */
	private AxxMap map = new AxxMap();

    public Graph()
    {
    	setProperty(GRAPH, map);
    }
    
    public String[] getAvailableProperties()
    {
        return new String[] { "file"};
    }

    public boolean fetch(AxxFormModel model) throws Exception
    {
		String file = (String) getProperty("file");
		MOID moid = getMOID();
		
		if(file != null)
		{
			// Context placeholders in the file value are resolved against the model before the
			// address is parsed.
			file = CommandManager.resolveContext(file, model);

			
			Address address = new Address(file);
	
			Map params = address.getParameters();
			Object p = params.get("moid");
			// add the node's MOID when the address does not name one
			if(p == null && moid != null)
			{
				// E.g. resolved address text A with MOID m becomes A?moid='m'.
				address = new Address(address.toString()+"?moid='"+moid.toString()+"'");
			}
	
	    	map.open(address, true);
		} else {
			Logger.getLogger().error("Unable to load map in form. No file parameter present");
		}
		
		// Returns true even when no file is set and nothing was opened.
		return true;
    }
    
    public boolean commit(AxxFormModel model) throws Exception
    {
        return true;
    }

	public void cleanUp()
	{
		map.cleanUp();
	}

}
