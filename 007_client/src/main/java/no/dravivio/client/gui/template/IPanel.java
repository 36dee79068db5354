package no.dravivio.client.gui.template;

import java.awt.Component;

import no.dravivio.client.gui.Toolbar;

/**
 * A page of an explorer-like window: it shows the object selected in the window's tree and may
 * bring a toolbar of its own.
 */
public interface IPanel {

    Component getComponent();

    /**
     * The toolbar shown while the page is, or null.
     */
    Toolbar getToolbar();

    /**
     * Shows the given object.
     */
    void load(Object source);

    void pageWillBecomeVisible(Object source);

    void pageWillBecomeInvisible();
}
