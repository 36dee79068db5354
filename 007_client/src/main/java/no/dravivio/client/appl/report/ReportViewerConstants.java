/*
 * String keys for the labels, descriptions and mnemonics of the report viewer's commands. Every
 * value is "$ReportViewer." followed by the constant's name without its STR_ prefix. The action
 * classes implement this interface so they can pass the keys to the AxxAction constructor without
 * qualifying them.
 */
package no.dravivio.client.appl.report;

/**
 * Report viewer constants.
 */
public interface ReportViewerConstants {
	public String STR_PRINT_PREVIEW = "$ReportViewer.PRINT_PREVIEW";
	public String STR_PRINT_PREVIEW_DESCR = "$ReportViewer.PRINT_PREVIEW_DESCR";
	public String STR_PRINT_PREVIEW_MNEMONIC = "$ReportViewer.PRINT_PREVIEW_MNEMONIC";
	
	/**
	 * ZoomActualAction passes this key, which ends in _PREVIEW, as its label.
	 */
	public String STR_ZOOM_ACTUAL_PREVIEW = "$ReportViewer.ZOOM_ACTUAL_PREVIEW";
	public String STR_ZOOM_ACTUAL_DESCR = "$ReportViewer.ZOOM_ACTUAL_DESCR";
	public String STR_ZOOM_ACTUAL_MNEMONIC = "$ReportViewer.ZOOM_ACTUAL_MNEMONIC";

	/**
	 * Zoom in and zoom out have only description and mnemonic keys here, so their actions pass
	 * their own label strings.
	 */
	public String STR_ZOOM_IN_DESCR		= "$ReportViewer.ZOOM_IN_DESCR";
	public String STR_ZOOM_IN_MNEMONIC = "$ReportViewer.ZOOM_IN_MNEMONIC";
	public String STR_ZOOM_OUT_DESCR		= "$ReportViewer.ZOOM_OUT_DESCR";
	public String STR_ZOOM_OUT_MNEMONIC = "$ReportViewer.ZOOM_OUT_MNEMONIC";

	public String STR_ZOOM_FIT = "$ReportViewer.ZOOM_FIT";
	public String STR_ZOOM_FIT_DESCR = "$ReportViewer.ZOOM_FIT_DESCR";
	public String STR_ZOOM_FIT_MNEMONIC = "$ReportViewer.ZOOM_FIT_MNEMONIC";
	
	/**
	 * The four page-navigation groups follow, each as label, description and mnemonic.
	 */
	public String STR_FIRST = "$ReportViewer.FIRST";
	public String STR_FIRST_DESCR = "$ReportViewer.FIRST_DESCR";
	public String STR_FIRST_MNEMONIC = "$ReportViewer.FIRST_MNEMONIC";
	public String STR_PREVIOUS = "$ReportViewer.PREVIOUS";
	public String STR_PREVIOUS_DESCR = "$ReportViewer.PREVIOUS_DESCR";
	public String STR_PREVIOUS_MNEMONIC = "$ReportViewer.PREVIOUS_MNEMONIC";
	public String STR_NEXT = "$ReportViewer.NEXT";
	public String STR_NEXT_DESCR = "$ReportViewer.NEXT_DESCR";
	public String STR_NEXT_MNEMONIC = "$ReportViewer.NEXT_MNEMONIC";
	public String STR_LAST = "$ReportViewer.LAST";
	public String STR_LAST_DESCR = "$ReportViewer.LAST_DESCR";
	public String STR_LAST_MNEMONIC = "$ReportViewer.LAST_MNEMONIC";
}
