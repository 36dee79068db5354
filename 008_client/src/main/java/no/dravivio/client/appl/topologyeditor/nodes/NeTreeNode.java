/*
 * Tree node for a network element whose children are its free ports, fetched on demand from the
 * link manager. queryChildren runs a FreePortQuery, reads the port, usage and SDH rate from each
 * result, wraps them in PortTreeNode objects and returns them sorted, showing a wait cursor
 * meanwhile.
 */
package no.dravivio.client.appl.topologyeditor.nodes;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Arrays;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.tree.AxxTreeNode;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.tplgy.link.FreePortQuery;
import no.dravivio.im.tplgy.link.LinkManagerMBean;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class NeTreeNode
	extends MOIDTreeNode
{
	public NeTreeNode(MOID moid) {
		super(moid);
	}
	
	public boolean isLeaf() {
		return false;
	}
	
	/**
	 * Queries the free ports of this NE and returns them as sorted child nodes.
	 */
	protected AxxTreeNode[] queryChildren(AxxTree tree) {
		ArrayList array = new ArrayList();
		AxxTreeNode[] nodes = null;
		DesktopWindow app = DesktopWindow.getDesktopWindow(tree);
		app.setCursor(Cursor.WAIT_CURSOR);
		try {
			IEntityDomainManager fabric = (IEntityDomainManager) BSLookup.getLinkManager();
			FreePortQuery query = new FreePortQuery();
			String[] select = new String[] { "Port","Usage","SdhRate" };
			MOID moid = getMOID();
			// A new MOID is built from this node's class name, object id string and resource id,
			// instead of passing getMOID() directly.
			query.setNe(new MOID(moid.getClassname(),moid.getObjectId().toString(),moid.getResourceId()));
			AxxIterator iter = fabric.query(LinkManagerMBean.KIND_LINK, select, query);
			while(iter.hasNext()) {
				// Results are pulled in batches of up to ten.
				Object[] list = iter.next_n(10);
				for (int i=0;i<list.length;i++) {
					AttributeList attrs = (AttributeList) list[i];
					// The select array also serves as the attribute keys, so its order fixes which
					// value is cast to which type.
					MOID port = (MOID)attrs.getAttribute(select[0]).getValue();
					AxxStringEnum usage = (AxxStringEnum)attrs.getAttribute(select[1]).getValue();
					AxxEnum sdhrate = (AxxEnum)attrs.getAttribute(select[2]).getValue();
					PortTreeNode node = new PortTreeNode(port,usage,sdhrate);
					array.add(node);
				}
			}
			nodes = new AxxTreeNode[array.size()];
			for (int i=0;i<nodes.length;i++) {
				nodes[i] = (AxxTreeNode) array.get(i);
			}
			// The order comes from the node type's natural ordering.
			Arrays.sort(nodes);
		}
		catch (Throwable t) {
			ExceptionDialog.showDialog(app.getContentPane(),"Query","Unable to get children for NE: " + getMOID().getResourceId().toString(),t);
		}
		// This line follows the catch, so the cursor is reset on both paths.
		app.setCursor(null);
		return nodes;
	}
}
