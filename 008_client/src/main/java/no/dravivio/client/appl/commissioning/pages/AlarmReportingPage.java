/*
 * Builds and fills a commissioning-workflow page on which alarm reporting is set for four to six
 * alarm ports and two power modules. getComponent lays the widgets out once on a four-column
 * GridBagLayout, and binds each editable widget to a workflow key through mgr.
 * pageWillBecomeVisible later calls fetch() on those widgets and sets the power-module captions
 * and visibility, but only while the page is not cached. Ports 5 and 6 are built only when the
 * workflow holds a value under ALARM_DESCRIPTION_5 or ALARM_DESCRIPTION_6, and both methods test
 * those same keys. getComponent must run before pageWillBecomeVisible, because the latter
 * dereferences the fields that the former creates.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

/**
 * Page of the alarm-reporting step; the layout is built lazily and the widget values are refreshed
 * when the page is about to be shown.
 */
public class AlarmReportingPage extends WorkflowPage {
	/**
	 * Ends in a space, so appending a number gives a heading such as "Alarm Port 1".
	 */
	private static final String ALARM_PORT = "Alarm Port ";
	private static final String ALARM_REPORTING = "Alarm Reporting";
	private static final String TRIGGERED_WHEN = "Triggered When";
	private static final String DESCRIPTION = "Description";

	/**
	 * Ends in a space like ALARM_PORT, so POWER_MODULE + "2" reads "Power Module 2".
	 */
	private static final String POWER_MODULE = "Power Module ";
	private static final String TYPE = "Type";
	private static final String INPUT_A = "Input A";
	private static final String INPUT_B = "Input B";
	private static final String LOW_THRESHOLD = "Low Threshold";
	private static final String HIGH_THRESHOLD = "High Threshold";
	/**
	 * Power-type value compared with en.value() in pageWillBecomeVisible; when a module's type
	 * equals it, that module's A and B rows are captioned as thresholds instead of inputs.
	 */
	private static final int AC = 3;

	/**
	 * Editable widgets are fields because pageWillBecomeVisible fetches them after getComponent
	 * has created them; rep1 to rep4 belong to ports 1 to 4, and rep5 and rep6 to power modules 1
	 * and 2.
	 */
	private WorkflowCheckBox rep1;
	private WorkflowCheckBox rep2;
	private WorkflowCheckBox rep3;
	private WorkflowCheckBox rep4;
	/**
	 * Widgets for ports 5 and 6; they stay null unless getComponent finds a value under
	 * ALARM_DESCRIPTION_5 or ALARM_DESCRIPTION_6.
	 */
	private WorkflowCheckBox rep4_1;
	private WorkflowCheckBox rep4_2;
	private WorkflowCheckBox rep5;
	private WorkflowCheckBox rep6;
	/**
	 * Per-module A and B checkboxes; they become visible only through setPowerVisible(true), never
	 * in the two-module branch.
	 */
	private WorkflowCheckBox inputA1;
	private WorkflowCheckBox inputA2;
	private WorkflowCheckBox inputB1;
	private WorkflowCheckBox inputB2;
	private WorkflowTextfield desc1;
	private WorkflowTextfield desc2;
	private WorkflowTextfield desc3;
	private WorkflowTextfield desc4;
	private WorkflowTextfield desc4_1;
	private WorkflowTextfield desc4_2;
	private WorkflowComboBox trig1;
	private WorkflowComboBox trig2;
	private WorkflowComboBox trig3;
	private WorkflowComboBox trig4;
	private WorkflowComboBox trig4_1;
	private WorkflowComboBox trig4_2;
	/**
	 * Power-section labels are kept as fields, unlike the port captions, because
	 * pageWillBecomeVisible changes their text or visibility.
	 */
	private AxxGroupLabel label5;
	private AxxGroupLabel label6;
	private JLabel aLabel1;
	private JLabel aLabel2;
	private JLabel bLabel1;
	private JLabel bLabel2;
	private JLabel repLabel5;
	private JLabel repLabel6;
	private JLabel typeLabel1;
	private JLabel typeLabel2;
	private JLabel pwrType1;
	private JLabel pwrType2;

	
	public String getId() {
		return "ALARM_REPORTING";
	}

	/**
	 * Small icon, loaded from the 16x16 resource folder through the shared ResourceService
	 * instance.
	 */
	public javax.swing.Icon getSmallIcon() {
		return ResourceService.getInstance().getImage("16x16/AlarmReporting.gif");

	}

	public String getName() {
		return "Alarm Reporting";
	}

	/**
	 * Large icon: the same image name, taken from the 48x48 folder.
	 */
	public javax.swing.Icon getIcon() {
		return ResourceService.getInstance().getImage("48x48/AlarmReporting.gif");

	}

	public String getDescription() {
		return "This step allows you to set up the network element's alarm reporting strategies. " +
				"Alarm generation may be inhibited or enabled at specific levels.";
	}

	@Override
	public Component getComponent() {
		
		// The layout is built only on the first call; later calls skip straight to returning the
		// same inherited panel.
		if (panel == null) {
			// The superclass call runs before any content is added; its return value is not used,
			// since the method returns the panel field.
			super.getComponent();
			ResourceService svc = ResourceService.getInstance();
			
			// Grid of four columns: columns 0 and 2 hold right-aligned captions, columns 1 and 3
			// the widgets, so items 1, 3 and 5 fill the left half and items 2, 4 and 6 the right
			// half.
			JPanel center = new JPanel(new GridBagLayout());
			center.setOpaque(false);

			AxxGroupLabel label1 = new AxxGroupLabel(ALARM_PORT+"1");
			label1.setIcon(svc.getImage("hw/Port.gif"));

			JLabel repLabel1 = new JLabel(ALARM_REPORTING);
			JLabel trLabel1 = new JLabel(TRIGGERED_WHEN);
			JLabel deLabel1 = new JLabel(DESCRIPTION);

			// Each widget gets mgr and the workflow key it is bound to; the checkboxes also get
			// AxxEnum as their value class.
			rep1 = new WorkflowCheckBox(mgr, AxxEnum.class, "ALARMREPORTING_PORT_1");
			trig1 = new WorkflowComboBox(mgr, "ALARM_TRIGGERED_WHEN_1");
			desc1 = new WorkflowTextfield(mgr, String.class, "ALARM_DESCRIPTION_1");
			// Setting the preferred size to its current computed value pins it, since Swing then
			// returns the set size instead of recomputing it from the content.
			desc1.setPreferredSize(desc1.getPreferredSize());

			AxxGroupLabel label2 = new AxxGroupLabel(ALARM_PORT+"2");
			label2.setIcon(svc.getImage("hw/Port.gif"));

			JLabel repLabel2 = new JLabel(ALARM_REPORTING);
			JLabel trLabel2 = new JLabel(TRIGGERED_WHEN);
			JLabel deLabel2 = new JLabel(DESCRIPTION);

			rep2 = new WorkflowCheckBox(mgr, AxxEnum.class, "ALARMREPORTING_PORT_2");
			trig2 = new WorkflowComboBox(mgr, "ALARM_TRIGGERED_WHEN_2");
			desc2 = new WorkflowTextfield(mgr, String.class, "ALARM_DESCRIPTION_2");

			AxxGroupLabel label3 = new AxxGroupLabel(ALARM_PORT+"3");
			label3.setIcon(svc.getImage("hw/Port.gif"));

			JLabel repLabel3 = new JLabel(ALARM_REPORTING);
			JLabel trLabel3 = new JLabel(TRIGGERED_WHEN);
			JLabel deLabel3 = new JLabel(DESCRIPTION);

			rep3 = new WorkflowCheckBox(mgr, AxxEnum.class, "ALARMREPORTING_PORT_3");
			trig3 = new WorkflowComboBox(mgr, "ALARM_TRIGGERED_WHEN_3");
			desc3 = new WorkflowTextfield(mgr, String.class, "ALARM_DESCRIPTION_3");

			AxxGroupLabel label4 = new AxxGroupLabel(ALARM_PORT+"4");
			label4.setIcon(svc.getImage("hw/Port.gif"));

			JLabel repLabel4 = new JLabel(ALARM_REPORTING);
			JLabel trLabel4 = new JLabel(TRIGGERED_WHEN);
			JLabel deLabel4 = new JLabel(DESCRIPTION);

			rep4 = new WorkflowCheckBox(mgr, AxxEnum.class, "ALARMREPORTING_PORT_4");
			trig4 = new WorkflowComboBox(mgr, "ALARM_TRIGGERED_WHEN_4");
			desc4 = new WorkflowTextfield(mgr, String.class, "ALARM_DESCRIPTION_4");
			
			//power
			label5 = new AxxGroupLabel( POWER_MODULE + "1");
			label5.setIcon(svc.getImage("tiny/Power.gif"));
			
			typeLabel1 = new JLabel(TYPE);
			// Left empty here; pageWillBecomeVisible fills it with the label of the POWER_TYPE_1
			// value.
			pwrType1 = new JLabel();
			repLabel5 = new JLabel(ALARM_REPORTING);
			// Empty captions, later set by pageWillBecomeVisible to Input A and Input B, or to Low
			// Threshold and High Threshold.
			aLabel1 = new JLabel();
			bLabel1 = new JLabel();
			rep5 = new WorkflowCheckBox(mgr, AxxEnum.class, "POWER_REPORTING_1");
			inputA1 = new WorkflowCheckBox(mgr, AxxEnum.class, "POWER_INPUT_A_1");
			inputB1 = new WorkflowCheckBox(mgr, AxxEnum.class, "POWER_INPUT_B_1");

			label6 = new AxxGroupLabel( POWER_MODULE + "2");
			label6.setIcon( svc.getImage("tiny/Power.gif") );

			typeLabel2 = new JLabel(TYPE);
			pwrType2 = new JLabel();			
			repLabel6 = new JLabel(ALARM_REPORTING);
			aLabel2 = new JLabel();
			bLabel2 = new JLabel();
			rep6 = new WorkflowCheckBox(mgr, AxxEnum.class, "POWER_REPORTING_2");
			inputA2 = new WorkflowCheckBox(mgr, AxxEnum.class, "POWER_INPUT_A_2");
			inputB2 = new WorkflowCheckBox(mgr, AxxEnum.class, "POWER_INPUT_B_2");
						
			
			//power 
			int row = 1;
			// Module 1 header at row 1 spans columns 0 and 1, then each ++row places a caption in
			// column 0 at rows 2, 3, 4 and 5.
			center.add(label5, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
							0, 0, 0, 25), 0, 0));
			center.add(typeLabel1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(repLabel5, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(aLabel1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(bLabel1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			// Resetting row to 1 lets the widgets land at rows 2 to 5, beside the captions just
			// placed.
			row=1;
			center.add(pwrType1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(rep5, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(inputA1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(inputB1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25),
					0, 0));
			
			
			row=1;
			// Module 2 repeats the same rows in columns 2 and 3; the left inset of 25 on its
			// header separates the two halves.
			center.add(label6, new GridBagConstraints(2, 1, 2, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
							0, 25, 0, 0), 0, 0));
			center.add(typeLabel2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(repLabel6, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(aLabel2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(bLabel2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			row=1;
			center.add(pwrType2, new GridBagConstraints(3, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(rep6, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(inputA2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(inputB2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25),
					0, 0));

			
			
			// alarm ports
			row = 6;
			// Starting from row 6, the pre-increment puts port 1's header at row 7, one below the
			// power block's last row 5, and its captions at rows 8 to 10; the top inset of 25
			// spaces the sections apart.
			center.add(label1, new GridBagConstraints(0, ++row, 2, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
							25, 0, 0, 25), 0, 0));
			center.add(repLabel1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(trLabel1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(deLabel1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));

			// Set to 7 so rep1, trig1 and desc1 land at rows 8, 9 and 10, next to their captions.
			row = 7;
			center.add(rep1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(trig1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 25), 0, 0));
			center.add(desc1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 25), 0, 0));

			// Port 2 reuses rows 7 to 10 in the right half.
			row = 6;
			center.add(label2, new GridBagConstraints(2, ++row, 2, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
							25, 25, 0, 0), 0, 0));
			center.add(repLabel2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
					0, 0));
			center.add(trLabel2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
					0, 0));
			center.add(deLabel2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
					0, 0));

			row = 7;			
			center.add(rep2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
					0, 0));
			center.add(trig2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 0), 0, 0));
			center.add(desc2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 0), 0, 0));

			// Port 3 takes rows 11 to 14: header at 11, captions and widgets at 12 to 14.
			row = 10;
			center.add(label3, new GridBagConstraints(0, ++row, 2, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
							25, 0, 0, 25), 0, 0));
			center.add(repLabel3, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(trLabel3, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));
			center.add(deLabel3, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
					0, 0));

			row = 11;
			center.add(rep3, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 25),
					0, 0));
			center.add(trig3, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 25), 0, 0));
			center.add(desc3, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 25), 0, 0));

			row = 10;
			center.add(label4, new GridBagConstraints(2, ++row, 2, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
							25, 25, 0, 0), 0, 0));
			center.add(repLabel4, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
					0, 0));
			center.add(trLabel4, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
					0, 0));
			center.add(deLabel4, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
					0, 0));

			// After desc4 is placed at ++row from 11, row ends at 14; the port 5 block below
			// relies on this value.
			row = 11;
			center.add(rep4, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
					0, 0));
			center.add(trig4, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 0), 0, 0));
			center.add(desc4, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
							0, 0), 0, 0));
		
			
			// Tab order follows the visual order: power widgets first, then ports 1 to 4 row by
			// row, and ports 5 and 6 appended only if built.
			ArrayList<JComponent> tabList = new ArrayList<JComponent>();
			tabList.addAll( Arrays.asList( new JComponent[] {
					rep5, inputA1, inputB1,
					rep6, inputA2, inputB2,
					rep1, trig1, desc1,
					rep2, trig2, desc2,
					rep3, trig3, desc3,
					rep4, trig4, desc4}));
			
			// Port 5 is added only when the workflow has a value for its description key; the same
			// check guards its fetch in pageWillBecomeVisible.
			if( get("ALARM_DESCRIPTION_5") != null) {
				AxxGroupLabel label4_1 = new AxxGroupLabel(ALARM_PORT+"5");
				label4_1.setIcon(svc.getImage("hw/Port.gif"));

				JLabel repLabel4_1 = new JLabel(ALARM_REPORTING);
				JLabel trLabel4_1 = new JLabel(TRIGGERED_WHEN);
				JLabel deLabel4_1 = new JLabel(DESCRIPTION);

				rep4_1 = new WorkflowCheckBox(mgr, AxxEnum.class, "ALARMREPORTING_PORT_5");
				trig4_1 = new WorkflowComboBox(mgr, "ALARM_TRIGGERED_WHEN_5");
				desc4_1 = new WorkflowTextfield(mgr, String.class, "ALARM_DESCRIPTION_5");

				// Uses the row of 14 left by desc4, so the header goes to row 15 and the captions
				// to rows 16 to 18.
				center.add(label4_1, new GridBagConstraints(0, ++row, 2, 1, 1.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
								25, 0, 0, 25), 0, 0));
				center.add(repLabel4_1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
						0, 0));
				center.add(trLabel4_1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
						0, 0));
				center.add(deLabel4_1, new GridBagConstraints(0, ++row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5),
						0, 0));
	
				// Set to 15 so the widgets sit at rows 16 to 18, beside the captions.
				row = 15;
				center.add(rep4_1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 25),
						0, 0));
				center.add(trig4_1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
								0, 25), 0, 0));
				center.add(desc4_1, new GridBagConstraints(1, ++row, 1, 1, .7, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
								0, 25), 0, 0));
				
				tabList.add(rep4_1);
				tabList.add(trig4_1);
				tabList.add(desc4_1);
				
			}

			// Port 6 follows the same presence rule as port 5, keyed on ALARM_DESCRIPTION_6.
			if( get("ALARM_DESCRIPTION_6") != null) {
				AxxGroupLabel label4_2 = new AxxGroupLabel(ALARM_PORT+"6");
				label4_2.setIcon(svc.getImage("hw/Port.gif"));

				JLabel repLabel4_2 = new JLabel(ALARM_REPORTING);
				JLabel trLabel4_2 = new JLabel(TRIGGERED_WHEN);
				JLabel deLabel4_2 = new JLabel(DESCRIPTION);

				rep4_2 = new WorkflowCheckBox(mgr, AxxEnum.class, "ALARMREPORTING_PORT_6");
				trig4_2 = new WorkflowComboBox(mgr, "ALARM_TRIGGERED_WHEN_6");
				desc4_2 = new WorkflowTextfield(mgr, String.class, "ALARM_DESCRIPTION_6");
				
				// Row is set explicitly because port 5 may be missing, and when it is present row
				// would be 18 at this point; 14 gives rows 15 to 18 again.
				row = 14;
				center.add(label4_2, new GridBagConstraints(2, ++row, 2, 1, 1.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
								25, 25, 0, 0), 0, 0));
				center.add(repLabel4_2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
						0, 0));
				center.add(trLabel4_2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
						0, 0));
				center.add(deLabel4_2, new GridBagConstraints(2, ++row, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 25, 0, 5),
						0, 0));

				row = 15;			
				center.add(rep4_2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
						0, 0));
				center.add(trig4_2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
								0, 0), 0, 0));
				center.add(desc4_2, new GridBagConstraints(3, ++row, 1, 1, .5, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
								0, 0), 0, 0));
				
				
				tabList.add(rep4_2);
				tabList.add(trig4_2);
				tabList.add(desc4_2);
			}
			
			// Filler at row 20, below the last used row 18, spans all four columns; its weighty of
			// 1.0 takes the spare height, so the rows above stay packed at the top.
			center.add(new AxxSpace(), new GridBagConstraints(0, 20, 4, 1, 0,
					1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(
							0, 0, 0, 0), 0, 0));
			
			
			// The list holds 18 widgets, or 21 or 24 when ports 5 and 6 were built, and is passed
			// as an array.
			setTabOrder(tabList.toArray( new JComponent[0]));
			addCenter(center);
		}
		// Returns the inherited panel, the same instance on every call.
		return panel;
	}


	@Override
	public void pageWillBecomeVisible() {
		// All fetching and label setup runs only while the page is not cached; setCached(true) at
		// the end makes later calls do nothing.
		if (!isCached()) {
			
			rep1.fetch();
			rep2.fetch();
			rep3.fetch();
			rep4.fetch();
			
			trig1.fetch();
			trig2.fetch();
			trig3.fetch();
			trig4.fetch();
			
			desc1.fetch();
			desc2.fetch();
			desc3.fetch();
			desc4.fetch();
			
			// Same key test as in getComponent; without a value the port 5 fields were never
			// created and are null.
			if (get("ALARM_DESCRIPTION_5") != null) {
				rep4_1.fetch();
				trig4_1.fetch();
				desc4_1.fetch();
			}
			
			if (get("ALARM_DESCRIPTION_6") != null) {
				rep4_2.fetch();
				trig4_2.fetch();
				desc4_2.fetch();				
			}
			
			// Boolean.TRUE.equals yields false for null or any non-Boolean value, so a missing
			// flag takes the else branch.
			if( Boolean.TRUE.equals(get("TWO_POWER_MODULES_AXXCONNECT"))) {
				// The module type is shown by its AxxEnum label; in this branch only the type and
				// the reporting checkbox are fetched.
				AxxEnum en = (AxxEnum)get("POWER_TYPE_1");
				pwrType1.setText(en.getLabel());
				rep5.fetch();
				
				en = (AxxEnum)get("POWER_TYPE_2");
				pwrType2.setText(en.getLabel());				
				rep6.fetch();

				typeLabel1.setVisible(true);
				typeLabel2.setVisible(true);
				repLabel5.setVisible(true);
				repLabel6.setVisible(true);
				rep5.setVisible(true);
				rep6.setVisible(true);
				// The A and B checkboxes are hidden and not fetched here, while aLabel and bLabel
				// are shown with whatever text they hold, as nothing in this branch sets it.
				inputA1.setVisible(false);
				inputA2.setVisible(false);
				inputB1.setVisible(false);
				inputB2.setVisible(false);
				label5.setVisible(true);
				label6.setVisible(true);
				aLabel1.setVisible(true);
				aLabel2.setVisible(true);
				bLabel1.setVisible(true);
				bLabel2.setVisible(true);
				pwrType1.setVisible(true);
				pwrType2.setVisible(true);
			} else {
				
				// The class name of the MOID in the application context decides whether the
				// per-module power section is shown.
				MOID moid = (MOID) getApplicationContext().get(MOID.class);
				// True unless the class name equals one of the three listed names; for those,
				// nothing is fetched and the whole power block is hidden.
				boolean visible =
					!moid.getClassname().equals("no.dravivio.im.AXX155E.AXX155E") &&
					!moid.getClassname().equals("no.dravivio.im.AXXCONNECT.AXXCONNECT") &&
					!moid.getClassname().equals("no.dravivio.im.OMS846.OMS846");
				
				// AXXCONNECT have other layout...
				if( visible ) {
					AxxEnum en = (AxxEnum)get("POWER_TYPE_1");
					pwrType1.setText(en.getLabel());
					// Example: a type value of 3 captions the rows Low Threshold and High
					// Threshold, and any other value gives Input A and Input B.
					aLabel1.setText(en.value() == AC ? LOW_THRESHOLD : INPUT_A);
					bLabel1.setText(en.value() == AC ? HIGH_THRESHOLD : INPUT_B);
					
					en = (AxxEnum)get("POWER_TYPE_2");
					pwrType2.setText(en.getLabel());
					aLabel2.setText(en.value() == AC ? LOW_THRESHOLD : INPUT_A);
					bLabel2.setText(en.value() == AC ? HIGH_THRESHOLD : INPUT_B);
					
					// Power widgets are fetched only when the section will be shown.
					rep5.fetch();
					rep6.fetch();
					inputA1.fetch();
					inputA2.fetch();
					inputB1.fetch();
					inputB2.fetch();
				}
					
				// Applied in both cases, so the power block is either shown complete, including
				// the A and B checkboxes, or hidden complete.
				setPowerVisible(visible);
				
			}
			

			// Marks the values as loaded, so returning to the page does not fetch them again.
			setCached(true);
		}

	}

	/**
	 * Shows or hides every component of both power modules together; this matches the layout in
	 * all cases except the two-module branch, which sets visibility itself.
	 */
	private void setPowerVisible(boolean visible) {
		
		typeLabel1.setVisible(visible);
		typeLabel2.setVisible(visible);
		repLabel5.setVisible(visible);
		repLabel6.setVisible(visible);
		rep5.setVisible(visible);
		rep6.setVisible(visible);
		inputA1.setVisible(visible);
		inputA2.setVisible(visible);
		inputB1.setVisible(visible);
		inputB2.setVisible(visible);
		label5.setVisible(visible);
		label6.setVisible(visible);
		aLabel1.setVisible(visible);
		aLabel2.setVisible(visible);
		bLabel1.setVisible(visible);
		bLabel2.setVisible(visible);
		pwrType1.setVisible(visible);
		pwrType2.setVisible(visible);

		
	}
}
