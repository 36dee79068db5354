package no.dravivio.client.gui.template;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.IContentObject;
import no.dravivio.client.gui.Toolbar;

/**
 * A page of a {@link ContentWindow}: it shows the data of an object (such as a network element)
 * chosen in the window, and may bring a toolbar of its own.
 */
public interface IContentPanel extends IContentObject {

    /** The id of the page. */
    String getPluginId();

    void setApplicationContext(ApplicationContext context);

    /** The toolbar shown while the page is, or null. */
    Toolbar getToolbar();

    /**
     * Shows the data of the object.
     *
     * @param buffered true to keep the data shown when it is of the same object
     */
    void open(Object id, boolean buffered);

    /** Reads the data of an object without showing it. */
    void load(Object source);

    /** Removes the data shown. */
    void clear();

    /** Stops reading data. */
    void stop();

    /** Whether the page has changes not committed. */
    boolean isEdited();

    /** Writes the changes (on the caller's thread). */
    void commit();

    void save();

    /** The page's link in the content bar was chosen. */
    void iconSelected();
}
