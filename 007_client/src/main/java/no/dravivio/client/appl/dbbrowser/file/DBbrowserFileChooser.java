package no.dravivio.client.appl.dbbrowser.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import no.dravivio.client.appl.dbbrowser.DBbrowserViewListRenderer;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.ResourceDescriptorFactory;
import no.dravivio.common.db.Storage;

/**
 * A file chooser over a database storage: it browses the storage's directories as
 * {@link DBbrowserFile}s and selects resources and directories of it. Its look is a
 * {@link DBbrowserWindowsFileChooserUI}.
 */
public class DBbrowserFileChooser extends JFileChooser {

    private static final long serialVersionUID = 1L;

    private final transient DirectoryView view;

    /**
     * @param storageId the storage, e.g. "map"
     */
    public DBbrowserFileChooser(String storageId) {
        this(Storage.getDirectoryView(storageId));
    }

    /**
     * @param view the directory view of the storage
     */
    public DBbrowserFileChooser(DirectoryView view) {
        this(new StorageFileSystemView(view));
    }

    private DBbrowserFileChooser(StorageFileSystemView fsv) {
        super(fsv.getDefaultDirectory(), fsv);
        this.view = fsv.getDirectoryView();
        new DBbrowserFileView(this);
    }

    public DirectoryView getDirectoryView() {
        return view;
    }

    /**
     * Installs the DB browser look (called by the JFileChooser constructor too).
     */
    public void updateUI() {
        boolean acceptAll = isAcceptAllFileFilterUsed();
        if (acceptAll) {
            removeChoosableFileFilter(getAcceptAllFileFilter());
        }
        setUI(new DBbrowserWindowsFileChooserUI(this));
        if (acceptAll) {
            addChoosableFileFilter(getAcceptAllFileFilter());
        }
    }

    /**
     * The selected resources: all selected with multi selection, else the one selected; empty
     * when none is.
     */
    public ResourceDescriptor[] getSelectedResources() {
        File[] files = isMultiSelectionEnabled() ? getSelectedFiles() : new File[] { getSelectedFile() };
        List l = new ArrayList();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i] instanceof DBbrowserFile) {
                l.add(((DBbrowserFile) files[i]).getResourceDescriptor());
            }
        }
        return (ResourceDescriptor[]) l.toArray(new ResourceDescriptor[l.size()]);
    }

    /**
     * Clears the selection of the file list.
     */
    public void clearFileSelection() {
        if (getUI() instanceof IDBbrowserFileChooserUI) {
            ((IDBbrowserFileChooserUI) getUI()).clearFileSelection();
        }
    }

    /**
     * The storage as a file system with one root, its root directory.
     */
    protected static class StorageFileSystemView extends FileSystemView {

        private final DirectoryView view;
        private final DBbrowserFile root;

        public StorageFileSystemView(DirectoryView view) {
            this.view = view;
            this.root = new DBbrowserFile(view, view.getRoot());
        }

        public DirectoryView getDirectoryView() {
            return view;
        }

        public File createNewFolder(File containingDir) throws IOException {
            DBbrowserFile dir = asStorageFile(containingDir);
            File[] existing = dir.listFiles();
            List names = new ArrayList();
            for (int i = 0; existing != null && i < existing.length; i++) {
                names.add(existing[i].getName().toLowerCase());
            }
            String name = "New Folder";
            for (int n = 2; names.contains(name.toLowerCase()); n++) {
                name = "New Folder (" + n + ")";
            }
            try {
                return new DBbrowserFile(view, view.createDirectory(dir.getResourceDescriptor(), name));
            }
            catch (RuntimeException e) {
                IOException io = new IOException("Could not create folder " + name);
                io.initCause(e);
                throw io;
            }
        }

        private DBbrowserFile asStorageFile(File f) {
            return (f instanceof DBbrowserFile) ? (DBbrowserFile) f : root;
        }

        public File[] getRoots() {
            return new File[] { root };
        }

        public File getDefaultDirectory() {
            return root;
        }

        public File getHomeDirectory() {
            return root;
        }

        public boolean isRoot(File f) {
            return root.equals(f);
        }

        public boolean isFileSystemRoot(File dir) {
            return root.equals(dir);
        }

        public boolean isDrive(File dir) {
            return false;
        }

        public boolean isFloppyDrive(File dir) {
            return false;
        }

        public boolean isComputerNode(File dir) {
            return false;
        }

        public boolean isHiddenFile(File f) {
            return false;
        }

        public boolean isLink(File file) {
            return false;
        }

        public Boolean isTraversable(File f) {
            return Boolean.valueOf(f != null && f.isDirectory());
        }

        public String getSystemDisplayName(File f) {
            return (f != null) ? f.getName() : null;
        }

        public String getSystemTypeDescription(File f) {
            return (f != null && f.isDirectory()) ? "Folder" : "File";
        }

        public Icon getSystemIcon(File f) {
            return DBbrowserViewListRenderer.iconFor(f != null && f.isDirectory());
        }

        public File[] getFiles(File dir, boolean useFileHiding) {
            File[] files = (dir instanceof DBbrowserFile) ? dir.listFiles() : null;
            return (files != null) ? files : new File[0];
        }

        public File getParentDirectory(File dir) {
            return (dir instanceof DBbrowserFile) ? dir.getParentFile() : null;
        }

        public boolean isParent(File folder, File file) {
            return folder != null && file != null && folder.equals(file.getParentFile());
        }

        public File getChild(File parent, String fileName) {
            File[] files = getFiles(parent, false);
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().equals(fileName)) {
                    return files[i];
                }
            }
            return createFileObject(parent, fileName);
        }

        public File createFileObject(File dir, String filename) {
            DBbrowserFile d = asStorageFile(dir);
            String path = d.isRoot() ? filename : "/" + filename;
            return new DBbrowserFile(view, ResourceDescriptorFactory.append(d.getResourceDescriptor(), path, false));
        }

        public File createFileObject(String path) {
            if (path.indexOf("://") > 0) {
                boolean dir = path.endsWith("/");
                return new DBbrowserFile(view, ResourceDescriptorFactory.create(path, dir));
            }
            return createFileObject(root, path);
        }

        protected File createFileSystemRoot(File f) {
            return f;
        }
    }
}
