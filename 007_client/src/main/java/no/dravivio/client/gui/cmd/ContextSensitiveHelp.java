/*
 * Menu action that takes the current help command from the app context and resolves its context
 * variables against a DefaultContextStore. The result is either routed as an address to the
 * desktop window or run as a command. Address paths that are MOIDs are completed before routing.
 * When there is no help command, a message dialog is shown.
 */
package no.dravivio.client.gui.cmd;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.DefaultContextStore;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * this class is used to show context sensitive help from the menu
 */
public class ContextSensitiveHelp extends AxxAction {

    public AxxResult execute(AxxParam params) {
        String cmd = appContext.getContextSensitiveHelp();
        if (cmd != null) {
            if (cmd != null)cmd = CommandManager.resolveContext(cmd,new DefaultContextStore());
            if (cmd != null) {
                Address address = new Address(cmd);
                // A protocol marks the string as an address; without one, the string is handed to
                // CommandManager as a plain command.
                if (address.getProtocol() != null) {
                    String path = address.getPath();
                    if (MOID.isMOID(path)) {
                        MOID moid = MOID.createMOID(path);
                        try {
                            // An incomplete MOID is replaced by the BSLookup.queryOne result
                            // before the address is rebuilt.
                            if (!moid.isComplete()) {
                                moid = BSLookup.queryOne(moid);
                            }
                            address = new Address(address.getProtocol(),moid.toString(),address.getQuery(),address.getAnchor());
                        } catch (Throwable t) {
                        	Logger.getLogger().error("Unable to resolve object",t);
                        }
                    }
                    appContext.getDesktopWindow().getAddressable().handleAddress(address);
                } else {
                    CommandManager.getInstance().execute(cmd,null);
                }
            }
        } else {
            appContext.showMessageDialog("No context sensitive help available");
        }
        
        // Returns null in every case, whether or not help was shown.
        return null;
    }


}
