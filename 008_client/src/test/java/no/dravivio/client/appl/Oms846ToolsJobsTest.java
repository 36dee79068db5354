package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.commissioning.CommissioningWizard;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.il.uma.NmServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NE tools of the craft desktop on an OMS846 (a stand-in serving
 * res/config/sim/127.0.0.4.sim), each through the OMS846's own classes: its commissioning model
 * and clock.
 */
public class Oms846ToolsJobsTest {

    private static final String IP = "127.0.0.64";
    /** The objects of the OMS846 MIB (oms846Objects). */
    private static final String OBJECTS = "1.3.6.1.4.1.193.159.1.1.2.";

    @BeforeClass
    public static void startDesktop() throws Exception {
        CraftDesktop.start("OMS846", "../res/config/sim/127.0.0.4.sim", IP, "-Dne.uma.port=17476",
            "-Dne.uma.connection.port=17423");
    }

    /**
     * Commissioning wizard: walked page by page to the OMS846 model's synchronization page (the
     * NE's two T0 sources); the workstation's time and the reporting of alarm input 3 reach the NE
     * with the commit, the time through the OMS846's clock.
     */
    @Test(timeout = 300000) // a wizard's error dialog, opened by its Next, waits for a user
    public void commissioningWizardSetsTheClockAndAnAlarmInput() throws Exception {
        final CommissioningWizard w = (CommissioningWizard) CraftDesktop.open("CommissioningWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the date and time page", 60, () -> NeToolsJobsTest.pageOf(m).equals("TIME_DATE") || NeToolsJobsTest.next(w));
        SwingUtilities.invokeAndWait(() -> {
            List<JRadioButton> options = new ArrayList<JRadioButton>();
            for (Component c : NeToolsJobsTest.all((Container) m.getCurrentItem().getPage().getComponent())) {
                if (c instanceof JRadioButton) {
                    options.add((JRadioButton) c);
                }
            }
            options.get(1).doClick(); // synchronize to the workstation's time
        });
        CraftDesktop.await("the alarm reporting page", 60, () -> NeToolsJobsTest.pageOf(m).equals("ALARM_REPORTING") || NeToolsJobsTest.next(w));
        final List<WorkflowCheckBox> inputs = new ArrayList<WorkflowCheckBox>();
        for (Component c : NeToolsJobsTest.all((Container) m.getCurrentItem().getPage().getComponent())) {
            if (c instanceof WorkflowCheckBox && c.isShowing()) {
                inputs.add((WorkflowCheckBox) c); // the alarm inputs 1-4 (no power modules shown)
            }
        }
        CraftDesktop.await("the NE's alarm inputs", 30, () -> inputs.get(0).isSelected());
        SwingUtilities.invokeAndWait(() -> inputs.get(2).doClick()); // alarm input 3 reported
        CraftDesktop.await("the synchronization page", 60, () -> NeToolsJobsTest.pageOf(m).equals("SYNCHRONIZATION") || NeToolsJobsTest.next(w));
        final AxxFormTable t0 = NeToolsJobsTest.onPage(w, AxxFormTable.class);
        CraftDesktop.await("the NE's T0 sources", 30, () -> t0.getTable().getRowCount() == 2);
        NeToolsJobsTest.commit(w);
        // oms846AlarmPortMode.3: enabled(1)
        assertEquals("1", String.valueOf(NmServer.neGet(IP, OBJECTS + "1.9.1.1.3.3")));
        // oms846DeviceTimeRndDate.0: today (UTC), as the OMS846's clock writes it
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(day.format(new Date()), String.valueOf(NmServer.neGet(IP, OBJECTS + "1.7.1.0")));
        w.dispose();
    }
}
