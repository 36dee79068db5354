/*
 * Builds a fixed set of hidden groups, one per title, each holding one lazy attribute per column,
 * and fills them from the rows of a referenced table. setMOID must run before fetch: it resolves
 * the table, splits the titles and columns, and creates the children. fetch loads the table,
 * copies row i into group i, shows only the groups that got a row, and then discards the model.
 */
package no.dravivio.client.gui.forms.nodes;

import java.util.Map;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.table.AxxMBTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

public class TablePanel extends AxxFormNode {	
	/**
	 * Holds the referenced table's MOID, not the MOID passed to setMOID.
	 */
	private MOID moid;
	private AxxMBTableModel tableModel;
	private String[] titles;
	private String[] columns;
	
	/**
	 * Filter key whose value in each row carries that row's MOID.
	 */
	private static final String ID = "Id";

	public TablePanel() {
		super();
	}

  	public void setMOID(MOID moid) {
  		try {
			String id =  (String) getProperty("id");

			Object value = MgtUtil.getInstance().getAttribute(moid,id);
			MOID tableMoid = ((TableRef)value).getMoid();

			Map c = MgtUtil.getInstance().getConstraints(tableMoid);
			AxxFormModel model = getModel();

			this.moid = tableMoid;
			String tmp = (String) getProperty("titles");
			// Comma-split with no trimming: "Name,Age" gives two entries.
			titles = tmp.split(",");
			tmp = (String) getProperty("columns");
			columns = tmp.split(",");
			
			// For example, 3 titles and 2 columns give 3 hidden groups with y from 0 to 2, each
			// holding 2 attributes.
			for (int i=0;i<titles.length;i++) {
				Group group = new Group();
				group.setTag("group");
				group.setProperty("title",titles[i]);
				group.setProperty("y",new Integer(i).toString());
				group.setProperty("visible",Boolean.FALSE.toString());
				model.add(this,group);
				for (int j=0;j<columns.length;j++) {
					Attribute a = new Attribute();
					a.setTag("attribute");
					a.setProperty("id",columns[j]);
					a.setProperty("lazy",Boolean.TRUE.toString());
					// Each attribute gets the constraint found under its column id.
					PropertyConstraint pc = (PropertyConstraint) c.get(columns[j]);
					a.setPropertyConstraint(pc);
					model.add(group,a);
				}
			}
		} catch (Throwable t) {
			// Any failure is only printed, and the node may be left with some children already
			// added.
			t.printStackTrace();
		}
	}

	public boolean fetch(AxxFormModel model) throws Exception {
		try {
			Filter filter = new Filter(0,columns);
			// Adds the ID key so that each loaded row also carries its MOID.
			filter.put(ID,null);
			tableModel = new AxxMBTableModel(moid, filter);
			
			tableModel.load(null);
			int num = tableModel.getRowCount();
			
			for (int i=0;i<titles.length;i++) {
				// Relies on the order of children from setMOID: child i is the group for title i,
				// and its child j is column j.
				Group group = (Group) getChild(i);
				// With 5 titles and 2 rows, groups 0 and 1 are shown and groups 2 to 4 are hidden;
				// rows beyond the number of titles are ignored.
				if (i<num) {
					Map row = tableModel.getRow(i);
					group.setProperty("visible",Boolean.TRUE.toString());
					for (int j=0;j<columns.length;j++) {
						Attribute a = (Attribute) group.getChild(j);
						a.setValue(row.get(columns[j]));
						MOID moid = (MOID) row.get(ID);
						a.setMOID(moid);
						a.setProperty("lazy",Boolean.FALSE.toString());
					}
				} else {
					group.setProperty("visible",Boolean.FALSE.toString());					
				}
			}
			// The model is cleared and dropped after copying, so no model is kept between fetches.
			tableModel.removeAll();
			tableModel = null;
		} catch (Throwable t) {
			// Errors are logged, and fetch still returns true.
			Logger.getLogger().error("Unable to fetch item value",t);
		}		
		
		return true;
	}
}
