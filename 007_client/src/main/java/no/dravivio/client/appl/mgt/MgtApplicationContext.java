/*
 * Application context named "Mgt" that registers the management command actions. initialize adds
 * one new instance of each of nine action classes through the inherited add. Together these cover
 * setting and toggling attributes, management settings, operations, creating, moving and editing
 * domains, macros and confirmations.
 */
package no.dravivio.client.appl.mgt;

import no.dravivio.client.appl.mgt.cmd.ConfirmationAction;
import no.dravivio.client.appl.mgt.cmd.CreateDomainAction;
import no.dravivio.client.appl.mgt.cmd.EditDomainAction;
import no.dravivio.client.appl.mgt.cmd.InvokeOperationAction;
import no.dravivio.client.appl.mgt.cmd.MoveToDomainAction;
import no.dravivio.client.appl.mgt.cmd.RunMacroAction;
import no.dravivio.client.appl.mgt.cmd.SetAttributesAction;
import no.dravivio.client.appl.mgt.cmd.SetManagementAction;
import no.dravivio.client.appl.mgt.cmd.ToggleAttributeAction;
import no.dravivio.client.gui.ApplicationContext;

// MgtApplicationContext. <br>

public class MgtApplicationContext extends ApplicationContext {

    // --------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------

    /**
     * <code>MgtApplicationContext</code> constructor.
     */
    public MgtApplicationContext() {
        super("Mgt", null);
    }

    // --------------------------------------------------------------------------
    // Public
    // --------------------------------------------------------------------------

    /**
     * @see no.dravivio.client.gui.ApplicationContext#initialize()
     */
    public void initialize() {
        // These are the management versions of SetAttributesAction and ToggleAttributeAction, not
        // the map viewer subclasses that override save.
        add(new SetAttributesAction());
        add(new SetManagementAction());
        add(new InvokeOperationAction());
        add(new CreateDomainAction());
        add(new MoveToDomainAction());
        add(new EditDomainAction());
        add(new RunMacroAction());
        add(new ToggleAttributeAction());
        add(new ConfirmationAction());
    }

}
