package no.dravivio.client.appl.cdbeditor;

import javax.swing.filechooser.FileFilter;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.file.filters.BasicFileFilter;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the configuration editor ("ConfigEditor"), which edits the
 * configuration database files (.cdb) of a network element.
 */
public class ConfigEditorApplicationContext extends CommonWindowApplicationContext {

    /**
     * Standard actions of the editor; ConfigEditor.initUI builds its menus and toolbar from them.
     * Add and Delete act on the blocks, Cut, Copy and Paste on the values of a block.
     */
    public static String[] ACTIONS = {
        "Open", "Save", "SaveAs", "Close",
        "Cut", "Copy", "Paste", "Add", "Delete",
    };

    public ConfigEditorApplicationContext() {
        super("ConfigEditor", ConfigEditor.class);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new ShowOidAction());
        setFileFilters(new FileFilter[] {new BasicFileFilter("Configuration files", "cdb")});
    }

    /**
     * The editor does its own file, edit and clipboard operations, so the window is made the
     * active object of the context as soon as it is set.
     */
    public void setApplication(DesktopWindow dw) {
        super.setApplication(dw);
        activate(dw);
    }
}
