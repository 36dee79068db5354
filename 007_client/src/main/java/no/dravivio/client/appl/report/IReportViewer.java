package no.dravivio.client.appl.report;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Interface for obtaining reports.
 *
 */

public interface IReportViewer {
	/**
	 * Show the report.
	 *
	 * @param jp	a JasperPrint instance.
	 * @param param	invocation parameters.
	 */
	public void showReport(JasperPrint jp, Map param);
}
