/*
 * Management interface for filling a report by type and listing the available report types, along
 * with the parameter map keys that callers and templates share.
 */
package no.dravivio.bs.report;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import no.dravivio.common.msg.SystemException;

/**
 * Management interface for a report manager.
 *
 */
public interface ReportManagerMBean {
	String PARAM_NE = "NetworkElement";
	String PARAM_G826_THRESHOLD = "G826Threshold";
	String PARAM_TIME_FROM = "TimeFrom";
	String PARAM_TIME_TO = "TimeTo";
	String PARAM_USER = "User";
	String PARAM_BASE_DIR = "BASE_DIR";

	JasperPrint generateReport(String reportType, Map params) throws SystemException;

	ReportDescriptor[] getReportTypes() throws SystemException;
}
