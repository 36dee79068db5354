/*
 * Defines a client action that takes a resource identifier and a report type, asks the report
 * manager to generate that report for the resource, and shows the result in a viewer window. The
 * nested parameter class holds the two text values that execute reads.
 */
package no.dravivio.client.appl.fm;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.report.ReportDescriptor;
import no.dravivio.bs.report.ReportManagerMBean;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.RID;

public class TestAction extends AxxAction {
    public static class MgtParam extends AxxParam {
        public AxxString rid = AxxString.create("", null, "Resource Identifier");
        public AxxString type = AxxString.create("", null, "Report Type");
    }

    public TestAction() {
        super("gen", "gen", "Generates a report an prensents it in a simple viewer");
    }

    /**
     * Casts the parameters to MgtParam, so any other AxxParam type fails with a ClassCastException
     * that the catch prints. Every failure, such as a RID that cannot be built or a failing report
     * call, is only printed, and the method returns null in all cases.
     */
    public AxxResult execute(AxxParam params) {
        try {
            MgtParam p = (MgtParam) params;
            String ridParam = p.rid.value();
            String type = p.type.value();
            RID rid = new RID(ridParam);

            // The report receives the RID under the key NetworkElement, and the type string is
            // passed on through ReportDescriptor's getType.
            Map m = new HashMap();
            m.put("NetworkElement", rid);
            ReportManagerMBean rm = BSLookup.getReportManager();
            ReportDescriptor rd = new ReportDescriptor(type);
            JasperPrint jp = rm.generateReport(rd.getType(), m);
            // The false argument tells JasperViewer not to exit the JVM when the viewer window
            // closes.
            JasperViewer.viewReport(jp, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
