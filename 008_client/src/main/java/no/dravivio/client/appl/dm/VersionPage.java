/*
 * Wizard page listing data source information from Storage in a table that is rebuilt each time
 * the page is shown. When a server answers at localhost, or Storage fails to initialise, the table
 * is hidden and a message asking to stop the server appears instead. Both components stay in one
 * panel and only their visibility switches.
 */
package no.dravivio.client.appl.dm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.Storage;
import no.dravivio.mgt.server.rmi.CallbackSocketDirectory;

public class VersionPage extends WizardPage{
  AxxTable dsTable = new AxxTable ();
  AxxScrollPane tableScroll = new AxxScrollPane (dsTable);
  AxxMultilineLabel2 errorLabel = new AxxMultilineLabel2("This page can not be shown correctly when a server is connected to the DB.\nClose down the running server and try again.");
  BorderLayout borderLayout1 = new BorderLayout();

  public  VersionPage(){
    super("","Displays information about all Data Sources");
    add(getPanel());
  }

  public boolean isFinishEnabled()
  {
    return true;
  }

  /**
   * Called before each display, so the table reflects the storage contents at that moment.
   */
  protected void pageWillBecomeVisible(int step){
    try
    {
      
      if(!CallbackSocketDirectory.sniffServerAtLocalhost()){
        errorLabel.setVisible(false);
        tableScroll.setVisible(true);
        Storage storage = (Storage) Storage.getInstance();
        // Each element is a Map describing one data source, added unchanged as a table row.
        List dss = storage.getDatasourceInfo();
        AxxTableModel model = new AxxTableModel();
        Iterator iter = dss.iterator();
        while(iter.hasNext())
        {
          Map row = (Map)iter.next();
          model.add(row);
        }
        dsTable.setModel(model);
        int[] width = new int[4];
        width[0] = 100;
        width[1] = 100;
        width[2] = 80;
        width[3] = 300;
        dsTable.setColumnSizes(width);
      }else{
        tableScroll.setVisible(false);
        errorLabel.setVisible(true);
      }
    }
    catch(InitializeException e)
    {
      // Initialisation failure shows the same message as a running server.
      e.printStackTrace();
      tableScroll.setVisible(false);
      errorLabel.setVisible(true);
    }
  }

  private JPanel getPanel()
  {
    JPanel panel = new JPanel();
    panel.setPreferredSize (new Dimension (400, 220));
    panel.setLayout (borderLayout1);
    panel.add (tableScroll, BorderLayout.CENTER);
    panel.add (errorLabel, BorderLayout.NORTH);
    return panel;
  }
}
