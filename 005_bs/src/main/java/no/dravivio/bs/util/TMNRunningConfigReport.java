package no.dravivio.bs.util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceProperties;
import no.dravivio.common.build.Release;
import no.dravivio.mgt.DefaultMo;

/**
 * The report of the running configuration of the management system ("TMNRunningConfigReport"
 * of the business services): the release it runs, the profile it was started with, the
 * profile's properties and its services with their own settings, as text.
 */
public class TMNRunningConfigReport extends DefaultMo implements TMNRunningConfigReportMBean {

    private static final long serialVersionUID = 1L;

    public String getCurrentConfigReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("Product: ").append(Release.getProductName()).append('\n');
        sb.append("Release: ").append(Release.getRelease()).append(", ICS: ").append(Release.getIcs()).append('\n');
        sb.append("Java: ").append(System.getProperty("java.version")).append(" (")
            .append(System.getProperty("java.vendor")).append("), OS: ").append(System.getProperty("os.name"))
            .append(' ').append(System.getProperty("os.version")).append('\n');
        ServiceProfile profile = ApplicationRunner.getCurrentProfile();
        if (profile == null) {
            return sb.toString();
        }
        sb.append("Profile: ").append(profile.getName()).append("\n\n[Properties]\n");
        append(sb, profile.getProperties(), "");
        sb.append("\n[Services]\n");
        for (Iterator it = profile.getServices().iterator(); it.hasNext();) {
            ServiceProperties service = (ServiceProperties) it.next();
            sb.append(service.getName()).append(" (").append(service.getClassName()).append(')');
            if (service.getDepends() != null && !service.getDepends().isEmpty()) {
                sb.append(" depends on ").append(service.getDepends());
            }
            sb.append('\n');
            append(sb, service, "    ");
        }
        return sb.toString();
    }

    /** The entries of the map (not their defaults), sorted by name, one "name = value" a line. */
    private static void append(StringBuilder sb, Map entries, String indent) {
        for (Iterator it = new TreeMap(entries).entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(indent).append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
    }
}
