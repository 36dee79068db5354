package no.dravivio.client.gui.newxc;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxLabel;
import no.dravivio.client.gui.AxxSearchPanel;
import no.dravivio.client.gui.ne.AxxNeComboBox;
import no.dravivio.client.gui.table.Comparators;
import no.dravivio.client.lang.CommonConstants;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.im.common.xc.XCFabricMBean;
import no.dravivio.mgt.MOID;

/**
 * Provides GUI for selecting a NE and a port for that NE.
 * 
 */
public class XcSearchPanel extends AxxSearchPanel implements XcClientConstants, CommonConstants {

	private static final long serialVersionUID = -8742466821274564285L;
	
	public static final String XC_TYPE = "xctype";

	private AxxNeComboBox neCombo;

	private JComboBox typeCombo;

	private JComboBox portCombo;

	/**
	 * Shared by portCombo and _getPorts, which fills it on the Swing thread.
	 */
	private DefaultComboBoxModel model = new DefaultComboBoxModel();

	private ApplicationContext appContext;

	/**
	 * Set when an NE change or port load starts; cleared only at the end of a port load that found
	 * both a fabric and a type. While true, setPort defers its selection.
	 */
	private boolean queryInProgress;

	/**
	 * Port to select once the running port load finishes; reset whenever a new NE or type
	 * selection starts a fresh load.
	 */
	private MOID delayedPort;

	/**
	 * Holds the NE from the last search press; getNe returns it instead of the combo's current
	 * selection.
	 */
	private MOID lastNE;

	private PortInfo lastPort;

	private AxxLabel typeLabel;

	/**
	 * Creates a new XcSearchPanel.
	 * 
	 * @param title The title
	 * @param description The description
	 * @param feature The feature
	 * @param appContext The application context
	 */
	public XcSearchPanel(String title, String description, String feature, ApplicationContext appContext) {
		super(title, description);
		this.appContext = appContext;
		final OpThread opThread = (OpThread) appContext.get(OpThread.class);

		neCombo = new AxxNeComboBox(feature);
		typeLabel = new AxxLabel("$TYPE");
		typeCombo = new JComboBox();
		portCombo = new JComboBox(model);

		typeCombo.setRenderer(new TypeRenderer());
		setBackground(UIManager.getColor("Tree.background"));
		// In craft mode the NE comes from Env "EQUIPMENT.MOID", so no NE combo is shown.
		if (!MgtUtil.isCraft()) {
			add("$NETWORK_ELEMENT", neCombo);
		}
		add("$TYPE", typeCombo);
		add("$PORT", portCombo);

		if (!MgtUtil.isCraft()) {
			neCombo.setSelectedItem(null);
		}
		neCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				queryInProgress = true;
				// Adding items to an empty type combo selects the first one and fires its
				// listener, which loads the ports. With the combo hidden, ports are loaded
				// directly for the type it holds, once types have been loaded.
				if (typeCombo.isVisible() || typeCombo.getItemCount() == 0) {
					getTypes();
				} else {
					delayedPort = null;
					getPorts(opThread);
				}
			}
		});
		typeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delayedPort = null;
				getPorts(opThread);
			}
		});
		portCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = portCombo.getSelectedIndex();
				// Search is enabled only while a port is selected.
				setSearchEnabled(index != -1);
			}
		});
		portCombo.setRenderer(new PortInfoRenderer());
		portCombo.setMaximumRowCount(20);
		setSearchEnabled(false);
		// Craft mode has no NE combo to trigger a type load, so types are loaded once here.
		if (MgtUtil.isCraft()) {
			getTypes();
		}

	}

	/**
	 * Runs on the OpThread when one exists, otherwise on the calling thread.
	 */
	private void getPorts(OpThread opThread) {
		if (opThread != null) {
			opThread.addOp(new Operation() {
				public Object execute() {
					_getPorts();
					return null;
				}

			});
		} else {
			_getPorts();
		}
	}
	
	private void _getPorts() {
		queryInProgress = true;
		XCFabricMBean fabric = getFabric();
		int type = getType();
		// With no fabric or a type of -1 nothing is loaded and queryInProgress stays true, so
		// later setPort calls keep being deferred.
		if (fabric != null && type != -1) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					model.removeAllElements();
					appContext.setStatusText("$LOADING_PORTS_MSG", 1);
					appContext.getDesktopWindow().setCursor(3);
					appContext.setStatusProgress(-2);
				}
			});
			// The query id is the type offset by 100, e.g. type 2 queries 102.
			AxxIterator iter = fabric.query(type + 100, null, null);
			// Sorts ports by OID and drops entries that the comparator treats as equal.
			final TreeSet set = new TreeSet(new Comparators().oidComparator);
			try {
				while (iter.hasNext()) {
					Object[] data = iter.next_n(20);
					for (int i = 0; i < data.length; i++) {
						set.add(data[i]);
					}
				}
			} catch (RuntimeException e) {
				queryInProgress = false;
				throw e;
			} finally {
				iter.close();
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Iterator iter2 = set.iterator();
					while (iter2.hasNext()) {
						model.addElement(iter2.next());
					}
					appContext.setStatusText("$READY", 2);
					appContext.getDesktopWindow().setCursor(null);
					appContext.setStatusProgress(100);
					queryInProgress = false;
					// The deferred port is selected only after the model is filled, on the Swing
					// thread.
					if (delayedPort != null) {
						selectPort(delayedPort);
					}
				}
			});
		}
	}

	/**
	 * Adds an action listener to this object.
	 * 
	 * @param l The listener
	 */
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	/**
	 * Removes an action listener from this object.
	 * 
	 * @param l The listener
	 */
	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Returns the selected NE MOID.
	 * 
	 * @return A MOID
	 */
	public MOID getNe() {
		if (MgtUtil.isCraft()) {
			// Craft mode always re-reads Env and overwrites the cached NE.
			return (lastNE = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID"));
		}
		// The cached NE from the last search wins; the combo is read only when nothing is cached.
		if (lastNE == null) {
			lastNE = neCombo.getSelectedNE();
		}
		return lastNE;
	}

	/**
	 * Sets the selected NE.
	 * 
	 * @param ne A MOID
	 */
	public void setNe(MOID ne) {
		neCombo.setSelectedNe(ne);
	}

	/**
	 * Returns the selected PortInfo object.
	 * 
	 * @return The selected PortInfo object.
	 */
	public PortInfo getPort() {
		// Same rule as getNe: the port from the last search wins over the current combo selection.
		if (lastPort == null) {
			lastPort = (PortInfo) portCombo.getSelectedItem();
		}
		return lastPort;
	}

	/**
	 * Sets the selected port.
	 * 
	 * @param port A MOID
	 */
	public void setPort(MOID port) {
		delayedPort = null;
		// During a load the port is remembered and selected when the load finishes.
		if (queryInProgress) {
			delayedPort = port;
		} else {
			selectPort(port);
		}
	}

	/**
	 * Sets the selected port type.
	 * 
	 * @param type The port type.
	 */
	public void setType(String type) {
		Integer index = null;
		// Type items are Integer indexes into TypeRenderer.NAMES. An unknown name leaves index
		// null, which clears the selection.
		for (int i = 0; i < TypeRenderer.NAMES.length && index == null; i++) {
			if (type.equals(TypeRenderer.NAMES[i])) {
				index = new Integer(i);
			}
		}
		typeCombo.setSelectedItem(index);
	}


	/**
	 * Selects the first model entry whose PortInfo includes the port and fires a search. With no
	 * match the selection stays unchanged.
	 */
	private void selectPort(final MOID port) {
		final Runnable select = new Runnable() {
			public void run() {
				int num = model.getSize();
				for (int i = 0; i < num; i++) {
					PortInfo info = (PortInfo) model.getElementAt(i);
					if (info.includes(port)) {
						portCombo.setSelectedItem(info);
						fireSearchPressed(null);
						break;
					}
				}
			}
		};
		OpThread opThread = (OpThread) appContext.get(OpThread.class);
		if (opThread == null) {
			SwingUtilities.invokeLater(select);
			return;
		}
		opThread.addOp(new Operation() {
			public Object execute() {
				SwingUtilities.invokeLater(select);
				return null;
			}

		});
	}

	/**
	 * Returns the XCFabric for the selected NE.
	 * 
	 * @return The XCFabric for the selected NE.
	 */
	public XCFabricMBean getFabric() {
		MOID ne = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
		if (!MgtUtil.isCraft()) {
			ne = neCombo.getSelectedNE();
		}
		return (XCFabricMBean) IMLookup.getXcFabric(ne);
	}

	/**
	 * Returns the preferred size of this object.
	 * 
	 * @return A Dimension object.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Only the height follows the content; the preferred width is fixed at 30.
		size.width = 30;
		return size;
	}

	/**
	 * Refreshes the ports for the selected NE.
	 */
	public void refresh() {
		// Remembers the current port so that it is reselected once the reload ends.
		PortInfo port = getPort();
		delayedPort = port != null ? port.getPortId() : null;
		getPorts((OpThread) appContext.get(OpThread.class));
	}

	@Override
	protected void fireSearchPressed(ActionEvent e) {
		// The cache is updated before listeners run, so getNe and getPort return the searched
		// values.
		lastNE = neCombo.getSelectedNE();
		lastPort = (PortInfo) portCombo.getSelectedItem();
		super.fireSearchPressed(e);
	}

	/**
	 * Makes the port type combo box visible or not.
	 * 
	 * @param visible If true, the combo box will be visible.
	 */
	public void setTypeComboVisible(boolean visible) {
		typeLabel.setVisible(visible);
		typeCombo.setVisible(visible);
	}

	/**
	 * Gets the selected port type.
	 * 
	 * @return The port type.
	 */
	public int getType() {
		Object value = typeCombo.getSelectedItem();
		if (value instanceof Integer) {
			return ((Integer) typeCombo.getSelectedItem()).intValue();
		}
		return -1;
	}

	/**
	 * Fills the type combo on the calling thread.
	 */
	private void getTypes() {
		queryInProgress = true;
		typeCombo.removeAllItems();
		XCFabricMBean fabric = getFabric();
		if (fabric == null) {
			return;
		}
		AxxIterator iter = fabric.query(XCFabricMBean.TYPE_METADATA, new String[] { "XcType" }, null);
		try {
			while (iter.hasNext()) {
				Object[] data = iter.next_n(10);
				for (int i = 0; i < data.length; i++) {
					typeCombo.addItem(data[i]);
				}
			}
			// Move the type 0 item last
			Object first = typeCombo.getItemAt(0);
			if (first instanceof Integer && ((Integer) first).intValue() == 0) {
				typeCombo.removeItemAt(0);
				typeCombo.addItem(first);
			}
		} finally {
			iter.close();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The combos may still be null if this runs during superclass construction.
		if (neCombo != null) {
			neCombo.setEnabled(enabled);
		}
		if (typeCombo != null) {
			typeCombo.setEnabled(enabled);
		}
		if (portCombo != null) {
			portCombo.setEnabled(enabled);
		}
	}
}
