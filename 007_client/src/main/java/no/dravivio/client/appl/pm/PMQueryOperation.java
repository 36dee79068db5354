/*
 * Runs one performance-monitoring query as a background Operation and streams the results into the
 * container of the PM viewer tab that is selected when it starts. execute picks a dataset and a
 * dataset clause from the selected page, combines that clause with the string filter or with the
 * expression text of a NotExprFilter, and hands the server iterator to processIterator.
 * processIterator pulls results in batches until the iterator ends or the operation is cancelled,
 * updating progress and status text as it goes. The Stop action is enabled at the start of execute
 * and disabled again at its end.
 */
package no.dravivio.client.appl.pm;

import java.awt.Cursor;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Operation;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

public class PMQueryOperation
extends Operation
{
	public static final String NE = "Network element";
	/**
	 * Number of results asked for in each next_n call; both constructors replace this initial 20
	 * with the batch argument.
	 */
	private int batchCount = 20;
	private ApplicationContext appContext;
	private NotificationFilter filter;
	private String stringFilter;
    private PMViewer app;
    private NotificationContainer container;

    /**
     * Only a NotExprFilter adds text to the query; any other filter type leaves the query filtered
     * by dataset alone.
     */
    public PMQueryOperation(ApplicationContext appContext, NotificationFilter filter, int batch)
    {
        this.appContext = appContext;
        this.filter = filter;
        this.batchCount = batch;
    }

	/**
	 * A string filter is used word for word and takes priority over a filter object in execute.
	 */
	public PMQueryOperation(ApplicationContext appContext, String filter, int batch)
	{
		this.appContext = appContext;
		this.stringFilter = filter;
		this.batchCount = batch;
	}

	public Object execute()
	{
		app = (PMViewer)appContext.getDesktopWindow();
        String page = app.getSelectedPage();
		appContext.setActionEnabled(StopAction.class, true);

		//Get the performance monitoring manager from the server.
        PMManagerMBean pmManager = BSLookup.getPerformanceMonitoringManager();
        // filterString stays null when neither source supplies any text.
        String filterString = null;
        if (stringFilter != null)
        {
	        filterString = stringFilter;
        }
        else if (filter instanceof NotExprFilter)
        {
            //Currently we use string filters
            NotExprFilter nef = (NotExprFilter)filter;
            filterString = nef.getFilter();
        }
        
        AxxIterator iter = null;
        try
		{
	        // Example: with filterString "X" the 15 min query becomes "X AND dataset='15min'", and
	        // with no filter it is just "dataset='15min'".
	        if (page == PMViewer.PM15MIN)
	        {
	            container = app.getContainer(PMViewer.PM15MIN);
	            iter = pmManager.get(PMManagerMBean.DATASET_G826, (filterString == null ? "" : filterString + " AND ") + "dataset='15min'");
	        }
	        else if (page == PMViewer.PM24HR)
	        {
	        	container = app.getContainer(PMViewer.PM24HR);
	        	iter = pmManager.get(PMManagerMBean.DATASET_G826, (filterString == null ? "" : filterString + " AND ") + "dataset='24hour'");
	        }
	        else if (page == PMViewer.PMBandwidth)
	        {
	        	container = app.getContainer(PMViewer.PMBandwidth);
	        	// The bandwidth dataset gets no dataset clause, so filterString is passed
	        	// unchanged, possibly null.
	        	iter = pmManager.get(PMManagerMBean.DATASET_BW, filterString);
	        }
	        // A page matching none of the three branches leaves iter null, so the container is
	        // neither cleared nor filled, but the closing steps below still run.
	        if (iter != null)
	        {
	            //Empty current AlarmModel
	            container.removeAllAlarms();
	            app.setCursor(Cursor.WAIT_CURSOR);
	            appContext.setStatusText("Getting pm data...", 1);
	            processIterator(iter);
	            appContext.setStatusText("Done", 2);
	        }
		}
		catch (Exception e)
		{
			// Failures from the query or from reading results are shown in a dialog; the steps
			// after the catch run in both cases, and execute still returns SUCCESS.
			ExceptionDialog.showDialog(app.getContentPane(), "Query error", "Could not get pm data", e);
			appContext.setStatusText("Query failed", 2);
		}
		// Resets progress, the Stop action, the cursor and the title whether the query completed,
		// failed or was cancelled.
		appContext.setStatusProgress(100);
        app.showListSelectionInfo();
		appContext.setActionEnabled(StopAction.class, false);
		app.setCursor(null);
        app.updateTitle();
		return SUCCESS;
	}
	
    /**
     * Process notifications returned from server iterator.
     */
    private void processIterator(AxxIterator iter)
    {
        // Cancellation is checked only between batches, so a batch already fetched is handed to
        // the container in full first.
        if (iter != null)
        {
            int num = iter.size();
			int soFar = 0;
			int alarmNum = 0;
			int eventNum = 0;
            // A size of -1 is treated as unknown: progress is set to -2 once here and is not
            // updated per batch.
            if (num == -1)
            {
                appContext.setStatusProgress(-2);
            }
            try
            {
            while (iter.hasNext() && !isCancelled())
            {
                Object[] data = iter.next_n(batchCount);
                if (data != null)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        Notification notification = (Notification)data[i];
						container.handleNotification(notification, null);
						eventNum++;
                        soFar++;
                    }
                }
                if (num != -1) 
                {
                    // Example: 40 entries received out of 200 gives (40 / 200) * 100 = 20 percent.
                    appContext.setStatusProgress((int)((((double)soFar) / num) * 100));
                }
				int maxRows = app.getMaxRows();
				// The maximum note appears only for a positive row limit, giving for example "40
				// pm entries (maximum 500)...".
				String maxText = maxRows > 0 ? ("(maximum " + maxRows + ")"): "";
                appContext.setStatusText(soFar + " pm entries " + maxText +  "...", 1);
            }
            }
            finally
            {
            // Also reached after a cancel or a failure, since the loop just exits early.
            iter.close();
            }
        }
    }
}
