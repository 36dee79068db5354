package no.dravivio.client.gui.wfwizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a workflow page: a header with the page's icon, name and description, and below it the
 * page's component, scrolled vertically when it does not fit.
 */
public class ActivityPage extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Background of the pages. */
    public static final Color BACKGROUND = Color.white;

    private final JLabel title = new JLabel();
    private final JTextArea description = new JTextArea();
    private final JScrollPane scroll = new JScrollPane();
    private WorkflowPage page;

    public ActivityPage() {
        super(new BorderLayout());
        setBackground(BACKGROUND);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        description.setEditable(false);
        description.setOpaque(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        JPanel header = new JPanel(new BorderLayout(10, 4));
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        header.add(title, BorderLayout.NORTH);
        header.add(description, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);
        scroll.setViewport(new VerticalViewport());
        scroll.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        scroll.getViewport().setBackground(BACKGROUND);
        add(scroll, BorderLayout.CENTER);
    }

    /** Shows a page (null shows nothing). */
    public void setPage(WorkflowPage page) {
        this.page = page;
        if (page == null) {
            title.setText("");
            title.setIcon(null);
            description.setText("");
            scroll.setViewportView(null);
        } else {
            title.setText(page.getName());
            title.setIcon(page.getIcon());
            description.setText(page.getDescription() != null ? page.getDescription() : "");
            Component c = page.getComponent();
            scroll.setViewportView(c);
        }
        revalidate();
        repaint();
    }

    public WorkflowPage getPage() {
        return page;
    }
}
