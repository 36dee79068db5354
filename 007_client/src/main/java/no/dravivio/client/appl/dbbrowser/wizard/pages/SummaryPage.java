/*
 * Final page of the publishing wizard, which feeds the summary with the media type label and the
 * chosen destination. It builds one WorkflowStatus on first request, bound to the page's text area
 * and a progress bar from the status bar. That status's setStatus stores each file under its
 * descriptor in the directory view for the current media type. It writes "COPY FAILED!" when the
 * media type has no view.
 */
package no.dravivio.client.appl.dbbrowser.wizard.pages;

import java.io.File;

import javax.swing.JProgressBar;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.Statusbar;
import no.dravivio.client.gui.wfwizard.WorkflowStatus;
import no.dravivio.client.gui.wfwizard.pages.SimpleSummaryPage;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.db.Storage;
import no.dravivio.common.val.AxxEnum;

/**
 * GraphPublishingWizard summary page.
 */
public class SummaryPage extends SimpleSummaryPage {
	public SummaryPage() {
		super();
	}

	public String getDescription() {
		return "This step completes the data entry process. Please verify that the configuration" + " listed in the summary below is correct. Press 'Finish' to publish the selected data.";
	}

	public String getId() {
		return "SUMMARY";
	}

	public WorkflowStatus getStatus() {
		if (status == null) {
			// The progress bar is taken from the status bar's child at index 1 and is looked up
			// only once. If there is no status bar, it stays null.
			if (progressBar == null) {
				DesktopWindow app = DesktopWindow.getDesktopWindow(textArea);
				Statusbar statusbar = app.getStatusbar();
				if (statusbar != null) {
					progressBar = (JProgressBar) statusbar.getComponent(1);
				}
			}
			status = new WorkflowStatus(textArea, progressBar) {
				public void setStatus(Object id, Object statusValue) {
					// Callers must pass a File as id and a ResourceDescriptor as value, or these
					// casts fail.
					File file = (File) id;
					ResourceDescriptor descriptor = (ResourceDescriptor) statusValue;
					DirectoryView view = getDirectoryView();
					if (view != null) {
						view.storeResource(descriptor, file);
					}
					else {
						setStatusText("COPY FAILED!");
					}
				}
			};
		}
		/*
		 * Make sure the progress bar is visible,...and return status
		 */
		showProgressComponent();

		// Later calls return the same status, built once, but still make the progress component
		// visible each time.
		return status;
	}

	protected String getDataType() {
		return ((AxxEnum) get("Media Type")).getLabel();
	}

	protected String getRemoteDirectoryName() {
		return ((ResourceDescriptor) get("Destination Directory")).toString();
	}

	protected DirectoryView getDirectoryView() {
		AxxEnum enumerator = (AxxEnum) get("Media Type");
		int mediaType = ((Integer) enumerator.getValue()).intValue();

		// The same 0/1/2 to map/image/template mapping the destination tree uses. Any other value
		// gives null, which setStatus reports as a failed copy.
		if (mediaType == 0) {
			return Storage.getDirectoryView("map");
		}
		else if (mediaType == 1) {
			return Storage.getDirectoryView("image");
		}
		else if (mediaType == 2) {
			return Storage.getDirectoryView("template");
		}
		else {
			return null;
		}
	}
}
