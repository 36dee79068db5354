package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.com.ne.COMModel;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.IMLookup;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * <p><strong>BasicSetupPage</strong> provides the feature to edit basic information
 * about the network element. This include the native name, location and owner of
 * the element. There is also a table of SNMP or UMA users and their access rights.</p>
 */
public class BasicSetupPage extends WorkflowPage implements ICleanUp
{

	//****************************** CONSTANTS *****************************************
	/**
	 * Destination for class logger from no.dravivio.common.Logger
	 */
	private static Logger log = Logger.getLogger();

	/**
	 * Also used in pageWillBecomeVisible to cut the element's table constraints down to these five
	 * columns.
	 */
	private static final Filter SNMP_COLUMNS = new Filter(0, new String[]
	{
		"Id", "IpAddress", "Password", "AccessRight",
		"TrapsEnable"
	});
	/**
	 * Table ID for table settings
	 */
	private static final String SNMP_TABLE_ID = "AV-SNMP";
	/**
	 * Maximum number of rows in SNMP table
	 */
	private static final int SNMP_MAX_ROWS = 16;

	/**
	 * Columns for a UMA session whose element type is not extended.
	 */
	private static final Filter UMA_COLUMNS = new Filter(0, new String[]
	{
		"Id", "Username", "Password", "Category", "TrapsEnabled"
	});
	/**
	 * The extended UMA table replaces the single Password column with old, new and confirm columns
	 * for password changes.
	 */
	private static final Filter EXT_UMA_COLUMNS = new Filter(0, new String[]
	{
		"Id", "Username", "OldPassword", "NewPassword", "ConfirmPassword", "Category", "TrapsEnabled"
	});
	/**
	 * Table ID for UMA table settings
	 */
	private static final String UMA_TABLE_ID = "AV-UMA";
	/**
	 * Maximum number of rows in UMA table
	 */
	private static final int UMA_MAX_ROWS = 16;

	/**
	 * Length, in number of characters, of native name, location and owner fields
	 */
	private static final int LEN = 25;
	/**
	 * Characters not allowed in the native name and location fields
	 */
	private static final String MASK = ":/&'?,%\"=#";

	//****************************** MEMBERS *******************************************
	/**
	 * Input field for native name
	 */
	private WorkflowTextfield nativeName;
	/**
	 * Input field for location
	 */
	private WorkflowTextfield location;
	/**
	 * Input field for owner
	 */
	private WorkflowTextfield owner;
	/**
	 * SNMP/UMA table model
	 */
	private WorkflowTableModel model;
	/**
	 * SNMP/UMA table
	 */
	private AxxTable table;
	/**
	 * Operation Provider to provide data requested
	 */
	private OpThread opThread;

	//***************************** PUBLIC METHODS *************************************
	/**
	 * <p>Returns the id of this page: BASIC_SETUP.</p>
	 *
	 * @return The id as a String
	 */
	public String getId()
	{
		return "BASIC_SETUP";
	}

	/**
	 * <p>Returns the large icon for this page.</p>
	 *
	 * @return The Icon for this wizard page
	 */
	public Icon getIcon()
	{
		return ResourceService.getInstance().getImage("64x64/NeConfig.gif");
	}

	/**
	 * <p>Returns the small icon for this page in the overview
	 * panel.</p>
	 *
	 * @return Small Icon
	 */
	public Icon getSmallIcon()
	{
		return ResourceService.getInstance().getImage("16x16/NeConfig.gif");
	}

	/**
	 * <p>Returns the name of this page, "Basic Setup".</p>
	 *
	 * @return The name as a String instance
	 */
	public String getName()
	{
		return "Basic Setup";
	}

	/**
	 * <p>Returns the description for Basic Setup step.</p>
	 *
	 * @return The description as a String instance
	 */
	public String getDescription()
	{
		return "This allows you to set the basic information that will " +
			"help operators identify this network element, as well as the IP addresses that are allowed " +
			"to connect to this network element. Note that location is the primary identifier for the " +
			"network element in the management system.";
	}

	/**
	 * <p>Builds the page content on the first call and returns the page panel.</p>
	 *
	 * @return the page panel
	 */
	@Override
	public Component getComponent()
	{
		// The content is built once; later calls return the same panel.
		if (panel == null)
		{
			// The base call must run first: it prepares the panel that addCenter fills and that is
			// returned at the end.
			super.getComponent();
			// Put the center panel together
			JPanel center = new JPanel(new GridBagLayout());
			center.setOpaque(false);
			AxxGroupLabel infoLabel = new AxxGroupLabel("Network Element Information");
			JLabel nameLabel = new JLabel("Native Name");
			JLabel locLabel = new JLabel("Location");
			JLabel ownerLabel = new JLabel("Owner");
			nativeName = new WorkflowTextfield(mgr, String.class, "NATIVE_NAME", LEN);
			// Each field gets its own document. Sharing one Swing Document would make native name
			// and location show the same text.
			MaskCharDocument doc = new MaskCharDocument(MASK);
			doc.setMaskInverted(true);
			nativeName.setDocument(doc);
			// Pinning the minimum to the preferred size stops GridBagLayout from shrinking the
			// field when space is short.
			nativeName.setMinimumSize(nativeName.getPreferredSize());
			location = new WorkflowTextfield(mgr, String.class, "LOCATION", LEN);
			doc = new MaskCharDocument(MASK);
			doc.setMaskInverted(true);
			location.setDocument(doc);
			location.setMinimumSize(location.getPreferredSize());
			owner = new WorkflowTextfield(mgr, String.class, "OWNER", LEN);
			// Owner keeps its default document, so MASK restricts only native name and location.
			owner.setMinimumSize(owner.getPreferredSize());

			AxxGroupLabel label = null;
			AxxFormTable snmpTable = null;
			AxxMultilineLabel2 warning = null;

			// The device is queried on every call, here and in both visibility callbacks. All
			// three must give the same answer, since table and model are built for one kind only.
			if (isUmaSession())
			{
				label = new AxxGroupLabel("UMA Users and Access Rights");
				snmpTable = new AxxFormTable(UMA_MAX_ROWS);
				table = snmpTable.getTable();
				table.installDefaultCells();
				table.setAlternateForeground(true);
				table.setAlternateBackground(true);
				if (isExtendedUMAType())
				{
					model = new WorkflowTableModel(mgr, "UMA_TABLE", EXT_UMA_COLUMNS);
				}
				else
				{
					model = new WorkflowTableModel(mgr, "UMA_TABLE", UMA_COLUMNS);
				}
				snmpTable.setModel(model);
			}
			else
			{
				label = new AxxGroupLabel("SNMP Users and Access Rights");
				snmpTable = new AxxFormTable(SNMP_MAX_ROWS);
				table = snmpTable.getTable();
				table.installDefaultCells();
				table.setAlternateForeground(true);
				table.setAlternateBackground(true);
				model = new WorkflowTableModel(mgr, "SNMP_TABLE", SNMP_COLUMNS);
				snmpTable.setModel(model);

				// Only the SNMP layout has a warning; in the UMA case it stays null and is skipped
				// below.
				warning = new AxxMultilineLabel2(ResourceService.getInstance().getImage("tiny/Information.gif"),
					"An instance with 0.0.0.0 IP address will allow any SNMP manager (IP) to access this node, " +
					"though knowledge of the password is mandatory in order to connect. To receive alarms and events " +
					"from this network element you must enter the IP address of the monitoring SNMP manager. " +
					"Typically this can be the IP address for the NM station.");
				warning.setVerticalIconAlignment(SwingConstants.TOP);
			}
			Insets insets = new Insets(5, 0, 0, 0);
			center.add(infoLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			center.add(nameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
			center.add(locLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
			center.add(ownerLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
			center.add(nativeName, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
			center.add(location, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
			center.add(owner, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
			center.add(label, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 0), 0, 0));
			// This is the only row with a vertical weight, so the table takes all spare height.
			center.add(snmpTable, new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0));
			if (warning != null)
			{
				center.add(warning, new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 23), 0, 0));
			}
			addCenter(center);

			// Seq: native name, location, owner, SNMP/UMA table
			setTabOrder(new JComponent[]
			{
				nativeName, location, owner, table
			});
		}
		return panel;
	}

	/**
	 * Returns true if the device of the selected network element has UMA enabled.
	 */
	private boolean isUmaSession()
	{
		// mgr must hold a MOID under "NE"; there is no null check here.
		MOID moid = (MOID)mgr.get("NE");
		// The device is found by the element's resource id. With no device the page falls back to
		// the SNMP layout.
		MOID device = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.Device", null, moid.getResourceId()));
		if (device != null)
		{
			try
			{
				// Lookup errors are logged and treated as a non-UMA session.
				Boolean uma = (Boolean)IMLookup.getMS().getAttribute(device, "UmaEnabled");
				return uma.booleanValue();
			}
			catch (OperationException oe)
			{
				log.error("OperationException " + oe.getMessage());
				return false;
			}
			catch (MBeanException mbe)
			{
				log.error("MBeanException " + mbe.getMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns true if the network element type uses the extended UMA user table.
	 */
	private boolean isExtendedUMAType()
	{
		MOID moid = (MOID)mgr.get("NE");
		String neType = IMUtil.getInstance().getNeType(moid);
		return COMModel.isExtendedUMAType(neType);
	}

	/**
	 * Version comparison; currently always reports a match.
	 */
	private int compareVersion(String v)
	{
		return 0;
	}
	/**
	 * <p>Called by the wizard when this page becomes visible.</p>
	 *
	 * <p>If the page is not cached, the SNMP or UMA table constraints and
	 * settings are set up, and the native name, location, owner and table
	 * contents are fetched in a background operation.</p>
	 */
	@Override
	public void pageWillBecomeVisible()
	{
		// Constraints and data are set up only once, until the cached flag is cleared.
		if (!isCached())
		{
			try
			{
				// The element here comes from the application context, while isUmaSession and
				// isExtendedUMAType read it from mgr under "NE".
				MOID moid = (MOID)getApplicationContext().get(MOID.class);
				Filter f;
				if (isUmaSession())
				{
					MOID m = BSLookup.getMBeanByAlias("UMA", moid.getResourceId());
					// retainAll keeps only the constraints that are also page columns. Columns the
					// device reports beyond the listed ones are not shown.
					f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
					if (isExtendedUMAType())
					{
						f.retainAll(EXT_UMA_COLUMNS);
					}
					else
					{
						f.retainAll(UMA_COLUMNS);
					}
					// The settings key must match the one used by storeTableSettings in
					// pageWillBecomeInvisible.
					TableManager.getInstance().readTableSettings(UMA_TABLE_ID,
						ConvUtil.toArrayList(f), table, true);
					table.setConstraints(f);
					model.setFilter(f);
				}
				else
				{
					MOID m = BSLookup.getMBeanByAlias("SNMP", moid.getResourceId());
					f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
					f.retainAll(SNMP_COLUMNS);
					TableManager.getInstance().readTableSettings(SNMP_TABLE_ID,
						ConvUtil.toArrayList(f), table, true);
					table.setConstraints(f);
					model.setFilter(f);
				}
			}
			catch (Throwable t)
			{
				// A failure is only logged. The fetch below still runs with the model's initial
				// filter.
				Logger.getLogger().error("Unable to get table constraints", t);
			}
			
			// The wait text stays until the queued operation clears it after all fetches.
			table.setViewText(AxxViewport.WAITTEXT);
			if (opThread == null)
			{
				// The thread is created lazily on the first visit, reused afterwards and ended in
				// cleanUp.
				opThread = new OpThread(getClass().getName(), 1);
				opThread.start();
			}
			opThread.addOp(new Operation()
			{
				public Object execute()
				{
					// All four fetches run on the operation thread, not on the caller's thread.
					nativeName.fetch();
					location.fetch();
					owner.fetch();
					model.fetch();

					table.setViewText(null);
					return null;
				}
			});
			// The flag is set as soon as the operation is queued, before the fetch has finished.
			setCached(true);
		}
	}

	@Override
	public void pageWillBecomeInvisible()
	{
		// Commits any open cell edit into the model before the column settings are stored.
		table.editingStopped(null);

		// The same UMA/SNMP choice as in pageWillBecomeVisible, so settings go back under the key
		// they were read from.
		if (isUmaSession())
		{
			TableManager.getInstance().storeTableSettings(UMA_TABLE_ID, table, true);
		}
		else
		{
			TableManager.getInstance().storeTableSettings(SNMP_TABLE_ID, table, true);
		}
	}

	/**
	 * <p>Stops the background operation thread, if started.</p>
	 */
	public void cleanUp()
	{
		// The thread exists only if the page became visible at least once.
		if (opThread != null)
		{
			opThread.endThread();
		}
	}
}
