package no.dravivio.client.appl.mgttree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.mgt.MOID;

/**
 * A managed object dragged from the management tree (or a navigation bar): its MOID in
 * {@link #moidFlavor}, its path in {@link #moidPathFlavor} and the path's text as a string.
 */
public class MOIDTransferable implements Transferable {
    public static final DataFlavor moidFlavor = new DataFlavor(MOID.class, "Managed object");
    public static final DataFlavor moidPathFlavor = new DataFlavor(MOIDPath.class, "Managed object path");

    private static final DataFlavor[] FLAVORS = {moidFlavor, moidPathFlavor, DataFlavor.stringFlavor};

    private final MOIDPath path;

    /**
     * @param path the path of the object; its last MOID is the object
     */
    public MOIDTransferable(MOIDPath path) {
        this.path = path;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < FLAVORS.length; i++) {
            if (FLAVORS[i].equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (moidFlavor.equals(flavor)) {
            return path.getLast();
        } else if (moidPathFlavor.equals(flavor)) {
            return path;
        } else if (DataFlavor.stringFlavor.equals(flavor)) {
            return path.toString();
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
