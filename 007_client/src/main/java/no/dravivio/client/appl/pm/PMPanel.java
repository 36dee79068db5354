/*
 * Provides a panel that queries G826 performance records from the PM manager and shows them in a
 * table. The Query button joins the filter text with a dataset clause taken from the 15 min / 24
 * hour radio buttons. The results are copied into a new table model in batches of 25, and that
 * model then replaces the table's model. A static helper also asks the alarm service of a given
 * resource to resynchronise.
 */
package no.dravivio.client.appl.pm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.bs.pm.monitor.G826Monitor;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

public class PMPanel extends JPanel
{
  /**
   * Table showing the query results.
   */
  AxxTable dataTable = new AxxTable();

  /**
   * Scrollpane for the table.
   */
  AxxScrollPane tableScroll = new AxxScrollPane(dataTable);

  /**
   * Group for the two radiobuttons.
   */
  ButtonGroup buttonGroup = new ButtonGroup();

  /**
   * Panel with filter components.
   */
  JPanel filterPanel = new JPanel();

  /**
   * Activates the query.
   */
  JButton queryButton = new JButton();

  /**
   * The API filter.
   */
  JTextField filterField = new JTextField();

  /**
   * Selects 15min dataset.
   */
  JRadioButton qCheck = new JRadioButton();

  /**
   * Selects 24h dataset.
   */
  JRadioButton dCheck = new JRadioButton();

  /**
   * Filters for a certain Network element.
   */
  JComboBox neCombo = new JComboBox();

  /**
   * Layout.
   */
  GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * Layout.
   */
  GridBagLayout gridBagLayout2 = new GridBagLayout();

  /**
   * Constructs the GUI.
   */
  public PMPanel()
  {
    // An exception thrown while building the layout is only printed, leaving the panel partly
    // built.
    try { jbInit(); } catch ( Exception e ) { e.printStackTrace(); }
  }

    /**
     * Invokes softResync with no arguments on the alarms managed object of the given resource;
     * server errors reach the caller as the declared exceptions.
     */
    public static void doSoftAlarmSynch( RID rid )
    throws OperationException, MBeanException
    {
        ManagementServer server = MgtUtil.getInstance().getMgtService();
        MOID alarmMoid=new MOID( "no.dravivio.im.Alarms", "alarms", rid );
        server.invoke( alarmMoid, "softResync", null, null );
    }

  /**
   * The filter text must hold a condition that " AND dataset=..." can follow, because the dataset
   * clause is appended to it as is.
   */
  void queryButton_actionPerformed( ActionEvent e )
  {
    try {
      PMManagerMBean manager = BSLookup.getPerformanceMonitoringManager();
      AxxIterator it=null;
      if( qCheck.isSelected() ) {
         it=manager.get(G826Monitor.TYPE,filterField.getText()+ " AND dataset='15min'" );
      } else {
         it=manager.get(G826Monitor.TYPE,filterField.getText()+ " AND dataset='24hour'" );
      }
      AxxTableModel model = new AxxTableModel();
      try {
      while( it.hasNext() ) {
          // Rows are read 25 at a time, and a null batch is skipped.
          Object[] rows=it.next_n(25);
          if( rows!=null ) {
              for( int i=0; i<rows.length; ++i ) {
            	  Map m=(Map)rows[i];
                  model.add( m );
              }
          }
      }
      } finally {
      // Closed once every batch has been copied into the model, or when copying fails.
      it.close();
      }
      // The model is only swapped after every row has been read, so on failure the table keeps its
      // previous content.
      dataTable.setModel( model );
    } catch( Exception ex ) {
        // Query errors are only printed to the console; nothing is shown to the user.
        ex.printStackTrace();
    }
  }

  private void testSNCFabric()
  {
    MOID manager = MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.AXXEDGE648,eqroot,192.168.2.18]");
    IEntityDomainManager fab = (IEntityDomainManager)IMLookup.getSNCManager();
    String[] select = new String[]{"Id","AdminCapacity"};
    AttributeList where = new AttributeList();
    AxxIterator it = EmptyIterator.getInstance();
    AttributeList last = null;
    while( it!=null && it.hasNext() ) {
        Object[] o=it.next_n(10);
        for( int i=0; i< o.length; ++i ) {
	    AttributeList l=(AttributeList)o[i];
	    System.out.println(l.toString());
	    last=l;
	}
    }
    Attribute adminCap = last.getAttribute("AdminCapacity");
    Object value = adminCap.getValue();
    MOID endNe = MOID.createMOID("MOID[no.dravivio.im.AXX155E.AXX155E,eqroot,192.168.2.1]");
    where = new AttributeList();
    where.add("Id",endNe);
    where.add("AdminCapacity",adminCap.getValue());
    while( it!=null && it.hasNext() )
    {
        Object[] o=it.next_n(10);
        for( int i=0; i< o.length; ++i )
	{
	    AttributeList l=(AttributeList)o[i];
	    System.out.println(l.toString());
	}
    }
  }

  /**
   * Builds the PM gui.
   *
   * @throws Exception on errors
   */
  private void jbInit() throws Exception
  {

    // Filter controls go in row 0 and the results table in row 1, which takes all extra height
    // through weighty 1.0. The negative internal padding shrinks the table's and filter panel's
    // minimum sizes.
    this.setLayout(gridBagLayout2);
    queryButton.setText("Query");
    queryButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          queryButton_actionPerformed(e);
        }
      });
    filterPanel.setLayout(gridBagLayout1);
    qCheck.setText("15 min");
    dCheck.setText("24 hour");
    buttonGroup.add(qCheck);
    buttonGroup.add(dCheck);
    // The 15 min dataset is preselected, so a query always has one of the two dataset clauses.
    qCheck.setSelected( true );
    this.add(tableScroll,              new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 1, 3), -36, -176));
    this.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 3), -155, -1));
    filterPanel.add(queryButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 0, 0, 5), 5, 0));
    // The filter field spans three columns so that the Query button sits at its right end in
    // column 3.
    filterPanel.add(filterField,  new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 10, 0, 0), 311, 7));
    filterPanel.add(qCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    filterPanel.add(dCheck, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 13, 0, 0), 0, 0));
    filterPanel.add(neCombo,   new GridBagConstraints(2, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 13, 15, 5), 105, 4));
  }
}
