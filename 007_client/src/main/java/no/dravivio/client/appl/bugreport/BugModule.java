package no.dravivio.client.appl.bugreport;

import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JComponent;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.common.IPlugin;

/**
 * A part of a bug report: it gathers its data, shows it in the report window and writes it as
 * one entry (its file name) of the report's zip file. Modules are ordered by {@link #getOrder()}.
 */
public interface BugModule extends IPlugin, Comparable {

    /** Gives the module the report's context (which holds the report mode, see BugAdapter). */
    void setApplicationContext(ApplicationContext context);

    /** Whether the module takes part in a report made in the current mode. */
    boolean isSupported();

    /** Gathers the module's data; false when it could not. */
    boolean gatherData();

    /** Shows the gathered data. */
    JComponent getUI();

    /** The name of the module's entry in the report's zip file. */
    String getFilename();

    /** Writes the gathered data. */
    void save(OutputStream out) throws Exception;

    /** Reads data written by {@link #save(OutputStream)}. */
    void load(InputStream in) throws Exception;

    /** The place of the module among the others (lower first). */
    int getOrder();
}
