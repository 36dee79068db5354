/*
 * Lets the user set, for the bridge behind a network element, how many VLAN and GVRP entries the
 * device keeps after its next reset. Each limit has a slider with a numeric text field beside it,
 * and the two stay in step in both directions. The slider listeners keep the GVRP value no higher
 * than the VLAN value, and a label shows the entries left over for multicast. Call updateGUI
 * first: it loads the stored limits, remembers them as originals and turns on modification
 * tracking. apply then asks for confirmation and writes back only the limits that differ from
 * those originals.
 */
package no.dravivio.client.appl.vlan;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.PropertyPage;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.MOID;

public class MaxEntriesPage extends PropertyPage implements
		VlanTranslationConstants {
	private static final long serialVersionUID = 1553842465572313747L;

	/**
	 * Upper bound of the VLAN slider, and the base of the multicast count: with VLAN at 3000 the
	 * multicast label reads 4000 - 3000 = 1000.
	 */
	private static final int MAX_VLAN = 4000;

	private static final int MAX_GVRP = MAX_VLAN - 1;

	private static final int INSET = 10;

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	JSlider vlan = new JSlider();

	JSlider gvrp = new JSlider();

	JPanel space = new JPanel();

	JTextField show1 = new JTextField();

	JTextField show2 = new JTextField();

	JLabel multicast = new JLabel();

	/**
	 * Limits last read in updateGUI or written in apply; apply writes an attribute only when its
	 * slider differs from these.
	 */
	private int orgVLANMax;

	private int orgGVRPMax;

	private MgtUtil mgtUtil = MgtUtil.getInstance();

	/**
	 * False while updateGUI moves the sliders, so loading does not mark the page modified; it
	 * stays false until the first updateGUI call.
	 */
	private boolean trackEditing = false;

	/**
	 * Create a new <code>MaxEntriesPage</code> object.
	 */
	public MaxEntriesPage() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each FieldAction replaces its field's document, and it is created before the slider
		// listeners below write any text into the fields.
		show1.addActionListener(new FieldAction(show1, vlan));
		show2.addActionListener(new FieldAction(show2, gvrp));
		// Pulls GVRP down with VLAN: with GVRP at 2500 and VLAN dragged to 2000, GVRP is set to
		// 2000, which fires the GVRP listener below in turn.
		vlan.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = vlan.getValue();
				show1.setText(value + "");
				int gValue = gvrp.getValue();
				if (gValue > value) {
					gvrp.setValue(value);
				}
				multicast.setText((MAX_VLAN - value) + "");
				if (trackEditing) {
					setModified(true);
				}
			}
		});
		// Pushes VLAN up with GVRP: with VLAN at 3000 and GVRP moved to 3500, VLAN becomes 3500
		// and its listener sets the multicast label to 500.
		gvrp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = gvrp.getValue();
				show2.setText(value + "");
				int vlanValue = vlan.getValue();
				if (vlanValue < value) {
					vlan.setValue(value);
				}
				if (trackEditing) {
					setModified(true);
				}
			}
		});
		// Leaving a field applies its text to the slider, just as Enter does through FieldAction.
		show1.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				adjustSlider(show1, vlan);
			}
		});
		show2.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				adjustSlider(show2, gvrp);
			}
		});
	}

	/**
	 * Sets the property sheet settings on the BS Unit.
	 * 
	 * @param ne The BSUnit.
	 * @return Always returns true.
	 */
	public boolean apply(Object ne) {
		DesktopWindow app = DesktopWindow.getDesktopWindow(this);
		int vlanMax = vlan.getValue();
		int gvrpMax = gvrp.getValue();
		// If neither slider differs from the originals, apply shows no dialog and writes nothing.
		if ((vlanMax != orgVLANMax) || (gvrpMax != orgGVRPMax)) {
			// The limits are written only when the warning dialog returns 0; in every other case
			// nothing is written, and apply still returns true.
			if (app.showWarningDialog(
					"$Vlan.NEED_TO_RESET",
					2) == 0) {
				try {
					MOID bridge = BSLookup.getBridge((MOID) ne).getId();
					// The new value is stored as the original while the call's argument is built,
					// so an unchanged later apply writes nothing again.
					if (vlanMax != orgVLANMax) {
						mgtUtil.setAttribute(bridge, "VlanType.VlanMaxEntriesAfterReset", new Integer(
								orgVLANMax = vlanMax));
					}
					if (gvrpMax != orgGVRPMax) {
						mgtUtil.setAttribute(bridge, "VlanType.Gvrp.GvrpVlanMaxEntriesAfterReset",
								new Integer(orgGVRPMax = gvrpMax));
					}
				} catch (Exception e) {
					// If the VLAN write throws, the GVRP write after it is skipped.
					app.showErrorDialog("$Vlan.THE_NEW_VALUES_COULD_NOT_BE_APPLIED");
				}
			}
		}
		return true;
	}

	/**
	 * Updates the GUI.
	 * @param ne The NetworkElement.
	 */
	public void updateGUI(Object ne) {
		// Tracking is off here so the setValue calls below do not mark the page modified.
		trackEditing = false;
		try {
			MOID bridge = BSLookup.getBridge((MOID) ne).getId();
			orgVLANMax = ((Integer) mgtUtil.getAttribute(bridge, "VlanType.VlanMaxEntriesAfterReset"))
					.intValue();
			orgGVRPMax = ((Integer) mgtUtil
					.getAttribute(bridge, "VlanType.Gvrp.GvrpVlanMaxEntriesAfterReset")).intValue();
			vlan.setValue(orgVLANMax);
			gvrp.setValue(orgGVRPMax);
		} catch (Exception e) {
			DesktopWindow app = DesktopWindow.getDesktopWindow(this);
			String msg = "$Vlan.UNABLE_TO_GET_MAX_ENTRIES";
			app.log.error(msg, e);
			app.showErrorDialog(msg);
			// On a read failure the page falls back to the widest VLAN limit and no GVRP entries,
			// which puts 0 in the multicast label.
			vlan.setValue(MAX_VLAN);
			gvrp.setValue(0);
		}
		// Set here rather than left to the VLAN listener, because setValue with the value the
		// slider already holds fires no change event.
		multicast.setText((MAX_VLAN - vlan.getValue()) + "");
		trackEditing = true;
	}

	/**
	 * Initializes the GUI.
	 */
	private void init() {
		JLabel vlanLabel = new JLabel("VLAN");
		JLabel gvrpLabel = new JLabel("GVRP");
		JLabel macLabel = new JLabel(TranslationManager.getInstance().getString(
				"$Vlan.ENTRIES_AVAILABLE_FOR_MULTICAST"));
		this.setLayout(gridBagLayout1);
		show1.setMinimumSize(new Dimension(40, 21));
		show1.setColumns(4);
		show1.setHorizontalAlignment(SwingConstants.TRAILING);
		show2.setColumns(4);
		show2.setHorizontalAlignment(SwingConstants.TRAILING);
		// JSlider's default minimum of 0 is kept, so GVRP ranges over 0..3999 and VLAN over
		// 0..4000.
		gvrp.setMajorTickSpacing(1000);
		gvrp.setMaximum(MAX_GVRP);
		gvrp.setMinorTickSpacing(500);
		gvrp.setPaintTicks(true);
		vlan.setMajorTickSpacing(1000);
		vlan.setMaximum(MAX_VLAN);
		vlan.setMinorTickSpacing(500);
		vlan.setPaintTicks(true);
		macLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		multicast.setHorizontalAlignment(SwingConstants.TRAILING);
		multicast.setText("0");
		space.setPreferredSize(new Dimension(10, 35));
		this.add(vlanLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(INSET, INSET, INSET, 0), 0, 0));
		this.add(gvrpLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(INSET, INSET, INSET, 0), 0, 0));
		this.add(vlan, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(INSET, INSET, 0, 0), 0, 0));
		this.add(gvrp, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(INSET, INSET, INSET, 0), 0, 0));
		// Row 3 holds the only component with vertical weight, so it takes up the spare height and
		// keeps the rows above it at the top.
		this.add(space, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(show1, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(INSET, INSET, INSET, INSET), 0, 0));
		this.add(show2, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(INSET, INSET, INSET, INSET), 0, 0));
		this.add(macLabel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(INSET, INSET, 0, 0), 0, 0));
		this.add(multicast, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 12), 0, 0));
	}

	/**
	 * Adjusts the slider based on the value in the field.
	 * @param field The field.
	 * @param slider The slider.
	 */
	private void adjustSlider(JTextField field, JSlider slider) {
		try {
			int value = Integer.parseInt(field.getText());
			int min = slider.getMinimum();
			int max = slider.getMaximum();
			// JSlider clamps an out-of-range value. Typing 5000 while VLAN is already at 4000
			// leaves the slider unchanged and fires no event, so the lines below put "4000" in the
			// field themselves.
			slider.setValue(value);
			if (value < min) {
				field.setText(min + "");
			} else if (value > max) {
				field.setText(max + "");
			}
			if (trackEditing) {
				setModified(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Listens to action events from the text fields.
	 */
	class FieldAction implements ActionListener {
		private JTextField field;

		private JSlider slider;

		/**
		 * Creates a new <code>FieldAction</code>.
		 * @param field The field.
		 * @param slider The slider.
		 */
		public FieldAction(JTextField field, JSlider slider) {
			this.field = field;
			this.slider = slider;
			field.setDocument(new MaskCharDocument(MaskCharDocument.NUMERIC));
		}

		public void actionPerformed(ActionEvent e) {
			adjustSlider(field, slider);
		}
	}
}
