package no.dravivio.client.appl.mapviewer.cmd;

/**
 * Opens a map document chosen in a file chooser (the map viewer's file filters apply).
 */
public class OpenAction extends no.dravivio.client.gui.template.cmd.OpenAction {
    private static final long serialVersionUID = 1L;
}
