package no.dravivio.client.appl.dbbrowser;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.DefaultListCellRenderer;

import no.dravivio.common.ResourceDescriptor;

/**
 * Renders DB browser list entries by name with a folder or file icon: ResourceDescriptors, Files
 * and file names.
 */
public class DBbrowserViewListRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        String text;
        boolean directory;
        if (value instanceof ResourceDescriptor) {
            ResourceDescriptor rd = (ResourceDescriptor) value;
            text = rd.getName();
            directory = rd.isDirectory();
        }
        else if (value instanceof File) {
            File f = (File) value;
            text = f.getName();
            directory = f.isDirectory();
        }
        else {
            text = String.valueOf(value);
            directory = false;
        }
        super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        setIcon(iconFor(directory));
        return this;
    }

    /**
     * The look and feel's folder or file icon.
     */
    public static Icon iconFor(boolean directory) {
        Icon icon = UIManager.getIcon(directory ? "FileView.directoryIcon" : "FileView.fileIcon");
        if (icon == null) {
            icon = UIManager.getIcon(directory ? "Tree.closedIcon" : "Tree.leafIcon");
        }
        return icon;
    }
}
