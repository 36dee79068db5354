/*
 * Tree node for one NE whose children are its free ports, fetched when the node is expanded.
 * queryChildren asks the link manager with a FreePortQuery for this node's MOID and reads the
 * "Port" attribute of each result, in batches of ten. Every port MOID is wrapped in a plain
 * MOIDTreeNode. The wait cursor shows during the query and is reset afterwards on both the success
 * and the failure path.
 */
package no.dravivio.client.gui.template.fabric;

import java.awt.Cursor;
import java.util.ArrayList;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.tree.AxxTreeNode;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.tplgy.link.FreePortQuery;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * One MOID tree node is characterized by it having a MOID as UserObject.
 * 
 */
public class FreeNeLinkTreeNode extends MOIDTreeNode
{
  public FreeNeLinkTreeNode(MOID moid)
  {
    super(moid);
  }
  
  public boolean isLeaf()
  {
    // Always reports children, so the tree offers expansion before the free ports are known.
    return false;
  }
  
  protected AxxTreeNode[] queryChildren(AxxTree tree)
	{
    ArrayList       array  = new ArrayList();
    AxxTreeNode[]   nodes  = null;
		DesktopWindow   app    = DesktopWindow.getDesktopWindow(tree);
		app.setCursor(Cursor.WAIT_CURSOR);

		try
		{
			// Prepare query
      IEntityDomainManager fabric  = (IEntityDomainManager) BSLookup.getLinkManager();
		  FreePortQuery   query  = new FreePortQuery();
		  String[]        select = new String[] {"Port"};
		  MOID            moid   = (MOID) getMOID();
      query.setNe(moid);

      AxxIterator iter = fabric.query((short) 64, select, query);
      while (iter.hasNext())
      {
        Object[] list = iter.next_n(10);
        for (int i = 0; i < list.length; i++)
        {
          AttributeList attrs = (AttributeList) list[i];
          MOID port = (MOID) attrs.getAttribute(select[0]).getValue();
          array.add(port);
        }
      }
      
      // An NE with no free ports yields an empty array rather than null.
      nodes = new AxxTreeNode[array.size()];
      for (int i = 0; i < nodes.length; i++)
      {
        nodes[i] = new MOIDTreeNode((MOID) array.get(i));
      }
		}
		catch (Throwable t)
		{
      // Any failure is logged and shown in a dialog. The method then returns null, unless the
      // failure came after the array was created.
      String msg = "Unable to get children for NE: ";
			Logger.getLogger().error(msg + getMOID().getResourceId().toString(), t);
			app.showExceptionDialog(msg + "\n" + getMOID().getResourceId().toString(), t);
		}

		app.setCursor(null);

		return nodes;
	}  
}
