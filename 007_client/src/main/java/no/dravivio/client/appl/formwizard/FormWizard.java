package no.dravivio.client.appl.formwizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormContainer;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.plaf.form.AxxFormUI;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * The form wizard: the forms of a workflow document (see {@link WorkflowParser}) shown one step
 * after the other for the object of the address's "moid" parameter, e.g.
 * "FormWizard.Run(address:'../res/workflows/comWiz.workflow?moid=...')". The steps are listed
 * on the left as links; Back and Next move between them, Finish commits the edited values of
 * every step and closes the wizard, Cancel closes it without committing.
 */
public class FormWizard extends CommonWindow implements IEnvParam {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(FormWizard.class);

    private final FormWizardModel model = new FormWizardModel();
    private final DefaultListModel stepTitles = new DefaultListModel();
    private final HyperlinkJList stepList = new HyperlinkJList(stepTitles);
    private final AxxFormContainer form = new AxxFormContainer();
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton finish = new JButton("Finish");
    private final JButton cancel = new JButton("Cancel");
    private MOID moid;

    public void initUI() {
        initUI(FormWizardApplicationContext.ACTIONS);
        setTitle("Wizard");
        setSize(640, 480);
        form.setUI(new AxxFormUI());
        form.setApplicationContext(appContext);

        JScrollPane list = new JScrollPane(stepList);
        list.setPreferredSize(new Dimension(170, 100));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(finish);
        buttons.add(cancel);
        add(list, BorderLayout.WEST);
        add(new JScrollPane(form), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.previous();
            }
        });
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.next();
            }
        });
        finish.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeWindow();
            }
        });
        stepList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = stepList.locationToIndex(e.getPoint());
                if (index >= 0 && index < model.size()) {
                    model.setCurrent(model.get(index));
                }
            }
        });
        model.addModelListener(new WizardModelListener() {
            public void stepAdded(Object step) {
                stepTitles.addElement(titleOf((AxxFormModel) step));
                updateButtons();
            }

            public void stepRemoved(Object step) {
                stepTitles.removeElement(titleOf((AxxFormModel) step));
            }

            public void currentChanged(Object step) {
                show((AxxFormModel) step);
            }
        });
        updateButtons();
    }

    /**
     * The "address" parameter names the workflow document (and the object of its forms).
     */
    public void setParams(Env params) {
        String address = params != null ? params.getString("address", null) : null;
        if (address != null) {
            open(address);
        }
    }

    public Env getParams(Env env) {
        return null;
    }

    public FormWizardModel getModel() {
        return model;
    }

    /**
     * Reads the workflow document of the address; its forms become the steps, shown for the
     * object of its "moid" parameter.
     */
    public void open(String location) {
        Address address = new Address(location);
        String m = address.getParam("moid");
        moid = m != null && m.length() > 0 ? MOID.createMOID(m) : null;
        try {
            new WorkflowParser().parseDocument(new File(address.getPath()).toURI().toURL(), model);
        } catch (Exception e) {
            showExceptionDialog("Unable to read the wizard " + address.getPath(), e);
            return;
        }
        Object title = model.getProperty("title");
        if (title != null) {
            setTitle(title.toString());
        }
        if (model.size() > 0 && form.getModel() == null) {
            show((AxxFormModel) model.get(0));
        }
    }

    private static String titleOf(AxxFormModel step) {
        Object title = step.getRoot() != null ? step.getRoot().getProperty("title") : null;
        return title != null ? title.toString() : step.getAddress().getPath();
    }

    /**
     * Shows the form of the step and fetches its values.
     */
    private void show(final AxxFormModel step) {
        updateButtons();
        if (step == null) {
            return;
        }
        stepList.setSelectedIndex(model.indexOf(step));
        if (moid != null && step.getMOID() == null) {
            step.setMOID(moid);
        }
        form.removeForm();
        form.setModel(step, false);
        JComponent center = form.createForm();
        form.setFormComponent(center);
        form.revalidate();
        appContext.addOp(new AppOperation() {
            public Object execute() {
                try {
                    step.fetch(appContext);
                } catch (Exception e) {
                    log.error("Unable to fetch the values of " + titleOf(step), e);
                    return ERROR;
                }
                return SUCCESS;
            }
        });
    }

    private void updateButtons() {
        back.setEnabled(model.hasPrevious());
        next.setEnabled(model.hasNext());
        finish.setEnabled(model.size() > 0);
    }

    /**
     * Commits the edited values of every step, then closes the wizard; a failed step is
     * reported and the wizard stays open on it.
     */
    void finish() {
        appContext.addOp(new AppOperation() {
            public Object execute() {
                for (int i = 0; i < model.size(); i++) {
                    final AxxFormModel step = (AxxFormModel) model.get(i);
                    try {
                        if (step.isEdited() && !step.commit(appContext)) {
                            showStep(step);
                            return ERROR;
                        }
                    } catch (Exception e) {
                        showExceptionDialog("Unable to commit " + titleOf(step), e);
                        showStep(step);
                        return ERROR;
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        closeWindow();
                    }
                });
                return SUCCESS;
            }
        });
    }

    private void showStep(final AxxFormModel step) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                model.setCurrent(step);
            }
        });
    }
}
