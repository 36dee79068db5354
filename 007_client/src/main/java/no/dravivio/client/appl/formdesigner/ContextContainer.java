/*
 * Builds a panel that accepts a management object dropped from a tree and shows its MOID in a
 * renderer under a caption. The panel, its label and the renderer each get a drop target sharing
 * one listener, so a drop anywhere on the panel takes the same path.
 */
package no.dravivio.client.appl.formdesigner;

import java.awt.BorderLayout;
import java.awt.SystemColor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.appl.mgttree.MOIDTransferable;
import no.dravivio.client.gui.AxxMultilineLabelUI;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.mgt.MOID;

public class ContextContainer extends JPanel {

    /**
     * Replaced in the constructor by a new renderer, and only that second instance is added and
     * displayed.
     */
    private GUIMOIDRenderer moidRenderer = new GUIMOIDRenderer();

    public ContextContainer() {
        super(new BorderLayout());
        setBackground(UIManager.getColor("Table.background"));
        JLabel label = new JLabel(
            "Drop an object from the Management Tree here. Current context is:");
        label.setForeground(SystemColor.controlDkShadow);
        label.setBorder(new EmptyBorder(0, 3, 0, 0));
        label.setUI(new AxxMultilineLabelUI(true));
        add(label, BorderLayout.NORTH);
        moidRenderer = new GUIMOIDRenderer();
        moidRenderer.setBorder(new EmptyBorder(5, 5, 5, 5));
        add(moidRenderer, BorderLayout.CENTER);

        // Make renderer transparent
        moidRenderer.setOpaque(false);
        // Each drop target is active, accepts copy or move, and uses dropListener.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);
        new DropTarget(label, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);
        new DropTarget(moidRenderer, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);
    }

    /**
     * Only drop does anything; the drag callbacks neither accept nor reject the drag.
     */
    DropTargetListener dropListener = new DropTargetListener() {
        public void dragEnter(DropTargetDragEvent e) {
        }

        public void dropActionChanged(DropTargetDragEvent e) {
        }

        public void dragExit(DropTargetEvent e) {
        }

        public void dragOver(DropTargetDragEvent e) {
        }

        public void drop(DropTargetDropEvent e) {
            Transferable trans = e.getTransferable();
            // The drop is accepted as a copy before its data is read and is always reported
            // complete. A transfer without a MOID, or a failed read, leaves the shown MOID
            // unchanged and raises no error.
            e.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                MOID moid = (MOID) trans.getTransferData(MOIDTransferable.moidFlavor);
                moidRenderer.setMOID(moid);
            } catch (Exception ex) {
            }
            e.dropComplete(true);
        }
    };
}
