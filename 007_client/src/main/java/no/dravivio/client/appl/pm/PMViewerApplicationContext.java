/*
 * Declares the action set of the PM viewer window and its initial enabled state. The ACTIONS names
 * are registered here and are also passed by PMViewer to initUI; four more filter, page and query
 * actions are added by instance.
 */
package no.dravivio.client.appl.pm;

import no.dravivio.client.appl.nl.cmd.ClearFilterAction;
import no.dravivio.client.appl.nl.cmd.FilterAction;
import no.dravivio.client.appl.nl.cmd.SelectPageAction;
import no.dravivio.client.appl.pm.cmd.QueryAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

public class PMViewerApplicationContext
extends CommonWindowApplicationContext
{
    public static String[] ACTIONS = new String[]{
        "New",
        "Open",
        "Close",
        "Save",
        "SaveAs",
        "Stop",
        "Refresh",
        "Copy",
        "SelectAll",
        "InvertSelection",
        "ClearSelection",
        "CellSelection"
    };

    public PMViewerApplicationContext()
    {
        super("PMViewer", PMViewer.class);
    }

    /**
     * Stop starts disabled and is enabled by PMQueryOperation only while a query runs; Copy,
     * InvertSelection and ClearSelection also start disabled.
     */
    public void initialize()
    {
        addActions(ACTIONS);
		add(new FilterAction());
		add(new ClearFilterAction());
		add(new SelectPageAction());
		add(new QueryAction());
        getAction("Stop").setEnabled(false);
        setActionEnabled(new String[]
        {
            "Copy",
            "InvertSelection",
            "ClearSelection"
        }, false);
    }
}
