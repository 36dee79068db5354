/*
 * Table model for trunks that keeps rows in step with the trunk nodes under the topology tree's
 * trunk folder. Temporary trunks enter as rows without a MOID. createRow creates the trunk in the
 * fabric and reads it back, then gives the matching tree node the new MOID and row. Label edits
 * are copied to the node, and isAdjusting is true while save runs. removeAll also empties the
 * trunk folder.
 */
package no.dravivio.client.appl.topologyeditor.models;

import java.util.Map;

import no.dravivio.client.appl.topologyeditor.nodes.TrunkFolderTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkTreeNode;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.common.OrderedMap;
import no.dravivio.im.common.Constants;
import no.dravivio.im.tplgy.link.TrunkCreateInfo;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * TableModel for managing <code>no.dravivio.im.tplgy.link.Trunk</code> instances.
 */
public class TrunkFolderTableModel extends BaseTableModel {

    private ApplicationContext appContext;
    private boolean isAdjusting = false;

    public TrunkFolderTableModel(ApplicationContext app) {
        appContext = app;
        // COLUMNS is set before loadConstraints because the filter is built from it.
        COLUMNS = new String[]{"UserLabel", "ANe", "ZNe", "LinkCount"};
        loadConstraints("no.dravivio.im.tplgy.link.Trunk");
    }

    protected Map createRow(Map row) throws MBeanException,
            IllegalArgumentException {
       AttributeList list = ConvUtil.toAttributeList(row);

        // The new row is read back through the filter, so it holds only the four columns.
        MOID moid = fabric.create(0, new TrunkCreateInfo(list), null);
        Map newRow = getAttributes(moid, filter);

        // Update the trunk node
        TopologyTreeModel treeModel =
            (TopologyTreeModel)appContext.get(TopologyTreeModel.class);
        TrunkFolderTreeNode trunkFolder = treeModel.getTrunkFolder();
        // The node is found by the original row map, so it is looked up before being given the new
        // row as its user object.
        TrunkTreeNode node = trunkFolder.getTrunkTreeNode(row);
        node.setMOID(moid);
        node.setUserObject(newRow);

        setUserData(newRow, moid);

        return newRow;
    }

    public AttributeList getWhere() {
        AttributeList list = new AttributeList();
        list.add(new Attribute("QueryType", Constants.TYPE_TRUNK));
        return list;
    }

    // Temporary trunks have no MOID
    public Map addTemporaryTrunk(String name, MOID aNE, MOID zNE, int linkCount ){

      // Keys match COLUMNS, and the same map is added as a row and returned, so createRow can
      // later find the node by it.
      OrderedMap map = new OrderedMap();
      map.put("UserLabel", name);
      map.put("ANe", aNE);
      map.put("ZNe", zNE);
      map.put("LinkCount", new Integer(linkCount));
      add(map);
      return map;
    }

    public boolean setValueAt(Object value, String columnId, int row) {
        // Only UserLabel edits reach the tree, and the node is relabelled and reloaded before the
        // base stores the value; with no matching node only the table changes.
        if (columnId.equals("UserLabel")) {
            TopologyTreeModel treeModel =
                    (TopologyTreeModel) appContext.get(TopologyTreeModel.class);
            Map map = getRow(row);
            TrunkTreeNode node =
                    treeModel.getTrunkFolder().getTrunkTreeNode(map);
            if (node != null) {
                node.setLabel((String) value);
                treeModel.reload(node);
            }
        }
        return super.setValueAt(value, columnId, row);

    }

    public boolean isAdjusting(){
      return isAdjusting;
    }

    public boolean save(DesktopWindow app){
      // The flag is true only while the base save runs, so isAdjusting can tell callers a save is
      // in progress.
      isAdjusting = true;
      boolean result = super.save(app);
      isAdjusting = false;
      return result;
    }
    public void markRowAsDeleted( int row , boolean del ) {
        super.markRowAsDeleted( row , del );
        // Repaints the tree so the change of deleted mark is shown there too.
        AxxTree tree = (AxxTree)appContext.get(AxxTree.class);
        tree.repaint();
    }

    public void removeAll(){
      // The base clears the rows and the cached flag, and then every trunk node under the folder
      // is removed.
      super.removeAll();
      TopologyTreeModel treeModel = (TopologyTreeModel)appContext.get(TopologyTreeModel.class);
      treeModel.removeAllChildren(treeModel.getTrunkFolder());
    }
}
