package no.dravivio.client.appl.swdownload.dlwizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.wizard.WizardPage;

/**
 * The options of a download: entering the page initialises the download of the file chosen on
 * the server, which names the options the NE offers (entries of the data set with an empty
 * value). A time option ("...Time", "Restart") is a time "yyyy-MM-dd HH:mm" (empty: none), any
 * other option a yes/no choice.
 */
public class DownloadOptionsPage extends WizardPage {
    private static final long serialVersionUID = 1L;

    /** Format of the time options. */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private final Map fields = new LinkedHashMap();
    private final JLabel info = new JLabel(" ");
    private boolean ready;

    public DownloadOptionsPage() {
        super("Options", "Set the options of the download and press Finish to start it.");
        setLayout(new GridBagLayout());
    }

    protected void pageWillBecomeVisible(int step) {
        super.pageWillBecomeVisible(step);
        ready = false;
        removeAll();
        fields.clear();
        info.setText("Initialising the download...");
        add(info, row(0));
        final SoftwareEntry entry = (SoftwareEntry) getEnv("SoftwareEntry");
        if (entry == null) {
            info.setText("No file chosen.");
            return;
        }
        ((AppThread) getEnv("thread")).addOp(new AppOperation() {
            public Object execute() {
                try {
                    final DownloadDataSet set = ((DownloadWizard) getWizard()).initDownload(entry);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            showOptions(set);
                        }
                    });
                    return SUCCESS;
                } catch (Exception e) {
                    log.error("Unable to initialise the download", e);
                    final String message = "Unable to initialise the download: " + e.getMessage();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            info.setText(message);
                        }
                    });
                    return ERROR;
                }
            }
        });
    }

    private void showOptions(DownloadDataSet set) {
        info.setText("Download of " + ((SoftwareEntry) set.get("SoftwareEntry")).getName());
        int y = 1;
        for (Iterator i = set.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (!"".equals(set.get(key))) {
                continue;
            }
            JComponent field = isTimeOption(key) ? (JComponent) new JTextField(16) : new JCheckBox();
            fields.put(key, field);
            add(new JLabel(key + ":"), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
            add(field, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
            y++;
        }
        add(new JLabel(" "), new GridBagConstraints(0, y, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        ready = true;
        revalidate();
        repaint();
        getFinishButton().setEnabled(true);
    }

    private static GridBagConstraints row(int y) {
        return new GridBagConstraints(0, y, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 8, 4), 0, 0);
    }

    /**
     * @return whether an option of the data set is a time
     */
    public static boolean isTimeOption(String key) {
        return key.endsWith("Time") || key.equals("Restart");
    }

    /**
     * @return the value of a time option typed (empty: null)
     * @throws ParseException when the text is no time
     */
    public static Date parseTime(String text) throws ParseException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /**
     * Puts the options set into the data set.
     *
     * @throws ParseException when a time typed is no time
     */
    void fill(DownloadDataSet set) throws ParseException {
        for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            Object field = e.getValue();
            if (field instanceof JCheckBox) {
                set.put(key, Boolean.valueOf(((JCheckBox) field).isSelected()));
            } else {
                set.put(key, parseTime(((JTextField) field).getText()));
            }
        }
    }

    public boolean isFinishEnabled() {
        return ready;
    }
}
