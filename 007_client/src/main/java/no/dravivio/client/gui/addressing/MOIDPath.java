package no.dravivio.client.gui.addressing;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

/**
 * The path from the management tree root down to an object, as a list of GUIMOIDs. Its text form
 * is <code>Path[MOID[...],MOID[...]]</code>.
 */
public class MOIDPath {

    private static final String PREFIX = "Path[";

    private List<GUIMOID> moids = new ArrayList<GUIMOID>();

    public MOIDPath() {
    }

    public MOIDPath(MOID moid) {
        add(moid);
    }

    /**
     * Reads the text form written by toString; no text (null or blank) is the empty path.
     */
    public MOIDPath(String path) {
        if (path == null || path.trim().length() == 0) {
            return;
        }
        if (!isMOIDPath(path)) {
            throw new IllegalArgumentException("Not a MOID path: " + path);
        }
        String body = path.trim();
        body = body.substring(PREFIX.length(), body.length() - 1);
        int depth = 0;
        int start = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                addText(body.substring(start, i));
                start = i + 1;
            }
        }
        addText(body.substring(start));
    }

    private void addText(String moid) {
        moid = moid.trim();
        if (moid.length() > 0) {
            add(MOID.createMOID(moid));
        }
    }

    /**
     * True when the text is in the form written by toString.
     */
    public static boolean isMOIDPath(String path) {
        if (path == null) {
            return false;
        }
        String p = path.trim();
        return p.startsWith(PREFIX) && p.endsWith("]");
    }

    /**
     * True when the address carries a MOID path in its path.
     */
    public static boolean isMOIDPath(Address address) {
        return address != null && isMOIDPath(address.getPath());
    }

    private static GUIMOID gui(MOID moid) {
        return moid instanceof GUIMOID ? (GUIMOID) moid : GUIMOID.getInstance(moid);
    }

    public void add(MOID moid) {
        moids.add(gui(moid));
    }

    public void addAtStart(MOID moid) {
        moids.add(0, gui(moid));
    }

    public GUIMOID get(int index) {
        return moids.get(index);
    }

    public int getSize() {
        return moids.size();
    }

    /**
     * The last element, or null for an empty path.
     */
    public GUIMOID getLast() {
        return moids.isEmpty() ? null : moids.get(moids.size() - 1);
    }

    /**
     * The element before the last: the parent of the object addressed; null for a path of less
     * than two elements.
     */
    public GUIMOID getParent() {
        return moids.size() < 2 ? null : moids.get(moids.size() - 2);
    }

    public MOIDPath getClone() {
        MOIDPath clone = new MOIDPath();
        clone.moids.addAll(moids);
        return clone;
    }

    /**
     * The labels of the elements joined with "/".
     */
    public String getLabel() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < moids.size(); i++) {
            if (i > 0) {
                buf.append('/');
            }
            buf.append(moids.get(i).getLabel());
        }
        return buf.toString();
    }

    public boolean equals(Object o) {
        return o instanceof MOIDPath && moids.equals(((MOIDPath) o).moids);
    }

    public int hashCode() {
        return moids.hashCode();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(PREFIX);
        for (int i = 0; i < moids.size(); i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(moids.get(i).toString());
        }
        return buf.append(']').toString();
    }
}
