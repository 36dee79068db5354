package no.dravivio.client.appl.report.panels;

/**
 * Has no members; ReportPanel declares a field of this type.
 */
public class JRViewerMod  
{
}
