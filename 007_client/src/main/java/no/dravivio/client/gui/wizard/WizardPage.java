package no.dravivio.client.gui.wizard;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A step of a {@link Wizard}. The page itself is the body shown; its title and description are
 * shown by the wizard above it. The page reaches the wizard's buttons and shared values (its
 * "env") through the wizard it is in.
 */
public class WizardPage extends JPanel {
    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private Wizard wizard;

    public WizardPage() {
        this(null, null);
    }

    public WizardPage(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (wizard != null) {
            wizard.pageChanged(this);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        if (wizard != null) {
            wizard.pageChanged(this);
        }
    }

    /** The wizard the page is in (null before it is added). */
    public Wizard getWizard() {
        return wizard;
    }

    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    /** A value shared by the wizard's pages. */
    public Object getEnv(String name) {
        return wizard != null ? wizard.getEnv(name) : null;
    }

    public void setEnv(String name, Object value) {
        if (wizard != null) {
            wizard.setEnv(name, value);
        }
    }

    public JButton getNextButton() {
        return wizard.getNextButton();
    }

    public JButton getBackButton() {
        return wizard.getBackButton();
    }

    public JButton getFinishButton() {
        return wizard.getFinishButton();
    }

    public JButton getCancelButton() {
        return wizard.getCancelButton();
    }

    /** Whether Next may be pressed when the page is shown (and it is not the last). */
    public boolean isNextEnabled() {
        return true;
    }

    /** Whether Finish may be pressed when the page is shown as the last page. */
    public boolean isFinishEnabled() {
        return true;
    }

    /**
     * Called before the page is shown as the given step (0 for the first page).
     */
    protected void pageWillBecomeVisible(int step) {
    }

    /**
     * Called before the page, shown as the given step, is left.
     */
    protected void pageWillBecomeInvisible(int step) {
    }
}
