/*
 * Builds and runs the window for editing performance management monitors: a table bound to an
 * AxxMOIDTableModelFix over the PM configuration table, with a MgtTreeSelector below it that shows
 * the selected row. Reads and saves are queued through appContext.addOp, and their UI follow-ups
 * (reselecting a row, re-enabling Refresh/Save/Add, error dialogs) are posted with
 * SwingUtilities.invokeLater. A model listener and updateIntervals keep each Interval cell
 * consistent with its MonitorType. Row selection feeds the tree and the Delete action, and the
 * tree writes values back through setValue.
 */
package no.dravivio.client.appl.pm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.ICustomUI;
import no.dravivio.client.gui.SideBarPanel;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.DateTimeEditor;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IClipboardOperations;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.ISelectOperations;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.MOID;

/**
* CommonWindow for Peformance Management Configuration
*/
public class PMConfig extends CommonWindow implements IFileOperations, IEditOperations, IRefreshOperations, IClipboardOperations, ICustomUI {

	/**
	 * Column names used to look up column indices in the model at run time, so the code does not
	 * depend on column order.
	 */
	public static final String INTERVAL="Interval";
	public static final String MONITORTYPE = "MonitorType";

	/**
	 * Interval written as a plain Integer whenever a row's monitor type is set to any value other
	 * than 0.
	 */
	private static int BW_DEFAULT_INTERVAL=1800;

	/**
	 * Columns the table shows; setConfig also passes this list when restoring the stored table
	 * settings.
	 */
	private final static Filter FILTER=new Filter(Filter.INCLUDE,new String[]{"Id","Suspend","NextExecution","Interval","MonitorType","Expiration","LastExecution"});

    private static final String TITLE="Peformance Management Configuration";

    /**
     * Margin around the content
     */
    private static final int MARGIN = 15;

    /**
     * Identifier of this table type, to store its user configuration settings
     */
    private static final String TABLE_ID="PM-ConfigEntry";
    

	/**
	 * Choice list for the Interval cell of monitor-type-0 rows: the two allowed values are 900 and
	 * 86400, shown with the labels in front of each parenthesised number.
	 */
	private AxxEnumConstraint g826IntervalConstraint=AxxEnumConstraint.create("15 min(900)|24 hr(86400)","G826 pm monitor interval");
	
   
    private SideBarPanel panel;
    private JPanel center;

     /**
     * The table part of this window
     */
    private AxxTable table;

    /**
     * Cript list scroller
     */
    private AxxScrollPane scrollPane;

    /**
     * The model of this window
     */
    private AxxMOIDTableModelFix model;

    /**
     * The current table having the focus
     */
    private AxxTable current;

    /**
     * Tree panel showing the selected row; it is filled from the selection listener, paste and
     * reselectRow, and edits made in it return through setValue.
     */
    private MgtTreeSelector properties;

    /**
     * Rewrites the Interval cell of every row whose MonitorType is 0 as an AxxEnum over
     * g826IntervalConstraint. Only Integer values are converted, so cells already holding an
     * AxxEnum are left alone. Every MonitorType cell must hold an AxxEnum, because each one is
     * cast. The monitor-add flag is off while the loop runs and is switched back on afterwards.
     */
    private void updateIntervals() {

    	model.setMonitorAdd(false);
    	
	    int monitorCol = model.getColumnIndex(PMConfig.MONITORTYPE);
	    int intervalCol = model.getColumnIndex(PMConfig.INTERVAL);
    	
    	int rows=model.getRowCount();
    	for (int r=0;r<rows;++r) {
    		
    		AxxEnum monitor=(AxxEnum)model.getValueAt(r,monitorCol);

    	   	// Only type 0 is bound to the 900/86400 choice; rows of other types keep whatever
    	   	// Integer they hold.
    	   	if (monitor.value()==0) {
    	   		
    	   		Object interval=model.getValueAt(r,intervalCol);

    	   		if (interval instanceof Integer) {
		    	   		int iVal=((Integer)interval).intValue();
		    	   	
		    	   		// Any value outside the two choices falls back to 900, e.g. 1800 becomes
		    	   		// 900 while 86400 stays 86400.
		    	   		if (iVal!=900 && iVal!=86400)
		    	   			iVal=900;
		    	   	
		    	   		AxxEnum intervalEnum=new AxxEnum(iVal,g826IntervalConstraint);
		
				        model.setValueAt(intervalEnum,r,intervalCol);
    	   		}
    	   	}
	    }
    	
	    model.setMonitorAdd(true);
    }
    
    /**
     * Initializes the user interface elements
     */
    public void initUI() {
        super.initUI(null);

        setTitle(TITLE);
        toolbar.setName(TITLE);
        setLayout(new BorderLayout());

        //can not save a window without a filename
        //this is used to indicate not to check for filename
        appContext.add("filename", "nofile");

        panel=new SideBarPanel();
        (panel).setIcon(ResourceService.getInstance().getImage("large/PM.gif"));
        (panel).setTitle("Performance Management Configuration");
        (panel).setDescription("This page is where you can add and edit performance management monitors for your network elements. The collected data can be viewed in the PM Viewer and reports can be created from Report Viewer.");

        // The same managed object id drives both the table model and the constraint lookup further
        // down.
        MOID moid = BSLookup.getPMConfigTable().getId();
        
        center=new JPanel(new GridBagLayout());
        center.setOpaque(false);

        model = new AxxMOIDTableModelFix(moid, null);
        // current starts at the main table so copy and paste work before any focus event.
        current = table = new AxxTable(model);

        ((AxxTableColumnModel)table.getColumnModel()).setFilter(FILTER);

        // installDefaultCells comes first so that the Expiration editor added next is the one that
        // stays in place for that column.
        table.installDefaultCells();
        table.addEditor("Expiration", new DateTimeEditor(true, false));
        table.setAlternateBackground(true);
        table.setAlternateForeground(true);
        table.installDefaultFocusListener();
        table.addFocusListener(focusListener);
        appContext.setActive(ISelectOperations.class, table);

        // Updates the tree and the Delete action whenever the row selection settles.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                   int index = table.getSelectedRow();

                   // Adjusting events during a mouse drag are skipped, so the tree is filled once
                   // per completed selection.
                   if (!e.getValueIsAdjusting()) {
	                   boolean enabled = index != -1;
	                   boolean newRow=false;
	
	                   if (enabled) {
	                       // data row is selected
	                       Map row = model.getRow(index);
						   // The tree is told whether the row is new, i.e. not yet saved.
						   newRow=model.isRowAdded(index);

	                       // populate properties panel
	                       properties.setProperties(row,newRow);
	                   }
	                   else {
	                       // no data row selected
	                       properties.setProperties(null,false);
	                   }
	
	                   appContext.getAction(DeleteAction.class).setEnabled(enabled);
                   }
               }
           }
        );

        // Resets the Interval cell whenever a row's MonitorType cell changes: type 0 gets an
        // AxxEnum of 900, any other type gets the Integer 1800, and the tree is then refreshed.
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
            	
            	int row=e.getFirstRow();
            	int col=e.getColumn();
            	
            	// Events covering the header row or all columns (-1) carry no single cell, so they
            	// are ignored.
            	if( row==-1 || col==-1 )
            		return;            	
            	
                if( model.getColumnName(col ).equals(PMConfig.MONITORTYPE) ) {
            	   	Object val=model.getValueAt(row,col);
                	AxxEnum en=(AxxEnum)val;

                    int intervalCol = model.getColumnIndex(PMConfig.INTERVAL);

                    if (en.value()==0) {
			        	AxxEnum intervalEnum=new AxxEnum(900,g826IntervalConstraint);
			
			        	// An event raised by this Interval write names the Interval column, not
			        	// MonitorType, so it does not re-enter this branch.
			        	model.setValueAt(intervalEnum,row,intervalCol);
                    }
                    else {
		        		model.setValueAt(new Integer(BW_DEFAULT_INTERVAL),row,intervalCol);                    	
                    }

        	           properties.updateTree(true);
                }
            }
        });

        scrollPane=new AxxScrollPane(table);
        scrollPane.setBorder(new AxxFormBorder());

        JPanel pane=new JPanel();
        pane.setOpaque(false);
        pane.setLayout(new BorderLayout(5,5));
        AxxGroupLabel header=new AxxGroupLabel("Source Managed Objects");
        properties=new MgtTreeSelector(this);

        pane.add(header,BorderLayout.NORTH);
        pane.add(properties,BorderLayout.CENTER);

        // add components
        center.add(scrollPane,new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The scroll pane has weighty 1.0 and the tree panel 0.0, so extra height goes to the
        // table; the 15-pixel top inset separates the two.
        center.add(pane,      new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(15, 0, 0, 0), 0, 0));

        properties.setPreferredSize(new Dimension(300,150));
        properties.setMinimumSize(new Dimension(300,150));

        // add components to sidebar
        (panel).setPreferredSize(new Dimension(555, 360));

        // add to window
        add(new JScrollPane(panel), BorderLayout.CENTER);
        (panel).add(center);

        // Constraints are optional here: if they cannot be fetched the error is logged and the
        // window is still built without them.
        try {
	         	Map c=MgtUtil.getInstance().getConstraints(moid);
	         	table.setConstraints(c);
        }
        catch (Throwable t) {
            log.error("Unable to get constraints",t);	
	    }

        // No row is selected yet, so Delete starts disabled until the selection listener enables
        // it.
        appContext.getAction(DeleteAction.class).setEnabled(false);

        addAppFocus(panel, true);
        setMainFocus(table);
        // the monitors are read when the window opens, also without an address (from the desktop)
        open(null);
    }
    
    /**
     * Wraps reselectRow in a Runnable so the reselection can be posted to the Swing event thread
     * from a queued operation.
     */
    class ReselectRow implements Runnable {
         int row;
         public ReselectRow(int row) {
            this.row = row;
         }
         public void run() {
            reselectRow(row);
         }
    }
    
    /**
     * Reloads all rows: clears the model, fetches it again and normalises the intervals inside a
     * queued operation. The row selected before the call is reselected afterwards, row 0 if none
     * was, clamped by reselectRow; e.g. row 5 with only 3 rows fetched selects row 2. Refresh,
     * Save and Add stay disabled until the reload is done, and the location argument is not used.
     */
    public void open(final String location) {
        final Class[] cls = new Class[] { RefreshAction.class,
                                          SaveAction.class,
                                          AddAction.class
                                        };
        // Read before the model is cleared, because removeAll drops the selection.
        final int index = table.getSelectedRow();
        
		model.setMonitorAdd(false);

        appContext.setActionEnabled(cls, false);
        appContext.addOp(new AppOperation() {
           public Object execute() {
    	        try {
    	          	 model.removeAll();
    	          	 model.fetch();
    	          	 
    	          	 updateIntervals();
                } catch (Throwable t) {
	                // A failed read is reported, but the reselect and re-enable steps below still
	                // run, so the window never stays locked.
	                showError("Unable to read the performance management configuration",t);
                }
                int row = index;
                if (row == -1) row = 0;
                SwingUtilities.invokeLater(new ReselectRow(row));

               SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                       appContext.setActionEnabled(cls, true);
                   }
               });
			   model.setMonitorAdd(true);
               return null;
           }
        });

    }

    /**
     * Stops any cell edit, saves the model and normalises the intervals in a queued operation,
     * then reselects a row. The target is the lowest index among the added rows, or the current
     * selection when nothing was added; for example, added rows at 4 and 2 select row 2. A target
     * of -1 leaves the selection alone. Failures reach the user only through showError; SUCCESS is
     * returned on both paths, and the actions are re-enabled on both.
     */
    public void save(final String location) {
        final Class[] cls = new Class[] { RefreshAction.class,
                                          SaveAction.class,
                                          AddAction.class
                                        };

        appContext.setActionEnabled(cls, false);

        appContext.addOp(new AppOperation() {
            public Object execute() {

                setCursor(Frame.WAIT_CURSOR);

	            try {
	               //stop cell editing
	               table.editingStopped(null);

	               //get added rows
	               Map addedRows = model.getAddedRows();
	               boolean noAdded = addedRows.isEmpty();
	               // Start value for the minimum search; it is replaced by the first added row's
	               // index.
	               int pos = 999999;

	               if (!noAdded) {
	                  Iterator iter = addedRows.keySet().iterator();

	                  // The keys of the added-rows map are the row maps themselves, so indexOf
	                  // gives their current table positions.
	                  while (iter.hasNext()) {
	                     Map row = (Map)iter.next();
	                     int i = model.indexOf(row);

	                     if (i < pos) {
	                        pos = i;
	                     }
	                  }
	               }
	               else {
	                  pos = table.getSelectedRow();
	               }

                   model.save(PMConfig.this);
                   
            	   // Saved rows may come back with plain Integer intervals, so type-0 rows are
            	   // converted again.
            	   updateIntervals();
            	   
                   SwingUtilities.invokeLater(new ReselectRow(pos));
               }
               catch (Throwable ex) {
               	showError("Saving PM configuration failed!",ex);
               }

               setCursor(Frame.DEFAULT_CURSOR);

               SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                       appContext.setActionEnabled(cls, true);
                   }
               });

               return SUCCESS;
            }
        });
    }

    /**
     * Appends a temporary row built from the model constraints and normalises its interval. It
     * then puts the new row's first cell in edit mode and selects the row, which makes the
     * selection listener fill the tree with newRow set to true.
     */
    public void add() {
      postAppFocus();
      this.table.clearSelection();
      Map row = this.model.addTemporaryRow(model.getConstraints(), null);  
      updateIntervals();   
      int index = this.model.indexOf(row);
      this.table.setFocusedCell(index, 0);
      this.table.editNextCell();
      this.table.setRowSelectionInterval(index, index);
    }

    /**
     * Marks the selected rows as deleted, then reselects the same position, or the last row if
     * that position is now past the end.
     */
    public void delete() {
      int pos = table.getSelectedRow();
      postAppFocus();
      table.markSelectedRowsAsDeleted();
      reselectRow(pos);
    }

    /**
     * Prompts to save pending changes first, then reloads from the server.
     */
    public void refresh() {
      askSaveChanges();
      open(null);
    }

    public void cut() {}

    public void copy() {
      current.copy();
    }

    /**
     * Pasting is only handled for the main table; afterwards the tree is refilled because the
     * pasted values are not shown there yet.
     */
    public void paste() {
      if (current == this.table) {
         table.paste();
         int index = this.table.getSelectedRow();
         if (index != -1) {
            Map row = model.getRow(index);
            this.properties.setProperties(row, model.isRowAdded(index));
         }
      }
    }
    
    /**
     * This method handles the logic of asking the user if changes should be saved when performing an search operation or when closing the window
     */
    public void pageWillBecomeInvisible() {
        // The prompt runs first; the model is then cleared in a queued operation to free its rows.
        askSaveChanges();

        //asking and stuff is done, so free memory
        appContext.addOp(new AppOperation() {
            public Object execute() {
                model.removeAll();
                return null;
            }
        });
    }    

    /**
     * Returns the User Environment of this window
     *
     * @return the User Environment
     */
    public Env getConfig() {
        // Column layout and widths are stored under TABLE_ID before the base class collects the
        // rest of the environment.
        TableManager mgr = TableManager.getInstance();
        mgr.storeTableSettings(TABLE_ID,table,true);

        return super.getConfig();
    }

    /**
     * Sets the user environment of this window
     *
     * @param env the User Environment to set
     */
    public void setConfig(Env env) {
        TableManager mgr = TableManager.getInstance();
        // Restores the table layout stored under TABLE_ID, limited to the FILTER columns.
        mgr.readTableSettings(TABLE_ID, ConvUtil.toArrayList(FILTER), table, true);
    }


    /**
     * Focus Listener implementation
     */
    private FocusListener focusListener = new FocusAdapter() {
      public void focusGained(FocusEvent e) {
         // Records the table that last gained focus for copy and paste; the source is cast, so
         // only an AxxTable may register this listener.
         current = (AxxTable)e.getSource();
      }
    };

    /**
     * Displays a dialog to the user describing the reason for an exception
     *
     * @param msg Message shown to the user
     * @param t Causing throwable
     */
     private void showError(final String msg,Throwable t) {
        // The dialog is posted to the event thread, because showError is called from queued
        // operations; the log entry is written at once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        	showErrorDialog(msg+"\nSee the log for more details.");
            }
        });
        log.error(msg,t);
    }    
    
    /**
     * This method ask the user if/what he wants to save when performing an open, refresh, new ,search
     * or control cancel operation or when closing the window.
     */
    private void askSaveChanges() {
        /**
         * Prompt user to save changes
         */
        if (model.hasChanges()) {
            // Yes saves the changes; any other answer discards the marked rows, so changes are
            // never silently kept unsaved.
            int result = appContext.showWarningDialog("Do you want to save the changes you made?",JOptionPane.YES_NO_OPTION);

            if (result == JOptionPane.YES_OPTION) {
                save(null);
            } else {
           	model.clearMarkedRows();
            }
        }
    }
    
    
    /**
     * Reselects a row
     *
     * @param pos Position of the row
     */
    private void reselectRow(int pos) {      
      // -1 means no row to restore, so the selection is left as it is.
      if (pos != -1) {
         int num = this.model.getRowCount();
         if (pos < num) {
            this.table.setRowSelectionInterval(pos, pos);          
         }
         else if (num > 0) {
            this.table.setRowSelectionInterval(num - 1, num - 1);
         }
         else {
            // The table is empty, so the tree is cleared instead of selecting a row.
            this.properties.setProperties(null,false);

         }
      }
    }
    
		
    /**
     * Cleans up resources.
     */
    public void cleanUp() {
        super.cleanUp();
    }
	
    
    /* (non-Javadoc)
     * @see no.dravivio.client.gui.ICustomUI#setValue(java.lang.String, java.lang.Object)
     */
    public void setValue(String name, Object value) {
	// update tree elements
      int pos = table.getSelectedRow();
      // Writes the tree's value into the named column of the currently selected row.
      model.setValueAt(value,name,pos);
    }

    /* (non-Javadoc)
     * @see no.dravivio.client.gui.template.CommonWindow#handleAddress(no.dravivio.client.gui.addressing.Address)
     */
    public Address handleAddress(Address address) {
	    // After the base class handles the address, the monitors are reloaded through refresh,
	    // which asks about unsaved changes first.
	    super.handleAddress(address);
        refresh();
        return address;
    }

}
