/*
 * Menu action that restarts the desktop by calling shutdown and then startup on the DesktopService
 * found through the ServiceLocator.
 */
package no.dravivio.client.gui.cmd;

import no.dravivio.client.gui.DesktopConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.ICommand;
import no.dravivio.client.startup.DesktopService;
import no.dravivio.common.as.ServiceLocator;

/**
 * this class is used to reconnect the desktop.
 */
public class Reconnect extends AxxAction implements ICommand, DesktopConstants {

	private static final long serialVersionUID = 6215659845911895850L;

    public Reconnect() {
        super( "Reconnect", "$Desktop.RECONNECT", "NewComputer.gif", "$Desktop.RECONNECT_DESCR","", "$Desktop.RECONNECT_MNEMONIC" );
    }

    public AxxResult execute( AxxParam params ) {
    	ServiceLocator sl = ServiceLocator.getInstance();
    	final DesktopService ds = (DesktopService)sl.lookup("DesktopService",false);
    	// If the lookup gives null, the action returns an error result instead.
    	if(ds!=null){
    		// The restart runs on its own thread, so execute returns OK at once; OK means only
    		// that the restart began.
    		Thread t = new Thread("Desktop restart"){
    			public void run(){
    				ds.shutdown();
    				ds.startup();
        		}
    		};
    		t.start();
    		return AxxResult.OK;
    	}
		return AxxResult.error("$Desktop.RECONNECT_ERROR");
    }

}
