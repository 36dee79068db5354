/*
 * Gathers client release, build, operating system, Java and memory details, shows them as
 * read-only text, and writes them as an Env saved under "System.env.xml". gatherData reads
 * ApplicationManager context values, and it reads "FromApp" and "ReportTime" from the application
 * context that BugReport fills. It sets the reportTime field that save later writes, so it must
 * run before save. BugReport only saves modules whose gatherData returned true. Both gatherData
 * and isSupported act only in MODULE_CLIENT mode, which BugReport sets before loading plugins.
 */
package no.dravivio.client.appl.bugreport.modules;

import java.awt.Font;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import no.dravivio.client.appl.bugreport.BugAdapter;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.common.Env;

public class SystemModule extends BugAdapter {
    /**
     * Uses spaces and colons for display, unlike the file-name pattern in BugReport.
     */
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String reportTime;
    /**
     * Holds the formatted client start time, not a duration.
     */
    String clientUptime;

    // Blob text
    String text;

    public JComponent getUI() {
        JTextArea textArea = new JTextArea();
        textArea.setFont(new Font("Courier", Font.PLAIN, 12));
        textArea.setEditable(false);
        // Shows the text built in gatherData.
        textArea.setText(text);

        return textArea;
    }
    
    public void load(InputStream s) {
        // Not used
    }

    /**
     * Writes the report time and "FromApp", then copies ApplicationManager values under shorter
     * keys. For example, "property.os.name" is stored as "os.name" and "system.memorymb" as
     * "memory.heap". The client start time appears only in the displayed text.
     */
    public void save(OutputStream s) throws Exception {
        Env env = new Env();
        ApplicationManager appMgt = ApplicationManager.getInstance();

        // Simple entries
        env.set("reportTime", reportTime);
        env.set("application", applicationContext.get("FromApp"));

        // Copy out of context
        env.set("release.release", appMgt.getContext("release.release"));
        env.set("release.ics", appMgt.getContext("release.ics"));
        env.set("build.id", appMgt.getContext("build.id"));
        env.set("build.description", appMgt.getContext("build.description"));
        env.set("build.date", appMgt.getContext("build.date"));
        env.set("os.name", appMgt.getContext("property.os.name"));
        env.set("os.arch", appMgt.getContext("property.os.arch"));
        env.set("java.version", appMgt.getContext("property.java.version"));

        // Memory info
        env.set("memory.heap", appMgt.getContext("system.memorymb"));
        env.set("memory.used", appMgt.getContext("system.memusedmb"));
        env.set("memory.max", appMgt.getContext("system.maxmb"));

        env.save(s);
    }

    public String getPluginId() {
        return "System";
    }

    public String getPluginVersion() {
        return "1.0";
    }

    public Class[] getPluginBindings() {
        return null;
    }

    /**
     * Sort weight. ServerLogModule returns 40.
     */
    public int getOrder()
    {
        return 10;
    }

    public String getFilename()
    {
        // Gives the zip entry name "System.env.xml".
        return getPluginId() + ".env.xml";
    }

    public boolean gatherData() {
        // Outside client mode nothing is gathered, but the method still returns true.
        if (isMode(MODULE_CLIENT)) {
            ApplicationManager appMgt = ApplicationManager.getInstance();
            // Each %key% is resolved by CommandManager.resolveContext against the
            // ApplicationManager context. These are the same keys save copies.
            String systemText =
                "Release: %release.release%.%release.ics% (build %build.id%)\n" +
                "Build Description: %build.description%\n" +
                "Build Date: %build.date%\n" +
                "Operating System: %property.os.name% (%property.os.arch%)\n" +
                "Java Version: %property.java.version%\n" +
                "Memory: %system.memorymb%MB heap - %system.memusedmb%MB used - %system.maxmb%MB max\n";

            text = CommandManager.resolveContext(systemText, appMgt);
            // Lines are prepended, so the final order is Report Time, Application, the template
            // lines, then Client start, which has no trailing newline.
            text = "Application: " + applicationContext.get("FromApp") + "\n" + text;
            Date date = (Date)applicationContext.get("ReportTime");
            reportTime = format.format(date);
            text = "Report Time: " + reportTime + "\n" + text;
            // The client start time comes from the Desktop's own context under "startTime", not
            // from the report's context.
            date = (Date)Desktop.getInstance().getApplicationContext().get("startTime");
            clientUptime = format.format(date);
            text += "Client start: " + clientUptime;
        }
        return true;
    }

    public boolean isSupported() {
        return isMode(MODULE_CLIENT);
    }
}
