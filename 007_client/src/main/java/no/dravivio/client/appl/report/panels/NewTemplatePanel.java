/*
 * Page for starting a new report. Report types fetched from the report manager fill a combo box.
 * Picking one shows its description and builds one input widget per user parameter, choosing each
 * widget class by parameter id. When the page is hidden, the chosen descriptor and the collected
 * values are stored in the application context under "REPORT_DESCRIPTOR" and "REPORT_PARAM", where
 * ReportPanel.refresh reads them to run the report again. Types load on the first visit, and the
 * first type is selected once the context is set.
 */
package no.dravivio.client.appl.report.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.report.ReportDescriptor;
import no.dravivio.bs.report.ReportManagerMBean;
import no.dravivio.client.appl.report.cmd.RunAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.template.IContextPanel;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.NewAction;
import no.dravivio.client.gui.template.cmd.OpenAction;
import no.dravivio.client.gui.template.cmd.PrintAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.SaveAsAction;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.resource.ResourceService;

public class NewTemplatePanel extends JPanel implements IContextPanel
{
	public static final String ALLCUSTOMERS = "All Customers";

	private static final String TITLE = "New report";
	private static final ImageIcon ICON = ResourceService.getInstance().getImage("16x16/Report2.gif");
	private static final ImageIcon BIG_ICON  = ResourceService.getInstance().getImage("64x64/Report.gif");
	private static final String DESCRIPTION = "This page enables you to create new reports based on a report type and filling in the parameters. After setting parameters, press Run on the toolbar to generate the report.";

	private JPanel paramPanel = new JPanel();
	private JComboBox typeCombo = new JComboBox();
	private AxxMultilineLabel2 description = new AxxMultilineLabel2();
	private ApplicationContext appContext;
	/**
	 * Kept in combo order, because the combo's selected index is used directly on this array; the
	 * two must stay aligned.
	 */
	private ReportDescriptor[] desc;
	/**
	 * Replaced on every type selection, and holds only the parameters whose widget was created.
	 */
	private HashMap paramComps; // param id -> Param
	/**
	 * A parameter id with no entry here gets no widget, only a warning; several ids may share one
	 * class.
	 */
	private HashMap paramClasses = new HashMap(); // param id -> Class
	/**
	 * True while initTypes fills the combo, because adding the first item to an empty combo
	 * selects it and fires an action event; typeSelected then returns early instead of building
	 * panels from a half-filled list.
	 */
	private boolean init = false;
	/**
	 * The scroll pane wraps this panel and is what getComponent hands to the window.
	 */
	private JScrollPane scroll = new JScrollPane(this);
	private AxxGroupLabel paramLabel = new AxxGroupLabel("Parameters");

	private JLabel typeLabel = new JLabel("Report type:");
	private JLabel descLabel = new JLabel("Description:");

	public NewTemplatePanel() 
	{
		scroll.setBorder(null);
		
		setOpaque(true);
		setBackground(Color.white);
		// Width 0 lets the grid set the width; only the 60-pixel height matters.
		description.setPreferredSize(new Dimension(0, 60));


		setLayout(new GridBagLayout());
		paramPanel.setOpaque(false);
		paramPanel.setLayout(new GridBagLayout());
		typeCombo.setPreferredSize(new Dimension(200, 20));
		
		int lm = 40;

		// Column 0 holds right-aligned captions and column 1 the fields; lm is the shared left
		// margin.
		add(typeLabel,        new GridBagConstraints(0,0, 1,1, 0.0,0.0, GridBagConstraints.EAST,   GridBagConstraints.NONE, new Insets(10, lm, 5, 5), 0,0));
		add(typeCombo,        new GridBagConstraints(1,0, 1,1, 1.0,0.0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(10, 0,5,20),0,0));

		add(descLabel,    new GridBagConstraints(0,1, 1,1, 0.0,0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, lm, 5, 5), 0,0));
		add(description,    new GridBagConstraints(1,1, 1,1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0,5,20),0,0));

		add(paramLabel,   new GridBagConstraints(0,2, 2,1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, lm,5,20),0,0));
		add(paramPanel,   new GridBagConstraints(0,3, 2,1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, lm, 5,20),0,0));

		// Empty filler at row 10 with full weight takes all spare space, keeping the rows above
		// packed at the top.
		add(new JLabel(), new GridBagConstraints(0,10, 2,1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,0,0),0,0));
		
		// Field initializers run before the constructor body, so typeSelection is already set here
		// even though it is declared below.
		typeCombo.addActionListener(typeSelection);
		typeCombo.setMaximumRowCount(12);
		
		// TimeFrom and TimeTo both get a TimeParam; the two utilization ids share
		// BWThresholdParam, which switches to highlight mode only for "UtilizationThreshold".
		paramClasses.put("NetworkElement",   AxxNeComboBoxParam.class);
		
		paramClasses.put("TimeFrom", TimeParam.class);
		paramClasses.put("TimeTo", TimeParam.class);
		
		paramClasses.put("G826Threshold",  G826ThresholdParam.class);
		paramClasses.put("Interval",   IntervalParam.class);
		paramClasses.put("UtilizationThreshold",  BWThresholdParam.class);
		
		paramClasses.put("G826DataThreshold",  G826ThresholdParam.class);
		paramClasses.put("UtilizationDataThreshold",  BWThresholdParam.class);
		
		paramClasses.put("Mapped", MappedParam.class);
		
		paramClasses.put("Customer", ConnectionParam.class);
		
	}
	
	ActionListener typeSelection = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			typeSelected(typeCombo.getSelectedItem());
		}
	};
	
	/**
	 * Each call appends the fetched names to the combo. On SystemException the error is logged and
	 * shown, and desc stays as it was, so if it is still null the next visit tries again.
	 */
	public void initTypes()
	{
		init = true;
		try {
	    	ReportManagerMBean rm = BSLookup.getReportManager();
	    	desc = rm.getReportTypes();

	    	if (desc != null) {
	    		
				for (int i = 0; i < desc.length; i++) {
					typeCombo.addItem(desc[i].getName());
				}
	    	}
			
		} catch (SystemException e) {
			appContext.error(e);
			appContext.showErrorDialog("Unable to get report types.");
		}	
		init = false;
	}

	/**
	 * The context may still be unset when the combo fires during construction or loading.
	 */
	private void setRunEnable(boolean enable)
	{
		if (appContext != null) {
			appContext.getAction(RunAction.class).setEnabled(enable);
		}
	}

	public void typeSelected(Object sel) {
		
		// Run is enabled before the init check, so a selection made during loading enables it too.
		setRunEnable(true);
		if (init) return;
		
		int i = typeCombo.getSelectedIndex();
				
		description.setText(desc[i].getDescription());
		
		// A fresh map and an emptied panel drop every widget of the previously chosen type.
		paramComps = new HashMap();
		paramPanel.removeAll();
		String[] params = desc[i].getUserParams();

		if (params != null && params.length > 0) 
		{
			paramLabel.setVisible(true);

			for (int p = 0; p < params.length; p++) 
			{
				JComponent comp = null;
				String param = params[p];

				//Create component for this param
				Class cls = (Class)paramClasses.get(params[p]);
				if (cls != null) 
				{
					try {
						// The class needs a public no-argument constructor; any failure is logged
						// and that parameter is skipped.
						comp = (JComponent)cls.newInstance();
						((Param)comp).setId(param);
					}
					catch (Exception ex) {
						appContext.error("Unable to create parameter GUI.", ex);
					}
				}
				else 	{ appContext.warn("Parameter type not supported"); }
				
				// Got component?					
				if (comp != null) 
				{
					// A null label makes the widget span both columns. A non-empty label gets a
					// colon, so "Interval" shows as "Interval:", while an empty label stays blank.
					// The grid row is the parameter's position p.
					String label = ((Param)comp).getLabel();
		            if (label != null) 
		            {
		            	if (label.length() > 0)
		            		label+=":";
		            		
		            	paramPanel.add(new JLabel(label), new GridBagConstraints(0,p, 1,1, 0.0,0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5),0,0));
		            	paramPanel.add(comp,              new GridBagConstraints(1,p, 1,1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10),0,0));
		            }
		            else 
		            {
		            	paramPanel.add(comp,              new GridBagConstraints(0,p, 2,1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 10),0,0));
		            }

		            paramComps.put(params[p], comp);
				}
				
			}
		}
		else {
			paramLabel.setVisible(false);
		}
	}

	public String getTitle() {
		return TITLE;
	}

	public ImageIcon getSmallIcon() {
		return ICON;
	}

	public ImageIcon getBigIcon() {
		return BIG_ICON;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public Component getComponent() {
		return scroll;
	}

	public String getShortTitle() {
		return TITLE;
	}

	/**
	 * Types are fetched only while desc is null; each visit then resets which actions are enabled.
	 */
	public void pageWillBecomeVisible() {
		if (desc == null)
			initTypes();
		appContext.setActive(IFileOperations.class, appContext.getDesktopWindow());
		appContext.setActionEnabled(new Class[] {SaveAction.class, SaveAsAction.class, PrintAction.class, StopAction.class, RefreshAction.class, DeleteAction.class}, false);
		appContext.setActionEnabled(new Class[] {NewAction.class, OpenAction.class, RunAction.class}, true);
	}

	public void pageWillBecomeInvisible() {
		// With no selection (index -1) nothing is stored, and any earlier context values stay.
		int i = typeCombo.getSelectedIndex();
		if (i > -1) {
			appContext.add("REPORT_DESCRIPTOR", desc[i]);

			HashMap map = getParams();
			appContext.add("REPORT_PARAM", map);
		}
		
	}
	
	/**
	 * Each widget may write several keys; for example, IntervalParam writes id and id + "Text",
	 * and ConnectionParam also writes "CustomerLabel". "User" and "REPORT_TYPE" are written last,
	 * so they override any widget entry with the same key.
	 */
	public HashMap getParams() {
		
			// Collect the entered values of all params
			HashMap map = new HashMap();
			Iterator i = paramComps.keySet().iterator();
			while (i.hasNext()) 
			{
				String pkey = (String)i.next();
				Param p = (Param)paramComps.get(pkey);
				p.getValues(map);
			}

			// Parameter user is the active user
	        map.put("User", UserMgtUtil.getInstance().getActiveUser().getUserId());
			
			// Store report type to populate view accordingly
			map.put("REPORT_TYPE", typeCombo.getSelectedItem());		
		
			return map;
	}

	public void setApplicationContext(ApplicationContext ctx) {
		appContext = ctx;
		
		// Queued on the event thread; if the combo holds types by then, selecting index 0 fires
		// typeSelected and builds the first parameter panel, and an empty combo is left alone.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (typeCombo.getModel().getSize() > 0)
					typeCombo.setSelectedIndex(0);
			}
		});
	}
}
