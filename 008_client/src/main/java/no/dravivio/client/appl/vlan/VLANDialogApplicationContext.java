/*
 * Sets up the VLAN dialog's actions: the shared ACTIONS names, SaveAs relabelled as export, and a
 * PropertiesAction that VLANDialog fetches by class for its edit menu and toolbar.
 */
package no.dravivio.client.appl.vlan;

import no.dravivio.client.appl.vlan.cmd.PropertiesAction;
import no.dravivio.client.gui.template.ContentWindowApplicationContext;
import no.dravivio.common.lang.TranslationManager;

/**
 * Application context for the VLAN dialog
 */
public class VLANDialogApplicationContext extends ContentWindowApplicationContext {
    /**
     * VLANDialog.initUI also passes this same array to its base window setup.
     */
    public static String[] ACTIONS = {
            "Close",
            "Stop",
            "Commit",
            "SaveAs",
            "Refresh",
            "Add",
            "Delete",
            "Copy",
            "Paste",
            "CellSelection",
            "SelectAll",
            "InvertSelection",
            "ClearSelection"
    };

    public VLANDialogApplicationContext() {
        super("VLANDialog", VLANDialog.class);
    }

    @Override
    public void initialize() {
        super.initialize();
        addActions(ACTIONS);
        getAction("SaveAs").setName(TranslationManager.getInstance().getString("$EXPORT"));
        add(new PropertiesAction());
    }
}
