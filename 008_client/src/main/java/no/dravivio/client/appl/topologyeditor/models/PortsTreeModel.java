/*
 * Tree model whose root holds one NeTreeNode per network element. The nodes are built from the NE
 * root MOIDs, which are sorted once at construction. A listener registered with MgtUtil then adds
 * and removes nodes as NEs appear and disappear. Nodes added later go at the end, so only the
 * initial set is sorted.
 */
package no.dravivio.client.appl.topologyeditor.models;

import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.topologyeditor.nodes.NeTreeNode;
import no.dravivio.client.gui.tree.AxxTreeModel;
import no.dravivio.client.gui.tree.AxxTreeNode;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.NeListener;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class PortsTreeModel extends AxxTreeModel {

    public PortsTreeModel() {
        MOIDList list = BSLookup.getNeRoots();
        // Each MOID is wrapped as a GUIMOID before Arrays.sort orders the array.
        Object [] moids = new Object[list.size()];
        for (int i = 0; i < moids.length; i++){
          moids[i] = GUIMOID.getInstance((MOID)list.get(i));
        }
        Arrays.sort(moids);
        for (int i = 0; i < moids.length; i++){
          addNE((MOID)moids[i]);
        }
        MgtUtil.getInstance().addNeListener(neListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener exists when the
     * constructor registers it.
     */
    private NeListener neListener = new NeListener(){
      public void addNe(MOID moid){
        addNE(moid);
      }

      public void removeNe(MOID moid){
        removeNE(moid);
      }
    };

    public boolean isLeaf() {
        return false;
    }

    public void addNE(MOID moid){
      NeTreeNode node = new NeTreeNode(moid);
      AxxTreeNode root = (AxxTreeNode)getRoot();
      int num = root.getChildCount();
      boolean found = false;
      // Duplicates are detected by NeTreeNode equality against the root's children, and a fresh
      // node is built for the add.
      for (int i = 0; i < num && !found; i++){
        if (root.getChildAt(i).equals(node)){
          found = true;
        }
      }
      if (!found){
        add((AxxTreeNode)getRoot(), new NeTreeNode(moid));
      }
    }

    public void removeNE(MOID moid){
      DefaultMutableTreeNode node = find((AxxTreeNode)getRoot(), moid);
      if (node != null){
        removeNodeFromParent(node);
      }
    }

    /**
     * Searches only the root's direct children and returns the first MOIDTreeNode whose MOID
     * equals the argument, or null.
     */
    private DefaultMutableTreeNode find(DefaultMutableTreeNode root, MOID moid) {
      int num = root.getChildCount();
      for (int i = 0; i < num; i++) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
        if (node instanceof MOIDTreeNode &&
           ((MOIDTreeNode) node).getMOID().equals(moid)) {
          return node;
        }
      }
      return null;
    }
}
