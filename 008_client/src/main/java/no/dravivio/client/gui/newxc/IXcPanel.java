package no.dravivio.client.gui.newxc;

import java.awt.Component;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.template.IContentPanel;
import no.dravivio.common.IPlugin;

/**
 * A page of the cross-connect client: one kind of cross connect (point to point, broadcast ...),
 * found by the plugin manager in container "XcPanel". Besides its table it owns a list of the
 * free termination points, shown in the client's left folder while the page is shown.
 */
public interface IXcPanel extends IContentPanel, IPlugin {

    /**
     * @return the list of free termination points of this page
     */
    Component getFreeComponent();

    /**
     * @return the actions this page offers; the client shows these and hides the other set
     *         actions
     */
    AxxAction[] getActions();
}
