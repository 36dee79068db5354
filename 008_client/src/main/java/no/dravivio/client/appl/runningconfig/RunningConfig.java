/*
 * Read-only text editor window that shows the TMN running configuration report. initUI sets up the
 * view menu and queues the first refresh on the Swing event thread. refresh disables saving and
 * refreshing, shows a busy state, and hands appContext an operation that fetches the report and
 * posts its text back through invokeLater. That operation's finally block restores the status,
 * cursor and actions. updateActions enables saving only when real report text is shown.
 */
package no.dravivio.client.appl.runningconfig;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.util.TMNRunningConfigReportMBean;
import no.dravivio.client.appl.tedit.TextEditor;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.sdi.cmd.WordWrapAction;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.SaveAsAction;

public class RunningConfig extends TextEditor implements IRefreshOperations
{
	private static final String NO_REPORT = "No report available";

	public void initUI()
	{
		super.initUI(RunningConfigApplicationContext.ACTIONS);
		setTitle("TMN Running Configuration");
		setEditable(false);

		getViewMenu(viewMenu);
		viewMenu.setVisible(true);
		viewMenu.addSeparator();
		viewMenu.add(appContext.getAction(WordWrapAction.class));

		// The first load is queued on the event thread, so it runs after initUI returns.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
	}

	protected void updateActions()
	{
		super.updateActions();
		String text = getText();
		// Save and Save As stay disabled for empty text and for the placeholder shown when no
		// report exists.
		updateActions(!text.equals("") && !text.equals(NO_REPORT));
	}

	private void updateActions(boolean enabled)
	{
		appContext.getAction(SaveAction.class).setEnabled(enabled);
		appContext.getAction(SaveAsAction.class).setEnabled(enabled);
	}

	public void refresh()
	{
		// Saving stays off for the whole load. The finally block below re-evaluates it from the
		// editor text.
		updateActions(false);
		setStatusText("Loading report...");
		// -2 selects the indeterminate progress mode
		setStatusProgress(-2);
		setCursor(Cursor.WAIT_CURSOR);
		appContext.getAction(RefreshAction.class).setEnabled(false);
		appContext.addOp(new AppOperation()
		{
			public Object execute()
			{
				try
				{
					TMNRunningConfigReportMBean report = (TMNRunningConfigReportMBean)BSLookup.getTMNRunningConfigReport();
					// A null report object becomes the placeholder text instead of an error.
					final String content = report != null ? report.getCurrentConfigReport() : NO_REPORT;

					// The text is applied through invokeLater, so the component is updated on the
					// event dispatch thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							RunningConfig.this.setText(content);
						}
					});
				}
				catch (Throwable t)
				{
					appContext.showErrorDialog("Unable to retrieve report.\nSee the log for more information.");
				}
				finally
				{
					// The finally block runs after success and after failure, so the refresh
					// action, cursor and status are always restored.
					RunningConfig.this.updateActions();
					setStatusProgress(100);
					setStatusText("Done");
					RunningConfig.this.setCursor(null);
					appContext.getAction(RefreshAction.class).setEnabled(true);
				}

				return null;
			}
		});
	}
}
