/*
 * Welcome page of the report application: a fixed introductory text in a read-only scroll pane,
 * plus the titles and icons the surrounding frame asks for through the panel interface. The
 * application context must be set with setApplicationContext before pageWillBecomeVisible runs.
 * That method uses the context to make the desktop window the active file handler and to switch
 * the toolbar actions so only New and Open are usable while this page shows.
 */
package no.dravivio.client.appl.report.panels;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.appl.report.cmd.RunAction;
import no.dravivio.client.gui.ApplicationContext;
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
import no.dravivio.common.resource.ResourceService;

public class WelcomePanel extends JPanel implements IContextPanel {
    /**
     * Icons are loaded once, when the class is first used, and shared by every instance.
     */
    private final static ImageIcon ICON = ResourceService.getInstance().getImage("tiny/Information.gif");
    private final static ImageIcon BIG_ICON = ResourceService.getInstance().getImage("large/Information.gif");
    private final static String SHORT_TITLE = "Welcome";
    private final static String TITLE = "Welcome to Report Viewer";
    private final static String DESCRIPTION = "This application will allow you to create management reports.";
    /**
     * The string parts are joined at compile time; the double newlines become blank lines between
     * paragraphs in the text pane.
     */
    private final static String TEXT =
        "The reports are based on predesigned report designs and a set of parameters that you fill in " +
        "for the report to be generated. The parameters are individual per design and will be used to create " +
        "the necessary query to get the data to be shown in the report.\n\n" +
        "The report will be opened in this application and you then have the option to save it to disk either " +
        "as an XML, PDF or JRReport. Only the JRReport format can be opened for viewing in this application.\n\n" +
        "The left area of this application also lists the previously run reports on this machine for quick " +
        "selection and viewing.\n\n" +
        "Click New report on the left panel to create a new report.";

    private ApplicationContext appContext;

    public WelcomePanel() {
        setLayout(new BorderLayout());
        setOpaque(false);

        JTextPane textLabel = new JTextPane();

        textLabel.setText(TEXT);
        textLabel.setEditable(false);
        // Selection colours equal the panel's own background and foreground, so selecting text in
        // the pane shows no visible highlight.
        textLabel.setSelectionColor(getBackground());
        textLabel.setSelectedTextColor(getForeground());

        JScrollPane scrollPane = new JScrollPane(textLabel);
        scrollPane.setOpaque(false);
        // The 66-pixel empty left border indents the text; in CENTER the pane takes all remaining
        // space.
        scrollPane.setBorder(new EmptyBorder(0, 66, 0, 0));
        add(scrollPane, BorderLayout.CENTER);
    }

    public String getShortTitle() {
        return SHORT_TITLE;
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
        return this;
    }

    /**
     * The two lists share no action, so their order does not change the result.
     * pageWillBecomeInvisible is empty, so these states stay until other code changes them.
     */
    public void pageWillBecomeVisible() {
        appContext.setActive(IFileOperations.class, appContext.getDesktopWindow());

        appContext.setActionEnabled(new Class[] { SaveAction.class,
                                    SaveAsAction.class,
                                    PrintAction.class,
                                    StopAction.class,
                                    RefreshAction.class,
                                    DeleteAction.class,
                                    RunAction.class }, false);
        appContext.setActionEnabled(new Class[] { NewAction.class,
                                    OpenAction.class }, true);
    }

    public void pageWillBecomeInvisible() {
    }

    /**
     * Only stored here; required before pageWillBecomeVisible, which uses it without a null check.
     */
    public void setApplicationContext(ApplicationContext appContext) {
        this.appContext = appContext;
    }
}
