package no.dravivio.client.appl.mapviewer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import no.dravivio.client.appl.mgttree.MOIDTransferable;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * Lets objects be dropped on a map viewer: a managed object (from the management tree) opens
 * its default map, a map file opens that file.
 */
public class DragNDrop extends DropTargetAdapter {
    private final MapViewer viewer;

    public DragNDrop(MapViewer viewer) {
        this.viewer = viewer;
        new DropTarget(viewer.getView(), DnDConstants.ACTION_COPY_OR_MOVE, this, true);
    }

    public void drop(DropTargetDropEvent e) {
        Transferable t = e.getTransferable();
        try {
            if (t.isDataFlavorSupported(MOIDTransferable.moidFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                MOID moid = (MOID) t.getTransferData(MOIDTransferable.moidFlavor);
                viewer.setAddress(new Address("map://" + moid));
                e.dropComplete(true);
            } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
                if (!files.isEmpty()) {
                    viewer.open(((File) files.get(0)).getPath());
                }
                e.dropComplete(true);
            } else {
                e.rejectDrop();
            }
        } catch (Exception ex) {
            Logger.getLogger().error("Unable to drop on the map", ex);
            e.dropComplete(false);
        }
    }
}
