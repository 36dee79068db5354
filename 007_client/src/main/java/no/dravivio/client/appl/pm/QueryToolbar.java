/*
 * Holds the query parameters for performance-monitoring reports: network element, measurement
 * type, slot, port, time window and a valid-only filter. It turns them into a filter string that
 * QueryAction's caller can run against the PM database. setQuery chooses the dataset and refills
 * the network-element list from the PM manager. createQuery then reads the widgets and builds a
 * G.826 or bandwidth condition. The same refresh decides whether QueryAction is enabled, so that
 * action can only run while some network element is stored for the dataset.
 */
package no.dravivio.client.appl.pm;

import java.awt.Dimension;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.bs.pm.monitor.G826Monitor;
import no.dravivio.client.appl.pm.cmd.QueryAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Provides query parameter for PM reports.
 */
public class QueryToolbar extends Toolbar {
	private static Logger log = Logger.getLogger(QueryToolbar.class);
	/**
	 * Widens the time window: createQuery subtracts it from the From time and adds it to the To
	 * time in both branches. Being static, it is shared by every toolbar.
	 */
	private static long OFFSET = 0;

	ICallback callback;

	/**
	 * The order matters because createQuery maps the selected index to a class array: 0 to
	 * msClass, 1 to rsClass, 2 to vc4Class, 3 to wanClass and 4 to pdhClass.
	 */
	Object[] types = {
		"SDH Link MS",
		"SDH Link RS",
		"SDH VC4",
		"WAN Circuit",
		"PDH Circuit"
	};
	/**
	 * Each class array holds the fully qualified source class names placed in the Source_Class IN
	 * list for one entry of types.
	 */
	String[] msClass = {
		"no.dravivio.im.AXXEDGE.sdh.MS",
		"no.dravivio.im.AXX155_R2.sdh.MS",
		"no.dravivio.im.AXXMETRO.sdh.MS"
	};
	String[] rsClass = {
		"no.dravivio.im.AXXEDGE.sdh.RS",
		"no.dravivio.im.AXX155_R2.sdh.RS",
		"no.dravivio.im.AXXMETRO.sdh.RS"
	};
	String[] vc4Class = {
		"no.dravivio.im.AXXEDGE.sdh.VC4",
		"no.dravivio.im.AXX155_R2.sdh.VC4",
		"no.dravivio.im.AXXMETRO.sdh.VC4"
	};
	String[] wanClass = {
		"no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
		"no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel",
		"no.dravivio.im.AXX155_R2.ethernet.WANVC12Channel",
		"no.dravivio.im.AXXMETRO.eos.WANVC12Channel",
		"no.dravivio.im.AXXMETRO.eos.WANVC3Channel",
		"no.dravivio.im.AXXMETRO.eos.WANVC4Channel"
	};
	String[] pdhClass = {
		"no.dravivio.im.AXXEDGE.pdh.VC12",
		"no.dravivio.im.AXXEDGE.pdh.E1",
		"no.dravivio.im.AXX155_R2.pdh.VC12",
		"no.dravivio.im.AXXEDGE.pdh.VC3",
		"no.dravivio.im.AXXMETRO.sdh.VC12",
		"no.dravivio.im.AXXMETRO.sdh.VC3",
		"no.dravivio.im.AXXMETRO.pdh.E1"
	};

	JComboBox queryCombo = new JComboBox(types);
	JComboBox neCombo = new JComboBox();
	JComboBox slotCombo = new JComboBox();
	JComboBox portCombo = new JComboBox();
	ApplicationContext appContext;
	DateTimePicker	fromField = new DateTimePicker("From", false);
	DateTimePicker	toField = new DateTimePicker("To", false);
	JCheckBox	validCheck = new JCheckBox("Only valid", true);
	int interval = G826Monitor.INTERVAL_15M;
	JLabel typeLabel;
	/**
	 * Stays null until setQuery runs, and createQuery calls dataset.equals, so setQuery must be
	 * called before any query is built.
	 */
	Integer dataset;

	/**
	 * Widgets are added left to right in display order. initCombos must fill the NE list before
	 * the NE from Env is preselected, because a non-editable JComboBox ignores an item that is not
	 * in its list.
	 */
	public QueryToolbar(ApplicationContext appContext) {
		super("Query", "Query", false);
		this.appContext = appContext;

		add(new JLabel(" Network Element "));
		add(neCombo);
		typeLabel = new JLabel("   Type ");
		add(typeLabel);
		add(queryCombo);
		add(new JLabel("   Slot "));
		slotCombo.setPreferredSize(new Dimension(40, 22));
		add(slotCombo);
		add(new JLabel("   Port "));
		portCombo.setPreferredSize(new Dimension(40, 22));
		add(portCombo);
		add(new JLabel("   From "));
		add(fromField);
		add(new JLabel("   To "));
		add(toField);
		add(new JLabel("   "));
		add(validCheck);
		add(new JLabel("   "));
		add(appContext.getAction(QueryAction.class));
		initCombos();

		MOID ne = (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");

		if (ne != null) {
			neCombo.setSelectedItem(GUIMOID.getInstance(ne));
		}

		// The default window runs from midnight today in local time to midnight tomorrow, one full
		// day.
		Calendar cal = new GregorianCalendar();

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		fromField.setDate(cal.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		toField.setDate(cal.getTime());
	}

	/**
	 * Sets the type of query to perform.
	 */
	public void setQuery(Integer dataset, int interval) {
		// The type selector and the valid-only checkbox only affect G.826 queries, so they are
		// hidden for any other dataset.
		if (dataset.equals(PMManagerMBean.DATASET_G826)) {
			typeLabel.setVisible(true);
			queryCombo.setVisible(true);
			validCheck.setVisible(true);
		} else {
			typeLabel.setVisible(false);
			queryCombo.setVisible(false);
			validCheck.setVisible(false);
		}

		this.dataset = dataset;
		this.interval = interval;

		// The selection is read first because refreshNECombo empties the combo. It is restored
		// only when the new list is enabled, and Swing leaves it unselected if that NE is not
		// stored for the new dataset.
		Object lastNE = neCombo.getSelectedItem();

		refreshNECombo();

		if (lastNE instanceof MOID && neCombo.isEnabled()) {
			neCombo.setSelectedItem(lastNE);
		}
	}

	/**
	 * Rebuilds the NE list for the current dataset.
	 */
	private void refreshNECombo() {
		neCombo.removeAllItems();

		PMManagerMBean pmManager = BSLookup.getPerformanceMonitoringManager();

		try {
			MOIDList list = pmManager.getStoredNetworkElements(dataset);

			// The combo and QueryAction are enabled only if at least one NE is stored. Otherwise a
			// placeholder string is shown, and since it is not a MOID, createQuery returns null
			// for it.
			if (list != null && list.size() > 0) {
				Iterator i = list.iterator();

				while (i.hasNext()) {
					MOID moid = (MOID)i.next();

					neCombo.addItem(GUIMOID.getInstance(moid));
				}

				appContext.setActionEnabled(QueryAction.class, true);
				neCombo.setEnabled(true);
			} else {
				neCombo.addItem("None available");
				neCombo.setEnabled(false);
				appContext.setActionEnabled(QueryAction.class, false);
			}
		} catch (MBeanException e) {
			// On failure the combo stays empty and the enabled states are left as they were.
			log.error("Unable to get list of Network Elements in PM Database.", e);
		}
	}

	/**
	 * Create lists for slot and port combos.
	 */
	public void initCombos() {
		// Index 0 of both slot and port is "All", so every other index equals its number: slots
		// run 1 to 10 and ports 1 to 64.
		neCombo.setRenderer(new GUIMOIDRenderer());
		refreshNECombo();
		slotCombo.removeAllItems();
		slotCombo.addItem("All");

		for (int i = 1; i <= 10; ++i) {
			slotCombo.addItem(new Integer(i));
		}

		portCombo.removeAllItems();
		portCombo.addItem("All");

		for (int i = 1; i <= 64; ++i) {
			portCombo.addItem(new Integer(i));
		}
	}

	/**
	 * Formats a query string from the toolbar contents.
	 *
	 * @return the query string.
	 */
	public String createQuery() {
		StringBuffer sb = null;

		// Returns null if the dataset is neither G.826 nor bandwidth, or if the selected NE item
		// is not a MOID.
		if (dataset.equals(PMManagerMBean.DATASET_G826)) {
			Object sel = neCombo.getSelectedItem();

			if (sel != null && sel instanceof MOID) {
				MOID ne = (MOID)sel;

				sb = new StringBuffer();

				sb.append("(");
				sb.append("NE");
				sb.append(" = '");
				sb.append(ne.toString());
				sb.append("')");

				// The index is used as the slot number. For example, picking slot 3 gives index 3
				// and appends " AND (Slot = 3)", while index 0 ("All") adds no condition.
				int slot = slotCombo.getSelectedIndex();

				if (slot > 0) {
					sb.append(" AND (");
					sb.append("Slot");
					sb.append(" = ");
					sb.append(slot);
					sb.append(")");
				}

				int port = portCombo.getSelectedIndex();

				if (port > 0) {
					sb.append(" AND (");
					sb.append("Port");
					sb.append(" = ");
					sb.append(port);
					sb.append(")");
				}
				String[] classNames = null;
				// For example, index 2 selects vc4Class and yields " AND (Source_Class IN
				// ('...VC4','...VC4','...VC4'))", with commas between names but none after the
				// last.
				int q = queryCombo.getSelectedIndex();

				switch (q)
				{
					case 0 : classNames = msClass; break;
					case 1 : classNames = rsClass; break;
					case 2 : classNames = vc4Class; break;
					case 3 : classNames = wanClass; break;
					case 4 : classNames = pdhClass; break;
				}
				sb.append(" AND (");
				sb.append("Source_Class");
				sb.append(" IN (");

				for (int i = 0; i < classNames.length; ++i) {
					sb.append("'");
					sb.append(classNames[i]);
					sb.append("'");

					if (i < classNames.length - 1) {
						sb.append(",");
					}
				}

				sb.append("))");

				// The lower bound is inclusive and the upper exclusive, and both are cut to whole
				// seconds. With the default window this covers end times from today's midnight up
				// to, but not including, tomorrow's.
				sb.append(" AND ((");
				sb.append("EndTime");
				sb.append(" >= ");
				sb.append(truncateSecond(fromField.getDate().getTime() - OFFSET));
				sb.append(") AND (");
				sb.append("EndTime");
				sb.append(" < ");
				sb.append(truncateSecond(toField.getDate().getTime() + OFFSET));
				sb.append("))");

				// Keeps only rows where the near-end or the far-end status is 'V'.
				if (validCheck.isSelected()) {
					sb.append(" AND ((");
					sb.append("StatusNearEnd");
					sb.append(" = 'V') OR (");
					sb.append("StatusFarEnd");
					sb.append(" = 'V'))");
				}
			}
		} else if (dataset.equals(PMManagerMBean.DATASET_BW)) {
			// The bandwidth branch uses the same NE, slot and port filters but bounds EmsTime
			// instead. Here both bounds are strict and the times are not truncated.
			Object sel = neCombo.getSelectedItem();

			if (sel != null && sel instanceof MOID) {
				MOID ne = (MOID)sel;

				sb = new StringBuffer();

				sb.append("(");
				sb.append("NE");
				sb.append(" = '");
				sb.append(ne.toString());
				sb.append("')");

				int slot = slotCombo.getSelectedIndex();

				if (slot > 0) {
					sb.append(" AND (");
					sb.append("Slot");
					sb.append(" = ");
					sb.append(slot);
					sb.append(")");
				}

				int port = portCombo.getSelectedIndex();

				if (port > 0) {
					sb.append(" AND (");
					sb.append("Port");
					sb.append(" = ");
					sb.append(port);
					sb.append(")");
				}

				sb.append(" AND ((");
				sb.append("EmsTime");
				sb.append(" > ");
				sb.append(fromField.getDate().getTime() - OFFSET);
				sb.append(") AND (");
				sb.append("EmsTime");
				sb.append(" < ");
				sb.append(toField.getDate().getTime() + OFFSET);
				sb.append("))");
			}
		}

		if (sb != null) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Drops the milliseconds by integer division. For example, 1234567 / 1000 = 1234, and 1234 *
	 * 1000 = 1234000.
	 */
	private long truncateSecond(long time) {
		time /= 1000;
		return time * 1000;
	}

	public void setCallback(ICallback cb) {
		callback = cb;
	}

	/**
	 * Returns the current NE selection.
	 */
	public MOID getSelectedNE() {
		// Returns null while the combo is disabled, which is when only the placeholder is listed.
		if (neCombo.isEnabled()) {
			return (MOID)neCombo.getSelectedItem();
		}

		return null;
	}
}
