/*
 * Models a directory node of the virtual tree that keeps an ordered list of children and links
 * each added child back to this folder as its container.
 */
package no.dravivio.client.gui.file;

import java.io.File;
import java.util.ArrayList;

/**
 * AxxVirtualFolder represents a folder in a virtual filesystem.
 */
public class AxxVirtualFolder extends AxxVirtualFile {

    protected ArrayList children;

    public AxxVirtualFolder(String name) {
        // Names are normalised to begin with two separators, so "a" becomes "//a" where the
        // separator is '/', and a name that already begins that way is kept unchanged.
        super(name.startsWith(File.separator+File.separator) ? name : File.separator+File.separator+name);
        children = new ArrayList();
    }

    public void addChild(AxxVirtualFile f) {
        children.add(f);
        f.setContainingFolder(this);
    }

    public void removeChild(int index) {
        children.remove(index);
    }

    public boolean isDirectory() { return true; }

    public File[] getChildren() {
        return (File[]) children.toArray(new File[0]);
    }

    public void setChildren(ArrayList children) {
        this.children = children;
    }
}
