package no.dravivio.client.gui.template;

import java.awt.Component;

import javax.swing.ImageIcon;

import no.dravivio.client.gui.ApplicationContext;

/**
 * A page of a context window, listed with its title, description and icons in the context list.
 */
public interface IContextPanel {

    String getTitle();

    String getShortTitle();

    String getDescription();

    ImageIcon getSmallIcon();

    ImageIcon getBigIcon();

    Component getComponent();

    void pageWillBecomeVisible();

    void pageWillBecomeInvisible();

    /**
     * The context of the window showing the page; given before the page is first shown.
     */
    void setApplicationContext(ApplicationContext appContext);
}
