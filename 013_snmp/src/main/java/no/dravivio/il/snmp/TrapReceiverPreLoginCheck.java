/*
 * Adds a dialog message before login when the SNMP trap receiver fails its check. It looks up
 * SnmpFactory, gets an adapter for the default properties and calls verifyTrapReceiver. Any
 * exception's message is added to the callbacks under the title "SNMP traps".
 */
package no.dravivio.il.snmp;

import java.util.Collection;

import javax.security.auth.callback.Callback;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.security.DialogTextOutputCallback;
import no.dravivio.mgt.security.PreLoginCheck;

public class TrapReceiverPreLoginCheck implements PreLoginCheck {

    /**
     * Check trap receiver and collect error messages
     * 
     * @param callbacks the dialog callbacks
     */
    public void performPreLoginCheck(final Collection<Callback> callbacks) {

        Runnable check = new Runnable() {
            public void run() {

                SnmpFactory factory = (SnmpFactory) ServiceLocator.getInstance().lookup("SnmpFactory", true);
                // With no registered factory the check is skipped and nothing is added.
                if (factory != null) {
                    SnmpProperties prop = factory.getDefaultProperties();
                    SnmpAdapter adapter = factory.getAdapter(prop);
                    try {
                        adapter.verifyTrapReceiver();
                    } catch (Exception e) {
                        String errMsg = e.getMessage();
                        callbacks.add(new DialogTextOutputCallback(1, "SNMP traps", errMsg));
                    }
                }
            }
        };
        
        // run is called directly, so the check finishes on the calling thread before the method
        // returns.
        check.run();
    }
}
