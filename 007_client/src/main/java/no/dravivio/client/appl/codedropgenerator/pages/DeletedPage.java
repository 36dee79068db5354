/*
 * Searches for deleted files in the background each time this page is shown and the
 * generateDeleted flag is true. pageWillBecomeVisible reads the view and labels from the wizard
 * environment, locks navigation, clears the list and queues queryDeleted on the shared operation
 * thread. Found paths reach the list one by one through callback. On success the page re-enables
 * navigation, stores the path array under ATTR_FILELIST and clears the flag. Until PropertiesPage
 * sets the flag again, going back and forth does not repeat the search.
 */
package no.dravivio.client.appl.codedropgenerator.pages;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.codedropgenerator.CodedropGenerator;
import no.dravivio.client.appl.codedropgenerator.CodedropWizard;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.common.ICallback;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;

public class DeletedPage extends AbstractReportPage {

    public static final String ATTR_FILELIST = "deletedList";

    private static final String NUM = "Searching for deleted files...";

    /**
     * Called on the process stream reader threads, so model and label updates are posted to the
     * event thread. Example: after the third path arrives, the status reads "Searching for deleted
     * files... (found 3 files):".
     */
    private ICallback callback = new ICallback() {
        public void call(final Object data) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    model.addElement(data);
                    final int num = model.size();
                    status.setText(NUM + " (found " + num + (num != 1 ? " files" : " file") + "):");
                }
            });
        }
    };

    public DeletedPage() {
        setTitle("Search for Deleted Files");
        setDescription("This page will search through the entire view for all files and folders that have been deleted between the labels you have specified.");
    }

    protected void pageWillBecomeVisible(final int step) {
        // PropertiesPage sets this flag on every edit, and those edits are also what enable Next.
        final boolean generate = ((Boolean) getEnv("generateDeleted")).booleanValue();
        if (generate) {
            final CodedropGenerator gen = (CodedropGenerator) getEnv(CodedropWizard.ATTR_GENERATOR);
            final String view = (String) getEnv(PropertiesPage.ATTR_VIEW);
            final String from = (String) getEnv(PropertiesPage.ATTR_FROMLABEL);
            final String to = (String) getEnv(PropertiesPage.ATTR_TOLABEL);

            try {
                getNextButton().setEnabled(false);
                getBackButton().setEnabled(false);
                getWizard().setCursor(Cursor.WAIT_CURSOR);

                // Clears the results of a previous search before new paths start arriving.
                model.clear();
                status.setText(NUM);

                progress.setPainted(true);
                progress.setValue(-2);

                final OpThread opThread = (OpThread) getEnv(CodedropWizard.THREAD);
                // Queued on the operation thread so that the blocking child process never runs on
                // the event thread.
                opThread.addOp(new Operation() {
                    public Object execute() {
                        try {
                            final String[] files = gen.queryDeleted(view, from, to, DeletedPage.this.callback);

                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    getNextButton().setEnabled(true);
                                    getBackButton().setEnabled(true);
                                    getWizard().setCursor(null);
                                    progress.setValue(0);
                                    progress.setPainted(false);

                                    final int num = model.size();
                                    status.setText("Found " + num + (num != 1 ? " files" : " file") + ":");

                                    // The flag is cleared only on success; after a failure it
                                    // stays true, so returning to this page searches again.
                                    setEnv("generateDeleted", Boolean.valueOf(false));
                                    setEnv(ATTR_FILELIST, files);
                                }
                            });
                        } catch (Throwable t) {
                            // On failure only Back is re-enabled; Next stays disabled, so the
                            // wizard cannot move on without a successful search.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    getBackButton().setEnabled(true);
                                    getWizard().setCursor(null);
                                    progress.setValue(0);
                                    progress.setPainted(false);
                                }
                            });
                            ExceptionDialog.showDialog(DeletedPage.this, ERROR_TITLE, ERROR_MSG, t);
                        }

                        return null;
                    }
                });
            } catch (Throwable t) {
                // Catches failures while preparing the search, before the operation is queued.
                ExceptionDialog.showDialog(this, ERROR_TITLE, ERROR_MSG, t);
            }
        }
    }
}
