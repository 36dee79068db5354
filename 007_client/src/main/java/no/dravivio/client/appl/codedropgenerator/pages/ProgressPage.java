/*
 * Final wizard step that creates the ZIP archive. finish reads the generator, the ZIP name and the
 * file list from the wizard environment and queues zip on the shared operation thread. Each
 * callback message from zip is shown as status text and advances the progress bar; a success line
 * with the archive size follows once the archive is written.
 */
package no.dravivio.client.appl.codedropgenerator.pages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.codedropgenerator.CodedropGenerator;
import no.dravivio.client.appl.codedropgenerator.CodedropWizard;
import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.AxxProgressBar;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.ICallback;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;

public class ProgressPage extends WizardPage {

    private AxxMultilineLabel2 status;
    private AxxProgressBar progress;

    /**
     * Counts the zip callback messages. It is reset in finish and incremented only inside
     * runnables on the event thread, so the increments run one after another.
     */
    int num;

    public ProgressPage() {
        super("Generate ZIP File", "This step completes the wizard.");

        setLayout(new GridBagLayout());

        this.progress = new AxxProgressBar(0, 100);
        this.status = new AxxMultilineLabel2();

        add(progress, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(40, 0, 0, 0), 0, 0));

        add(status, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(10, 0, 0, 0), 0, 0));

        add(new AxxSpace(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void finish() {
        final CodedropGenerator gen = (CodedropGenerator) getEnv(CodedropWizard.ATTR_GENERATOR);
        final String zipFile = (String) getEnv("zipFile");
        final String[] files = (String[]) getEnv("fileList");

        final OpThread opThread = (OpThread) getEnv(CodedropWizard.THREAD);
        num = 0;
        opThread.addOp(new Operation() {

            public Object execute() {
                final ICallback callback = new ICallback() {
                    public void call(final Object data) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                status.setText(data.toString());
                                // Multiplying before dividing keeps integer precision: with 40
                                // files, the 10th message sets 10 * 100 / 40 = 25. zip reports
                                // only regular files, so skipped paths keep the bar below 100. An
                                // empty list never calls back, so no division by zero happens.
                                progress.setValue(++num * 100 / files.length);
                            }
                        });
                    }
                };
                try {
                    gen.zip(files, zipFile, callback);

                    // Posted only after zip has returned, so the size is read from the finished
                    // file.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            status.setText("Created  " + zipFile + "  (" + new File(zipFile).length() + " bytes)");
                        }
                    });
                } catch (Throwable t) {
                    // On failure the bar and status stay at the last file that was reported.
                    ExceptionDialog.showDialog(ProgressPage.this, "Zip Error", "Unable to create ZIP file", t);
                }

                return null;
            }
        });
    }
}
