package no.dravivio.client.gui.template.cmd;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import no.dravivio.client.gui.ApplicationContext;

/**
 * The file chooser of the file actions. It starts in the folder of the current document, else in
 * the context's "path", and offers the context's file filters. The context keeps the document
 * name under "filename", the name of an unsaved document under "nofile" and the extension of
 * its documents under "extension".
 */
final class FileChooserSupport {

    static final String FILENAME = "filename";
    static final String NOFILE = "nofile";
    static final String PATH = "path";
    static final String EXTENSION = "extension";

    private FileChooserSupport() {
    }

    /**
     * The name of the current document, or null when it has never been saved.
     */
    static String currentFile(ApplicationContext ctx) {
        Object f = ctx.get(FILENAME);
        if (f == null) {
            return null;
        }
        String name = f.toString();
        Object nofile = ctx.get(NOFILE);
        if (name.equals(nofile) || name.equals(NOFILE) || !new File(name).isFile()) {
            return null;
        }
        return name;
    }

    /**
     * Lets the user choose a file; null when cancelled.
     */
    static String choose(ApplicationContext ctx, boolean save) {
        JFileChooser chooser = new JFileChooser();
        String current = currentFile(ctx);
        Object path = ctx.get(PATH);
        if (current != null) {
            chooser.setSelectedFile(new File(current));
        } else if (path != null) {
            chooser.setCurrentDirectory(new File(path.toString()));
        }
        FileFilter[] filters = ctx.getFileFilters();
        for (int i = 0; i < filters.length; i++) {
            chooser.addChoosableFileFilter(filters[i]);
        }
        if (filters.length > 0) {
            chooser.setFileFilter(filters[0]);
        }
        int res = save ? chooser.showSaveDialog(ctx.getDialogParent()) : chooser.showOpenDialog(ctx.getDialogParent());
        if (res != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        String file = chooser.getSelectedFile().getPath();
        Object ext = ctx.get(EXTENSION);
        if (save && ext != null && file.indexOf('.', file.lastIndexOf(File.separatorChar) + 1) < 0) {
            file = file + ext;
        }
        return file;
    }

    /**
     * Records the document name and tells the listeners of "filename".
     */
    static void setFile(ApplicationContext ctx, String file) {
        ctx.add(FILENAME, file);
        ctx.fireObjectUpdated(FILENAME);
    }
}
