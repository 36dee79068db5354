/*
 * Builds a wizard page of four checkbox paragraphs (master, NIM, LCAS and PJE alarm reporting) and
 * keeps each one in step with an AxxEnum held in the workflow data. pageWillBecomeVisible reads
 * each enum by key, sets the checkbox from it and hides the checkbox when the key has no value.
 * Each checkbox listener then writes the user's choice into that same enum object and stores it
 * back under its key. getComponent must run before pageWillBecomeVisible, because the visibility
 * code dereferences the checkboxes that getComponent creates.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.forms.AxxParagraphCheckBox;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;

/**
 * MetroMasterAlarmReportingPage is a page that extends WorkflowPage to support enabling or disabling
 * the master, NIM, LCAS and PJE alarm reporting of a network element.
 */
public class MetroMasterAlarmReportingPage extends WorkflowPage {
    /**
     * One checkbox and one enum per alarm kind; the enum fields hold the objects read from the
     * workflow data, and the listeners change them in place and store them back.
     */
    private AxxParagraphCheckBox master; 
    private AxxParagraphCheckBox lcas;
    private AxxParagraphCheckBox nim;
    private AxxParagraphCheckBox pje;
    private AxxEnum masterEnum;
    private AxxEnum lcasEnum;
    private AxxEnum nimEnum;
    private AxxEnum pjeEnum;
    
    /**
     * Gets the Id property for this wfwizard.
     * @return The Id property for this wfwizard.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getId()
     */
    public String getId() {
        return "MASTER_ALARM_REPORTING_METRO";
    }
    
    /**
     * Gets the SmallIcon property for this wfwizard.
     * @return The SmallIcon property for this wfwizard.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getSmallIcon()
     */
    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/AlarmReporting.gif");
    }

    /**
     * Gets the Name of this step.
     * 
     * @return the Name of this step.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getName()
     */
    public String getName() {
        return "Master Alarm Reporting";
    }

    /**
     * Gets the Icon of this step.
     * 
     * @return the Icon of this step.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getIcon()
     */
    public Icon getIcon() {
        return ResourceService.getInstance().getImage("48x48/AlarmReporting.gif");
    }

    /**
     * Gets the Description of this step.
     * 
     * @return the Description of this step.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getDescription()
     */
    public String getDescription() {
        return "This step allows you to set up the network element's master alarm reporting strategies. Alarm generation may be inhibited or enabled at specific levels.";
    }

    /**
     * Gets the component view of this activity.
     * 
     * @return the component view of this activity.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getComponent()
     */
    public Component getComponent() {
        // The view is built only once, while panel is still null; later calls return the same
        // panel.
        if (panel == null) {
            super.getComponent();
            ResourceService svc = ResourceService.getInstance();
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);
            Font f = DesktopWindow.getFont();
            // Title font is the desktop font in bold, four points larger, e.g. a 12-point desktop
            // font gives 16-point bold titles.
            Font font = new Font(f.getName(),Font.BOLD, f.getSize()+4);
            master = new AxxParagraphCheckBox();
            master.setTitleFont(font);
            master.setIcon(svc.getImage("large/NetworkElement_Smaller.gif"));
            master.setTitle("Master Alarm Reporting");
            master.setText("Check this item when you want to enable alarm reporting for this network element. Alarms will not be reported unless this item is checked, even if the alarm port's alarm reporting is turned on.");
            lcas = new AxxParagraphCheckBox();
            lcas.setTitleFont(font);
            lcas.setIcon(svc.getImage("large/NE_VcGroup.gif"));
            lcas.setTitle("Link Capacity Adjustment Scheme (LCAS)");
            lcas.setText("This network element supports an extended set of LCAS alarms that supplements the standard set of LCAS alarms. Check this option if you want to enable LCAS alarms.");
            nim = new AxxParagraphCheckBox();
            nim.setTitleFont(font);
            nim.setIcon(svc.getImage("48x48/NIM.gif"));
            nim.setTitle("Non-Intrusive Monitoring (NIM)");
            nim.setText("Non-intrusive monitors are used to monitor the quality of SNC/I protected circuits or AUs and TUs in an SDH link. The monitors can be configured to generate alarms (UNEQ, TIM, DEG and EXC) based on the measurements. Check this option if you want to enable NIM alarms.");
            pje = new AxxParagraphCheckBox();
            pje.setTitleFont(font);
            pje.setIcon(svc.getImage("48x48/PJE.gif"));
            pje.setTitle("Pointer Justification E...(PJE)");
            pje.setText("Pointer Justification E.. is ...");
            // Rows 0 to 3 show master, NIM, LCAS, PJE from top to bottom, which is not the order
            // of the fields; only the master row gets a top inset, giving 25 pixels above the
            // first item and 25 below each one.
            center.add(master, new GridBagConstraints(0,0,4,1,1.0,0.0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(25,0,25,0),0,0));
            center.add(nim, new GridBagConstraints(0,1,4,1,1.0,0.0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,25,0),0,0));
            center.add(lcas, new GridBagConstraints(0,2,4,1,1.0,0.0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,25,0),0,0));
            center.add(pje, new GridBagConstraints(0,3,4,1,1.0,0.0, GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,25,0),0,0));
            // The spacer at row 20 takes all extra vertical space (weighty 1.0, the others 0.0),
            // so the checkboxes stay at the top; the empty rows 4 to 19 take no space.
            center.add(new AxxSpace(), new GridBagConstraints(0,20,4,1,0.0,1.0, GridBagConstraints.NORTHWEST,GridBagConstraints.VERTICAL, new Insets(0,0,0,0),0,0));
            
            /* add action listeners */
            master.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Checked maps to 1 and unchecked to 2, the reverse of the read in
                    // pageWillBecomeVisible, where only 1 shows as checked; the enum comes from
                    // that method, so it must have run first.
                    masterEnum.setValue(master.isSelected() ? 1 : 2);
                    set("MASTER_ALARM_REPORTING", masterEnum);
                }
            });
            lcas.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    lcasEnum.setValue(lcas.isSelected() ? 1 : 2);
                    set("LCAS_ALARM_REPORTING", lcasEnum);
                }
            });
            nim.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    nimEnum.setValue(nim.isSelected() ? 1 : 2);
                    set("NIM_ALARM_REPORTING", nimEnum);
                }
            });
            pje.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pjeEnum.setValue(pje.isSelected() ? 1 : 2);
                    set("PJE_ALARM_REPORTING", pjeEnum);
                }
            });
            // The tab order follows the visual top-to-bottom order instead of the field order.
            setTabOrder(new JComponent[]{master, nim, lcas, pje});
            addCenter(center);
        }
        return panel;
    }
    
    /**
     * Called upon become visible to allow activation code to be run.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#pageWillBecomeVisible()
     */
    public void pageWillBecomeVisible() {
        // The read runs only while the page is not cached, so it happens once until something
        // clears the cached flag, after which the values are read again from the workflow data.
        if (!isCached()) {
            masterEnum = (AxxEnum) get("MASTER_ALARM_REPORTING");
            if (masterEnum != null) {
                master.setSelected(masterEnum.value() == 1);
            }
            // A key with no value hides its checkbox, so the page offers only the alarm kinds that
            // the workflow data provides; a checkbox keeps its earlier selection when its value is
            // null.
            master.setVisible(masterEnum != null);
            
            nimEnum = (AxxEnum) get("NIM_ALARM_REPORTING");
            if (nimEnum != null) {
                nim.setSelected(nimEnum.value() == 1);
            }
            nim.setVisible(nimEnum != null);
            
            lcasEnum = (AxxEnum) get("LCAS_ALARM_REPORTING");
            if (lcasEnum != null) {
                lcas.setSelected(lcasEnum.value() == 1);
            }
            lcas.setVisible(lcasEnum != null);
            
            pjeEnum = (AxxEnum) get("PJE_ALARM_REPORTING");
            if (pjeEnum != null) {
                pje.setSelected(pjeEnum.value() == 1);
            }
            pje.setVisible(pjeEnum != null);
            // Marking the page as cached keeps the user's edits when the page is shown again,
            // instead of reloading them from the workflow data.
            setCached(true);
        }
    } 
}
