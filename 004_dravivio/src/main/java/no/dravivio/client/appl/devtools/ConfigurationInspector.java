package no.dravivio.client.appl.devtools;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.common.ClassRepository;

/**
 * Developer tool window that runs the configuration inspector tests (the ConfigurationInspectorTest
 * classes of no.dravivio.client.appl.devtools.ci) and shows the group, name and HTML result of
 * each.
 */
public class ConfigurationInspector extends CommonWindow {

    private static final String TITLE = "Configuration Inspector";

    public void initUI() {

        super.initUI(ConfigurationInspectorApplicationContext.ACTIONS);

        setTitle(TITLE);
        setLayout(new BorderLayout());
        JEditorPane results = new JEditorPane("text/html", runTests());
        results.setEditable(false);
        add(new JScrollPane(results), BorderLayout.CENTER);

        toolbar.setVisible(false);
        menuBar.setVisible(false);
        addAppFocus(results, true);
    }

    /**
     * @return the results of the tests (the classes of the ci package the class repository
     *         lists) as one HTML page, each under its group and name
     */
    private String runTests() {
        String prefix = "no.dravivio.client.appl.devtools.ci.";
        StringBuilder html = new StringBuilder("<html><body>");
        for (Iterator i = ClassRepository.getInstance().getFiles().iterator(); i.hasNext();) {
            String entry = (String) i.next();
            if (entry.startsWith(prefix) && entry.endsWith(".class") && entry.indexOf('$') == -1) {
                try {
                    Class cl = Class.forName(entry.substring(0, entry.length() - ".class".length()));
                    if (ConfigurationInspectorTest.class.isAssignableFrom(cl) && !cl.isInterface()) {
                        ConfigurationInspectorTest test = (ConfigurationInspectorTest) cl.newInstance();
                        html.append("<h3>").append(test.getTestGroup()).append(": ").append(test.getTestName()).append("</h3>");
                        html.append(test.executeTest());
                    }
                } catch (Exception e) {
                    log.warn("Cannot run configuration inspector test " + entry, e);
                }
            }
        }
        return html.append("</body></html>").toString();
    }
}
