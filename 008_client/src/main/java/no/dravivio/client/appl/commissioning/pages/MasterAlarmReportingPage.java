/*
 * Lets the user turn master, NIM, LCAS and PJE alarm reporting on or off for a network element,
 * using one paragraph check box per setting. Each box is tied to an AxxEnum stored under its own
 * key: MASTER_, NIM_, LCAS_ or PJE_ALARM_REPORTING. On the first showing, pageWillBecomeVisible
 * reads the four enums, ticks a box when its value is 1 and hides a box whose key has no value.
 * Each box's action listener writes 1 (checked) or 2 (unchecked) into that same enum object and
 * stores it back under the same key. getComponent must run first, since it creates the boxes that
 * pageWillBecomeVisible updates.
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

public class MasterAlarmReportingPage
        extends WorkflowPage {

    /**
     * The four check boxes are declared in this order but laid out and tab-ordered as master, NIM,
     * LCAS, PJE.
     */
    private AxxParagraphCheckBox master;
    private AxxParagraphCheckBox lcas;
    private AxxParagraphCheckBox nim;
    private AxxParagraphCheckBox pje;

    /**
     * Enum objects read in pageWillBecomeVisible. The listeners change these same objects in
     * place, so a listener relies on its enum having been read already.
     */
    private AxxEnum masterEnum;
    private AxxEnum lcasEnum;
    private AxxEnum nimEnum;
    private AxxEnum pjeEnum;

    public String getId() {
        return "MASTER_ALARM_REPORTING";
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/AlarmReporting.gif");
    }

    public String getName() {
        return "Master Alarm Reporting";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("48x48/AlarmReporting.gif");
    }

    public String getDescription() {
        return "This step allows you to set up the network element's master alarm reporting strategies. Alarm generation may be inhibited or enabled at specific levels.";
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            ResourceService svc = ResourceService.getInstance();
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            Font f = DesktopWindow.getFont();
            // Title font is the desktop font made bold and 4 points larger. For example, a
            // 12-point desktop font gives 16-point titles.
            Font font = new Font(f.getName(), Font.BOLD, f.getSize() + 4);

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
            nim.setText("Non-intrusive monitors are used to monitor the quality of SNC/N protected circuits or AUs and TUs in an SDH link. The monitors can be configured to generate alarms (UNEQ, TIM, DEG and EXC) based on the measurements. Check this option if you want to enable NIM alarms.");

            pje = new AxxParagraphCheckBox();
            pje.setTitleFont(font);
            pje.setIcon(svc.getImage("48x48/PJE.gif"));
            pje.setTitle("Pointer Justification Event (PJE)");
            pje.setText("Check this item when you want to enable PJE alarms for this network element. PJE alarms are raised if the number of PJEs over a 15-minute period is greater than a configurable number, PJEL(Pointer Justification Event Limit). The PJEL is configurable from 1 to 1024 events.");

            // Each box spans 4 columns and takes all extra width (weightx 1.0, HORIZONTAL). The
            // rows below each leave a 25-pixel gap underneath, and only this first row also has 25
            // pixels above it.
            center.add(master, new GridBagConstraints(
                    0, 0,
                    4, 1,
                    1.0, 0.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(25, 0, 25, 0),
                    0, 0));
            center.add(nim, new GridBagConstraints(
                    0, 1,
                    4, 1,
                    1.0, 0.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 25, 0),
                    0, 0));
            center.add(lcas, new GridBagConstraints(
                    0, 2,
                    4, 1,
                    1.0, 0.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 25, 0),
                    0, 0));
            center.add(pje, new GridBagConstraints(
                    0, 3,
                    4, 1,
                    1.0, 0.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 25, 0),
                    0, 0));
            // The filler at row 20 takes all extra height (weighty 1.0, VERTICAL), pushing the
            // boxes to the top. GridBagLayout gives no size to the empty rows 4 to 19, so any row
            // number below 3 would serve.
            center.add(new AxxSpace(), new GridBagConstraints(
                    0, 20,
                    4, 1,
                    0.0, 1.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0),
                    0, 0));

            // Checked stores 1 and unchecked stores 2. The same AxxEnum instance is changed and
            // passed back to set. A box whose enum was null is hidden in pageWillBecomeVisible, so
            // the user cannot click it.
            master.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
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

            // The tab order follows the visual row order, not the order the fields are declared
            // in.
            setTabOrder(new JComponent[]{master, nim, lcas, pje});
            addCenter(center);
        }
        return panel;
    }

    public void pageWillBecomeVisible() {
        // Runs once per cached cycle. Reading each enum also decides whether its box is shown at
        // all, so a network element without a given setting shows no box for it.
        if (!isCached()) {
            masterEnum = (AxxEnum) get("MASTER_ALARM_REPORTING");
            if (masterEnum != null) {
                // Only the value 1 ticks the box. Any other value, such as the 2 the listeners
                // write, leaves it unticked.
                master.setSelected((masterEnum.value() == 1));
            }
            master.setVisible(masterEnum != null);

            nimEnum = (AxxEnum) get("NIM_ALARM_REPORTING");
            if (nimEnum != null) {
                nim.setSelected((nimEnum.value() == 1));
            }
            nim.setVisible(nimEnum != null);

            lcasEnum = (AxxEnum) get("LCAS_ALARM_REPORTING");
            if (lcasEnum != null) {
                lcas.setSelected((lcasEnum.value() == 1));
            }
            lcas.setVisible(lcasEnum != null);

            pjeEnum = (AxxEnum) get("PJE_ALARM_REPORTING");
            if (pjeEnum != null) {
                pje.setSelected((pjeEnum.value() == 1));
            }
            pje.setVisible(pjeEnum != null);

            setCached(true);
        }
    }
}
