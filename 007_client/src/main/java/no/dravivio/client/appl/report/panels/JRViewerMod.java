package no.dravivio.client.appl.report.panels;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.gui.ApplicationContext;

/**
 * The JasperReports viewer of a report page without its own tool and status bars: the window's
 * actions page and zoom it (IReportNavigation), and the page shown goes to the window's status
 * entry "PAGE".
 */
public class JRViewerMod extends JRViewer implements IReportNavigation
{
	private JasperPrint print;
	private ApplicationContext appContext;

	public JRViewerMod(JasperPrint print)
	{
		super(print);
		this.print = print;
		tlbToolBar.setVisible(false);
		pnlStatus.setVisible(false);
	}

	/**
	 * The context whose status entry "PAGE" shows the page.
	 */
	public void setApplicationContext(ApplicationContext appContext)
	{
		this.appContext = appContext;
		refreshPage();
	}

	protected void refreshPage()
	{
		super.refreshPage();
		// also called by the viewer's constructor, before the fields are set
		if (appContext != null && print != null) {
			appContext.setStatus("PAGE", "Page " + (getPageIndex() + 1) + " of " + print.getPages().size());
		}
	}

	public void firstPage()
	{
		btnFirst.doClick();
	}

	public void lastPage()
	{
		btnLast.doClick();
	}

	public void previousPage()
	{
		btnPrevious.doClick();
	}

	public void nextPage()
	{
		btnNext.doClick();
	}

	public int setPage(int aPage)
	{
		txtGoTo.setText(String.valueOf(aPage));
		txtGoTo.postActionEvent();
		return getPageIndex() + 1;
	}

	public void setZoom(int aZoom)
	{
		switch (aZoom) {
		case ZOOM_IN:
			btnZoomIn.doClick();
			break;
		case ZOOM_OUT:
			btnZoomOut.doClick();
			break;
		case ACTUAL_SIZE:
			setZoomRatio(1f);
			break;
		case FIT_PAGE:
			setFitPageZoomRatio();
			break;
		case FIT_WIDTH:
			setFitWidthZoomRatio();
			break;
		default:
		}
	}
}
