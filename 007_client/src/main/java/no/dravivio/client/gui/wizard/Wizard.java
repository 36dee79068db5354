package no.dravivio.client.gui.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.IFrame;
import no.dravivio.client.gui.JDialogWrapper;

/**
 * A dialog leading the user through pages with Back, Next, Finish and Cancel: first an
 * optional welcome text, then the pages in order, then (after Finish) the optional progress
 * page, shown while the work of {@link #finish()} runs. Next is enabled on every page but the
 * last when the page allows it ({@link WizardPage#isNextEnabled()}); Finish on the last page
 * when it allows it. The pages share values through the wizard's env.
 */
public class Wizard extends DesktopWindow {
    private static final String WELCOME = "welcome";
    private static final String PROGRESS = "progress";

    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton finishButton = new JButton("Finish");
    private final JButton cancelButton = new JButton("Cancel");

    private final List<WizardPage> pages = new ArrayList<WizardPage>();
    private final Map<String, Object> env = new HashMap<String, Object>();
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);
    private final JLabel image = new JLabel();
    private final JLabel headerTitle = new JLabel();
    private final JTextArea headerDescription = new JTextArea();
    private final JPanel header = new JPanel(new BorderLayout());
    private final JLabel welcomeTitle = new JLabel();
    private final JTextArea welcomeText = new JTextArea();

    private boolean hasWelcome = false;
    private WizardPage progressPage;
    /** The page shown: -1 for the welcome text, else the index of the page. */
    private int step = -1;
    /** The step shown before the current one. */
    private int previousStep = -1;
    private boolean finished = false;

    /**
     * @param title the title of the dialog
     * @param parent the window it belongs to (may be null)
     * @param modal true for a modal dialog
     */
    public Wizard(String title, DesktopWindow parent, boolean modal) {
        JDialogWrapper.setParent(parent, modal);
        setFrameType(JDialogWrapper.class);
        setTitle(title);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Builds the dialog: picture on the left, page header and page in the middle, buttons below.
     */
    public void initUI() {
        super.initUI();
        setLayout(new BorderLayout());

        headerTitle.setFont(headerTitle.getFont().deriveFont(Font.BOLD));
        headerDescription.setEditable(false);
        headerDescription.setOpaque(false);
        headerDescription.setLineWrap(true);
        headerDescription.setWrapStyleWord(true);
        header.setBackground(Color.white);
        header.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        header.add(headerTitle, BorderLayout.NORTH);
        header.add(headerDescription, BorderLayout.CENTER);

        welcomeTitle.setFont(welcomeTitle.getFont().deriveFont(Font.BOLD, 16f));
        welcomeText.setEditable(false);
        welcomeText.setOpaque(false);
        JPanel welcome = new JPanel(new BorderLayout(0, 15));
        welcome.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
        welcome.add(welcomeTitle, BorderLayout.NORTH);
        welcome.add(welcomeText, BorderLayout.CENTER);
        body.add(welcome, WELCOME);
        body.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel center = new JPanel(new BorderLayout());
        center.add(header, BorderLayout.NORTH);
        center.add(body, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttons, BorderLayout.CENTER);

        add(image, BorderLayout.WEST);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                back();
            }
        });
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next();
            }
        });
        finishButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finishButton.setEnabled(false);
                finish();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        setDefaultButton(nextButton);
        showStep(-1);
    }

    // ---- content

    /** Shows a welcome text before the first page. */
    public void setWelcomeText(String title, String text) {
        hasWelcome = true;
        welcomeTitle.setText(title);
        welcomeText.setText(text);
        if (step <= 0 && !finished) {
            showStep(-1);
        }
    }

    /** The picture shown on the left of the dialog. */
    public void setImage(ImageIcon icon) {
        image.setIcon(icon);
        image.setVerticalAlignment(JLabel.TOP);
    }

    /** Replaces the pages. */
    public void setPages(WizardPage[] list) {
        for (WizardPage p : pages) {
            body.remove(p);
        }
        pages.clear();
        for (int i = 0; i < list.length; i++) {
            addPage(list[i]);
        }
        showStep(hasWelcome ? -1 : 0);
    }

    /** Adds a page after the last. */
    public void addPage(WizardPage page) {
        page.setWizard(this);
        pages.add(page);
        body.add(page, Integer.toString(System.identityHashCode(page)));
        updateButtons();
    }

    /** Removes the pages after the given index. */
    public void removeConsecutivePages(int index) {
        while (pages.size() > index + 1) {
            WizardPage p = pages.remove(pages.size() - 1);
            body.remove(p);
        }
        updateButtons();
    }

    public WizardPage[] getPages() {
        return pages.toArray(new WizardPage[0]);
    }

    /** The page shown while the work of Finish runs (may be null). */
    public void setProgressPage(WizardPage page) {
        if (progressPage != null) {
            body.remove(progressPage);
        }
        progressPage = page;
        if (page != null) {
            page.setWizard(this);
            body.add(page, PROGRESS);
        }
    }

    public WizardPage getProgressPage() {
        return progressPage;
    }

    /** The page shown (null while the welcome text is). */
    public WizardPage getCurrentPage() {
        return step >= 0 && step < pages.size() ? pages.get(step) : null;
    }

    public int getStep() {
        return step;
    }

    /** The step shown before the current one (-1 for the welcome text). */
    public int getPreviousStep() {
        return previousStep;
    }

    // ---- shared values

    public Object getEnv(String name) {
        return env.get(name);
    }

    public void setEnv(String name, Object value) {
        env.put(name, value);
    }

    /** A shared value's text, else the window's context. */
    public String getContext(String id) {
        Object value = env.get(id);
        return value != null ? value.toString() : super.getContext(id);
    }

    /**
     * How the dialog's bounds are kept between runs: location != 0 keeps its place, size != 0
     * keeps its size.
     */
    public void setConfigMode(int location, int size) {
        setRecallBounds(location != 0);
        setIgnoreSizeConfig(size == 0);
    }

    // ---- buttons

    public JButton getBackButton() {
        return backButton;
    }

    public JButton getNextButton() {
        return nextButton;
    }

    public JButton getFinishButton() {
        return finishButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    // ---- navigation

    /** Goes to the previous page. */
    protected void back() {
        if (step > (hasWelcome ? -1 : 0)) {
            showStep(step - 1);
        }
    }

    /** Goes to the next page. */
    protected void next() {
        if (step < pages.size() - 1) {
            showStep(step + 1);
        }
    }

    /**
     * Finish was pressed: the progress page (if any) is shown with only the Cancel button, now
     * closing the dialog; without a progress page the dialog closes. Subclasses start their work
     * after calling this.
     */
    protected void finish() {
        WizardPage current = getCurrentPage();
        if (current != null) {
            current.pageWillBecomeInvisible(step);
        }
        finished = true;
        if (progressPage != null) {
            progressPage.pageWillBecomeVisible(pages.size());
            showHeader(progressPage);
            cards.show(body, PROGRESS);
            backButton.setEnabled(false);
            nextButton.setEnabled(false);
            finishButton.setEnabled(false);
            cancelButton.setText("Close");
        } else {
            closeWindow();
        }
    }

    /** Cancel (or Close after Finish) was pressed: the dialog closes. */
    protected void cancel() {
        closeWindow();
    }

    private void showStep(int newStep) {
        if (finished) {
            return;
        }
        WizardPage old = getCurrentPage();
        if (old != null && newStep != step) {
            old.pageWillBecomeInvisible(step);
        }
        previousStep = step;
        // the step moves once its page is shown: a page that fails to show leaves the step shown
        int shown = Math.max(hasWelcome ? -1 : 0, Math.min(newStep, pages.size() - 1));
        WizardPage page = shown >= 0 && shown < pages.size() ? pages.get(shown) : null;
        if (page == null) {
            header.setVisible(false);
            cards.show(body, WELCOME);
        } else {
            page.pageWillBecomeVisible(shown);
            showHeader(page);
            cards.show(body, Integer.toString(System.identityHashCode(page)));
        }
        step = shown;
        updateButtons();
        fitPage();
    }

    /**
     * Grows the window of its own (not a docked one) to the size its pages ask, e.g. when a page
     * added after the first show is larger than the pages were then, within the screen.
     */
    private void fitPage() {
        Window w = SwingUtilities.getWindowAncestor(getUI());
        if (!(w instanceof IFrame) || ((IFrame) w).getDesktopWindow() != this || !w.isShowing()) {
            return;
        }
        Dimension need = w.getPreferredSize();
        Dimension size = w.getSize();
        if (need.width > size.width || need.height > size.height) {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            int width = Math.min(screen.width, Math.max(need.width, size.width));
            int height = Math.min(screen.height, Math.max(need.height, size.height));
            w.setBounds(Math.min(w.getX(), screen.width - width), Math.min(w.getY(), screen.height - height), width, height);
            w.validate();
        }
    }

    private void showHeader(WizardPage page) {
        headerTitle.setText(page.getTitle());
        headerDescription.setText(page.getDescription());
        header.setVisible(page.getTitle() != null || page.getDescription() != null);
    }

    /** A page's title or description changed. */
    void pageChanged(WizardPage page) {
        if (page == getCurrentPage() || (finished && page == progressPage)) {
            showHeader(page);
        }
    }

    /** Sets the buttons for the page shown. */
    protected void updateButtons() {
        if (finished) {
            return;
        }
        WizardPage page = getCurrentPage();
        boolean last = step >= pages.size() - 1;
        backButton.setEnabled(step > (hasWelcome ? -1 : 0));
        nextButton.setEnabled(!last && (page == null || page.isNextEnabled()));
        finishButton.setEnabled(last && page != null && page.isFinishEnabled());
    }
}
