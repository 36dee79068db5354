/*
 * Parameterised align command with one instance per alignment type. The constructor's type index
 * picks the id, label, description and key from parallel arrays and builds the icon name from the
 * id. execute passes the same index to the map's align.
 */
package no.dravivio.client.appl.mapdesigner.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.AxxMap;

/**
* Align command.
*/
public class AlignAction extends AxxAction {
	final static private String[] id = {"AlignLeft", "AlignTop", "AlignRight", "AlignBottom"};
	final static private String[] name = {"Align left", "Align top", "Align right", "Align bottom"};
	final static private String[] desc = {"Align selected objects to the left", "Align selected objects to the top", "Align selected objects to the right", "Align selected objects to the bottom"};
	final static private char[] keys = {'l', 't', 'r', 'b' };
	
	int type;
	
	/**
	 * type must be 0 to 3, the bounds of every array; for example, 2 yields "AlignRight" and
	 * "AlignRight.gif".
	 */
	public AlignAction(int type){
		super(id[type], name[type], id[type]+".gif", desc[type], keys[type]);
		this.type = type;
	}
	
	public AxxResult execute(AxxParam p){
        AxxMap map = (AxxMap)appContext.get("Map");
		map.align(type);
		return AxxResult.OK;
	}
}
