package no.dravivio.client.appl.report;

/**
 * Provides common functions for controlling page navigation and zoom level.
 *
 */

public interface IReportNavigation {
	/**
	 * Zoom codes for setZoom, all negative and distinct.
	 */
	static final int ZOOM_IN = -5;
	static final int ZOOM_OUT = -4;
	static final int ACTUAL_SIZE = -3;
	static final int FIT_PAGE = -2;
	static final int FIT_WIDTH = -1;

	/**
	 * Go to first page in document.
	 */
	public abstract void firstPage();

	/**
	 * Go to last page in document.
	 */
	public abstract void lastPage();

	/**
	 * Go to previous page in document.
	 */
	public abstract void previousPage();

	/**
	 * Go to next page in doc.
	 */
	public abstract void nextPage();

	/**
	 * go to spedified page.
	 *
	 * @param aPage	the page number.
	 * @return the page number.
	 */
	public abstract int setPage(int aPage);

	/**
	 * aZoom takes one of the zoom codes above.
	 */
	public void setZoom(int aZoom);

}
