/*
 * Binds a table model to an AxxTable and has TableManager read or store that table's saved
 * settings under CONFIGPREFIX plus a config name. The column list passed when reading is built
 * once from the constraints map, so setConstraints must be called before the first set.
 */
package no.dravivio.client.appl.attributes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.TableModel;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;

public class ColumnSetup {

  public static String CONFIGPREFIX = "AV-";

  private TableModel model;
  private Map constraints;
  private ArrayList columns;

  public ColumnSetup(TableModel model) {
    this.model = model;
  }

  public void set(AxxTable table, String configName) {
    table.setModel(model);
    TableManager.getInstance().readTableSettings(CONFIGPREFIX+configName, getColumns(), table, true);
  }

  public void update(AxxTable table, String configName) {
    TableManager.getInstance().storeTableSettings(CONFIGPREFIX+configName, table, true);
  }

  public TableModel getModel() {
    return model;
  }

  public void setConstraints(Map constraints) {
    this.constraints = constraints;
  }

  public Map getConstraints() {
    return constraints;
  }

  private ArrayList getColumns() {
    // Built on first use and then cached, so later changes to the constraints map are not picked
    // up.
    if (columns==null) {
      ArrayList list = new ArrayList();
      Iterator iter = constraints.keySet().iterator();
      while(iter.hasNext()) {
        String col = (String)iter.next();
        // Id goes to index 0 and is kept whatever its visibility; any other key is kept only when
        // its PropertyConstraint is visible.
        if (col.equals("Id")) {
          list.add(0, col);
        } else {
          if (((PropertyConstraint)constraints.get(col)).isVisible())
            list.add(col);
        }
      }
      columns = list;
    }
    return columns;
  }

}
