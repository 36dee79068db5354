/*
 * Shows a white summary of a structuring operation: a text line, an optional detailed structure
 * text, one read-only table per cross-connect type and a table of non-intrusive monitors. Table
 * contents load off the event thread: the loading and build calls queue Operations on one OpThread
 * started in init, and these drain an AxxIterator five items at a time, stopping early when
 * cancelled. Cross-connect rows are routed by their type label through getTable, and the column
 * header row is placed once per build in the Point to Point table. Two flags shared between the
 * worker and the event thread keep the working cursor until both lists finish, and clearSummary
 * cancels the current load before emptying every table.
 */
package no.dravivio.client.appl.newsdhstructuring.pages.panels;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.OrderedMap;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.XcInfo;
import no.dravivio.mgt.MOID;

public class SummaryPanel extends JPanel
{
	private static final    long     serialVersionUID = 230965337214483102L;
	/**
	 * Path segments looked for in a DCC over VC12 endpoint's text; a match shows the endpoint as
	 * Default or Backup instead of its full name.
	 */
	private static final    String   DEFAULT_SEGMENT = "/33/";
	private static final    String   BACKUP_SEGMENT = "/34/";
	private static final    String   BACKUP         = "Backup";
	private static final    String   DEFAULT        = "Default";
	/**
	 * A, B, Protection and Type are the column keys of every row map; the XC header row also uses
	 * them as its own cell text.
	 */
	private static final    String   A              = "A";
	private static final    String   B              = "B";
	private static final    String   PROT           = "Protection";
	private static final    String   TYPE           = "Type";
	private final static   int      MARGIN        = 10;

	private AxxGroupLabel nimTitle;
	private AxxGroupLabel xcTitle;
	private AxxGroupLabel subTitle;
	private AxxGroupLabel title;
	private AxxTable xcTablePP;
	private AxxTable xcTableBC;
	private AxxTable xcTableDD;
	private AxxTable xcTableDC;
	private AxxTable xcTableECC;
	private AxxTable xcTableWan;
	private AxxTable xcTableVCATUp;
	private AxxTable xcTableVCATDown;
	private AxxTable xcTableWanVcat;
	private AxxTable xcTableTunnel;
	private AxxTable xcTablePdh;
	private AxxTable nimTable;
	private JLabel opLabel;
	private JTextArea detailedText;
	/**
	 * Worker that runs the queued table-loading operations; it is started at the end of init.
	 */
	private OpThread opThread;
	/**
	 * The eleven cross-connect tables, excluding nimTable; init configures each of them and
	 * clearSummary empties each of them.
	 */
	private AxxTable[] t;
    /**
     * Cursor shown while loading. It stays null until setWorkingCursor is called, and
     * setCursor(null) makes the panel use its parent's cursor.
     */
    private Cursor WORKING;
    /**
     * Set on the calling thread and cleared by the worker; when one list finishes, it resets the
     * cursor only if the other list is not still loading.
     */
    private boolean xcIsLoading = false;
    private boolean nimIsLoading = false;

	public SummaryPanel()
	{
		init();
	}

	private void init()
	{
		title = new AxxGroupLabel( "Operation Summary" );
		subTitle = new AxxGroupLabel( "Detailed Structuring" );
		xcTitle = new AxxGroupLabel( "Existing Cross Connects" );
		nimTitle = new AxxGroupLabel( "Existing Non-Intrusive Monitors" );
		opLabel = new JLabel();
		detailedText = new JTextArea();

		nimTable = new AxxTable();
		xcTablePP = new AxxTable();
		xcTableBC = new AxxTable();
		xcTableDD = new AxxTable();
		xcTableDC = new AxxTable();
		xcTableECC = new AxxTable();
		xcTableWan = new AxxTable();
		xcTableVCATUp = new AxxTable();
		xcTableVCATDown = new AxxTable();
		xcTableWanVcat = new AxxTable();
		xcTableTunnel = new AxxTable();
		xcTablePdh = new AxxTable();
		subTitle.setVisible( false );

		detailedText.setVisible( false );
		detailedText.setFocusable( false );
		detailedText.setTabSize( 2 );
		detailedText.setMargin( new Insets( 0, 0, 0, 0 ) );

		setLayout( new GridBagLayout() );

		setBackground( Color.white );
		setBorder( new EmptyBorder( MARGIN, MARGIN, MARGIN, MARGIN ) );

		add( title, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( opLabel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( subTitle, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 20, 0, 0, 0 ), 0, 0 ) );
		add( detailedText, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTitle, new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 20, 0, 0, 0 ), 0, 0 ) );
 		add( xcTablePP, new GridBagConstraints( 0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableBC, new GridBagConstraints( 0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableDD, new GridBagConstraints( 0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableDC, new GridBagConstraints( 0, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableECC, new GridBagConstraints( 0, 9, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTablePdh, new GridBagConstraints( 0, 10, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableVCATUp, new GridBagConstraints( 0, 11, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableVCATDown, new GridBagConstraints( 0, 12, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableWan, new GridBagConstraints( 0, 13, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableWanVcat, new GridBagConstraints( 0, 14, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( xcTableTunnel, new GridBagConstraints( 0, 15, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( nimTitle, new GridBagConstraints( 0, 16, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 20, 0, 0, 0 ), 0, 0 ) );
		add( nimTable, new GridBagConstraints( 0, 17, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// Filler in row 20 with weighty 1.0 absorbs extra height, so the titles and tables stay
		// packed at the top.
		add( new AxxSpace(), new GridBagConstraints( 0, 20, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// One shared no-op selection model for every table, so none of the rows can be selected.
		NoSelectionModel m = new NoSelectionModel();
		t = new AxxTable[] { xcTablePP, xcTableBC, xcTableDD, xcTableDC, xcTableECC, xcTableVCATDown, xcTableVCATUp, xcTableWan, xcTableWanVcat, xcTableTunnel, xcTablePdh };
		for ( int i = 0; i < t.length; i++ )
		{
			AxxTable table = t[i];
			table.setSelectionModel( m );
			table.installDefaultCells();
			table.setAutoResizeMode( AxxTable.AUTO_RESIZE_LAST_COLUMN );
			table.setModel( new AxxTableModel() );
			table.setAlternateBackground( false );
			table.setEditable( false );
		}

		nimTable.setSelectionModel( m );
		// Column A of the NIM table holds GUIMOID values, so it gets their renderer; the XC tables
		// use installDefaultCells instead.
		nimTable.addRenderer( A, new GUIMOIDRenderer() );
		nimTable.setAutoResizeMode( AxxTable.AUTO_RESIZE_LAST_COLUMN );
		nimTable.setModel( new AxxTableModel() );
		nimTable.setAlternateBackground( false );
		nimTable.setEditable( false );

		opThread = new OpThread( "SDHSummaryPanel", 100 );
		opThread.start();
	}

	/**
	 * This method is used to get and return the appropriate table, based on which operation type is sent in.
	 * @param type      String. XC type to get corresponding table for.
	 * @return          AxxTable. The table to be populated with XCs.
	 */
    private AxxTable getTable( String type )
    {
        if( type.equals( "Point to Point" ) )
        {
            return xcTablePP;
        }
        else if( type.equals( "Broadcast" ) )
        {
            return xcTableBC;
        }
        else if( type.equals( "Double Add & Drop" ) )
        {
            return xcTableDD;
        }
        else if( type.equals( "Drop & Continue" ) )
        {
            return xcTableDC;
        }
        else if( type.equals( "DCC over VC12" ) )
        {
            return xcTableECC;
        }
        else if( type.equals( "VCAT Downstream" ) )
        {
            return xcTableVCATDown;
        }
        else if( type.equals( "VCAT Upstream" ) )
        {
            return xcTableVCATUp;
        }
        else if( type.equals( "WAN Bidir" ) )
        {
            return xcTableWan;
        }
        else if( type.equals( "WAN Bidir VCAT" ) )
        {
            return xcTableWanVcat;
        }
        else if( type.equals( "PDH" ) )
        {
            return xcTablePdh;
        }
        else if( type.equals( "Tunnel" ) )
        {
            return xcTableTunnel;
        }
        // Matching is exact and case-sensitive. An unknown label gives null; buildXcList catches
        // the resulting exception, logs it, and adds the row to the model it already held.
        return null;
	}

	/**
	 * This method is called to set which mouse cursor it should be called when the summary needs to be re-loaded.
	 *
	 * @param cursor    Cursor. The cursor to display on working.
	 */
	public void setWorkingCursor( Cursor cursor )
	{
		WORKING = cursor;
	}

	/**
	 * Adds a XC LOADING... message to the XC table.
	 */
	public void setXcListLoading()
	{
		// Only the Point to Point table shows the placeholder, in its Type column; unlike
		// setNimListLoading, this does not change the cursor.
		opThread.addOp( new Operation()
		{
			public Object execute()
			{
				AxxTableModel model = (AxxTableModel)xcTablePP.getModel();
				model.removeAll();

				OrderedMap m = new OrderedMap();
				m.put( TYPE, "Loading..." );
				model.add( m );

				return null;
			}
		} );
	}

	/**
	 * Adds a NIM LOADING... message to the NIM table.
	 */
	public void setNimListLoading()
	{
		setCursor( WORKING );
		opThread.addOp( new Operation()
		{
			public Object execute()
			{
				AxxTableModel model = (AxxTableModel)nimTable.getModel();
				model.removeAll();

				OrderedMap m = new OrderedMap();
				m.put( A, "Loading..." );
				model.add( m );
				return null;
			}
		} );
	}

	/**
	 * This method is called to build the XC list from the iterator that is sent in.
	 *
	 * @param iter  An iterator of info objects to populate the table with.
	 */
	public void buildXcList( final AxxIterator iter )
	{
		// The cursor and flag are set on the caller's thread before queuing, so the cursor changes
		// at once even while the worker is busy.
		setCursor( WORKING );
		xcIsLoading = true;
		opThread.addOp( new Operation()
		{
			public Object execute()
			{
				try
				{
					AxxTableModel m = (AxxTableModel)xcTablePP.getModel();
					OrderedMap map = new OrderedMap();

					// Empty placeholder row; it and any Loading row are removed when the first
					// endpoint row arrives.
					m.add( map );
					boolean first = true;

					while( iter.hasNext() && !isCancelled() )
					{
						// Items come in batches of up to five, with cancellation checked between
						// batches and between items.
						Object[] items = iter.next_n( 5 );
						for( int i = 0; i < items.length && !isCancelled(); i++ )
						{
							XcInfo info = (XcInfo)items[i];

							Object[] objectsA = info.getA();
							// Each A endpoint becomes one row. The type label goes only on the
							// first row of a cross connect; later rows show Leg for Broadcast,
							// otherwise an empty cell.
							for( int k = 0; k < objectsA.length; k++ )
							{
								map = new OrderedMap();
								if( k == 0 )
								{
									map.put( TYPE, info.getXcType() );
								}
								else
								{
									if( info.getXcType().equals( "Broadcast" ) )
									{
										map.put( TYPE, "Leg" );
									}
									else
									{
										map.put( TYPE, null );
									}
								}

								// DCC endpoints are shown as default or backup channel by their path segment
								if( info.getXcType().equals( "DCC over VC12" ) )
								{
									if( ( (SPCBKLM)objectsA[k] ).toString().contains( DEFAULT_SEGMENT ) )
									    map.put( A, DEFAULT );
									else if( ( (SPCBKLM)objectsA[k] ).toString().contains( BACKUP_SEGMENT ) )
									    map.put( A, BACKUP );
									else
									    map.put( A, objectsA[k] );

								}
								else
								{
									map.put( A, objectsA[k] );
								}

								Object[] objectsB = info.getB();
								// B and protection endpoints are paired with A by index and are
								// left out when their list is shorter; e.g. A of 2 and B of 1
								// fills B only on the first row.
								if( objectsB.length > k )
								{
									map.put( B, objectsB[k] );
								}

								Object[] objectsP = info.getP();
								if( objectsP.length > k )
								{
									map.put( PROT, objectsP[k] );
								}

								// Runs once per build, while m still refers to the Point to Point
								// model: it clears that model and adds a header row of column
								// names there, whatever type the first row has.
								if( first )
								{
									m.removeAll();
									first = false;
									OrderedMap map2 = new OrderedMap();
									map2.put( TYPE, TYPE );
									map2.put( A, A );
									map2.put( B, B );
									map2.put( PROT, PROT );
									m.add( map2 );
								}
                                try
                                {
                                    // Rows go to the table for this type. Only the Point to Point
                                    // table was cleared above; the others keep earlier rows until
                                    // clearSummary. If getTable returns null, the exception is
                                    // logged and m keeps the previous model.
                                    m = (AxxTableModel)getTable( info.getXcType() ).getModel();
                                }
                                catch( Throwable t )
                                {
                                    Logger.getLogger().error( "Unknown XcType Found: " + info.getXcType(), t );
                                }

								m.add( map );
								// When the MOID text contains BCXC and B is longer than A, the
								// extra B endpoints are listed below. E.g. A=[a], B=[b0,b1,b2]
								// gives (type,a,b0), then rows for b1 and b2 with other cells
								// empty.
								if( info.getMoid().toString().contains( "BCXC" ) && objectsB.length > objectsA.length )
								{
									for( int j = 1; j < objectsB.length; j++ )
									{
										map = new OrderedMap();
										map.put( TYPE, null );
										map.put( A, null );
										map.put( PROT, null );
										map.put( B, objectsB[j] );
										m.add( map );
									}
								}
							}
						}
					}

					if( isCancelled() )
					{
						iter.close();
					}

					// first is still true when no row was produced, including when every item had
					// no A endpoints. A fresh model with a single message row then replaces the
					// Point to Point model.
					if( first )
					{
						m = new AxxTableModel();
						map = new OrderedMap();
						map.put( TYPE, "No cross connects are affected" );
						m.add( map );
						xcTablePP.setModel( m );
					}
				}
				catch( Throwable t )
				{
					Logger.getLogger().error( "Failed loading XCs", t );
				}
				finally
				{
                    // Runs even after a failure: closes the iterator, clears the flag, and resets
                    // the cursor on the event thread.
                    if( iter != null )
                    {
                        iter.close();
                    }
					xcIsLoading = false;
					SwingUtilities.invokeLater( new Runnable()
                    {
						public void run()
						{
							if( !nimIsLoading )
								setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
						}
					} );

				}
				return null;
			}
		} );
	}

	/**
	 * This method is called to build the NIM list from the iterator that is sent in.
	 *
	 * @param iter  An iterator of info objects to populate the table with.
	 */
	public void buildNimList( final AxxIterator iter )
	{
		setCursor( WORKING );
		nimIsLoading = true;
		opThread.addOp( new Operation()
		{
			public Object execute()
			{
				try
				{
					AxxTableModel m = (AxxTableModel)nimTable.getModel();
					OrderedMap map;

					// Placeholder row, removed together with any Loading row when the first
					// monitor row arrives.
					m.add( new OrderedMap() );

					boolean first = true;

					while( iter.hasNext() && !isCancelled() )
					{
						Object[] items = iter.next_n( 5 );
						for( int i = 0; i < items.length && !isCancelled(); i++ )
						{
							map = new OrderedMap();
							// Each item is a MOID, shown through its GUIMOID wrapper in column A.
							map.put( A, GUIMOID.getInstance( (MOID)items[i] ) );

							if( first )
							{
								m.removeAll();
								first = false;
							}

							m.add( map );
						}
					}

					if( isCancelled() )
					{
						iter.close();
					}

					// No monitors were read, so the table is emptied and given one message row;
					// unlike the XC list, the existing model is reused.
					if( first )
					{
						map = new OrderedMap();
						m.removeAll();
						map.put( A, "No monitors are affected" );
						m.add( map );
					}

				}
				catch( Throwable t )
				{
					Logger.getLogger().error( "Failed loading NIMs", t );
				}
				finally
				{
                    if( iter != null )
                    {
                        iter.close();
                    }
					nimIsLoading = false;
					SwingUtilities.invokeLater( new Runnable()
                    {
						public void run()
						{
							if( !xcIsLoading )
							setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
						}
					} );

				}
				return null;
			}
		} );
	}

	/**
	 * This method will add the summary text to the summary panel.
	 *
	 * @param operationSummary  String. The summary text.
	 */
	public void showSummary( String operationSummary )
	{
		opLabel.setText( operationSummary );
	}

	/**
	 * Shows the detailed structure summary.
	 * @param detailedStructure The detailed structure text.
	 */
	public void showDetailedStructure( String detailedStructure )
	{
		// The Detailed Structuring title and text start hidden and appear only once this is
		// called; nothing in this panel hides them again.
		detailedText.setText( detailedStructure );
		subTitle.setVisible( true );
		detailedText.setVisible( true );
	}

	/**
	 * Clears the summary panel.
	 */
	public void clearSummary()
	{
		// Cancels the load in progress first, so its loop exits at the next isCancelled check.
		// Then it empties the eleven XC tables and the NIM table.
		opThread.cancelCurrent( false );
		for( int i = 0; i < t.length; i++ )
			( (AxxTableModel)t[i].getModel() ).removeAll();

		( (AxxTableModel)nimTable.getModel() ).removeAll();
	}

	/**
	 * This method will be called to clean up/dereference objects that should be removed.
	 */
	public void cleanUp()
	{
		if( opThread != null )
		{
			// Stops the worker thread started in init.
			opThread.endThread();
		}
	}

	/**
	 * Selection model whose lead and interval setters do nothing, so selection requests through
	 * them are ignored and rows stay unselected.
	 */
	class NoSelectionModel extends DefaultListSelectionModel
	{
		public void setLeadSelectionIndex( int a )
		{
		}

		public void setSelectionInterval( int a, int b )
		{
		}
	}

}
