/*
 * Topology tree whose root holds two fixed folders, trunks first and links second. Save and clear
 * walk the tree depth-first and call save or clear on each ITopologyTreeNode, parent before
 * children. Save always handles the link folder before the trunk folder. After clearing, trunks
 * without a MOID are dropped from the tree.
 */
package no.dravivio.client.appl.topologyeditor.models;

import no.dravivio.client.appl.topologyeditor.nodes.ITopologyTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.LinkFolderTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkFolderTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkTreeNode;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.tree.AxxTreeModel;
import no.dravivio.client.gui.tree.AxxTreeNode;

public class TopologyTreeModel extends AxxTreeModel {
  private TrunkFolderTreeNode trunkFolder;
  private LinkFolderTreeNode linkFolder;

  public TopologyTreeModel(ApplicationContext appContext) {
    AxxTreeNode root = (AxxTreeNode) getRoot();
    // The folders are stored in fields as they are added, so the getters return the nodes that are
    // in the tree.
    add(root, trunkFolder = new TrunkFolderTreeNode(appContext));
    add(root, linkFolder = new LinkFolderTreeNode(appContext));
  }

  public void save(DesktopWindow app) {
    app.setStatusText("Saving links...");
    // The link subtree is saved before the trunk subtree.
    save(app, linkFolder);
    app.setStatusText("Saving trunks...");
    save(app, trunkFolder);
  }

  private void save(DesktopWindow app, AxxTreeNode node) {
    // The node itself is handled before its children.
    if (node instanceof ITopologyTreeNode) {
      ((ITopologyTreeNode) node).save(app);
    }
    int num = node.getChildCount();
    for (int i = 0; i < num; i++) {
      save(app, (AxxTreeNode) node.getChildAt(i));
    }
  }

  public void clearNodeData() {
    clearNodeData((AxxTreeNode) getRoot());

    // Remove trunks without a MOID from the tree (the others are only cleared)
    int num = trunkFolder.getChildCount();
    TrunkTreeNode node;
    // Going backwards keeps the indices of unvisited children valid when one is removed.
    for (int i = num - 1; i >= 0; i--) {
      node = (TrunkTreeNode) trunkFolder.getChildAt(i);
      // Assumes every child of the trunk folder is a TrunkTreeNode.
      if (node.getMOID() == null) {
        removeNodeFromParent(node);
      }
    }
  }

  private void clearNodeData(AxxTreeNode node) {
    if (node instanceof ITopologyTreeNode) {
      ((ITopologyTreeNode) node).clear();
    }
    int num = node.getChildCount();
    for (int i = 0; i < num; i++) {
      clearNodeData((AxxTreeNode) node.getChildAt(i));
    }
  }

  public TrunkFolderTreeNode getTrunkFolder() {
    return trunkFolder;
  }

  public LinkFolderTreeNode getLinkFolder() {
    return linkFolder;
  }
}
