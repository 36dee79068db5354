/*
 * Shows a fixed introduction page with a large image, a title, a subtitle and HTML help on
 * choosing a network element, adding links and grouping them into trunks; it holds no state and
 * defines nothing beyond passing these values to the InfoPanel constructor.
 */
package no.dravivio.client.appl.topologyeditor.panels;

import no.dravivio.client.gui.template.panels.InfoPanel;
import no.dravivio.common.resource.ResourceService;

/**
 * Introductory panel of the Topology Editor.
 */
public class WelcomePanel extends InfoPanel {

    public WelcomePanel() {
        // The image is loaded from the ResourceService singleton when the panel is created.
        super(ResourceService.getInstance().getImage("large/User2.gif"),
            "Welcome to Topology Editor",
            "The tool for managing topological links",
            "<html><body>"+
            "<p>This tool lets you manage topological links in the network.</p>"+
            "<p><b>Selecting network element</b><br>Use the Network Element combo box on the toolbar to select the network element you want to work on. All existing topological links on that NE will be listed.</p>"+
            "<p><b>Adding a link</b><br>Links are added by locating a free port under the Free Ports folder in the tree and double-clicking on the free port.</p>"+
            "<p><b>Trunk Links</b><br>The Trunks folder lists all topological links that have been grouped together in trunks. New trunks can be added by selecting the desired set of links and selecting the Group operation.</p>"+
            "</body></html>");
    }
}
