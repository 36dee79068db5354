/*
 * Finds report types from properties files in a template directory and fills compiled
 * JasperReports templates for them. getReportTypes reads each non-filter .properties file into a
 * ReportDescriptor. It drops reports whose license is not granted or whose feature is disabled,
 * then removes the types listed in Filter.properties. generateReport finds its descriptor by
 * rereading that list on each call and adds element, feature, host and role entries to the
 * caller's map. It then chooses the template by the element's equipment type and fills it against
 * a gateway or plugin connection, which it closes afterwards.
 */
package no.dravivio.bs.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.lm.LicenseService;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.im.IMLookup;
import no.dravivio.im.mgttable.LimitConnection;
import no.dravivio.im.mgttable.SQLGWMBean;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

public class ReportManager extends DefaultMo implements ReportManagerMBean {
	
	private static final long serialVersionUID = -8052423562014912744L;

	private static Logger log=Logger.getLogger();

	/**
	 * This path is relative, so it is resolved against the working directory; it is used to list
	 * descriptors and to load templates.
	 */
	private static final String BASE_DIR = "../res/report/templates/";

	/**
	 * The system management object that is queried for ServerHostName and ServerHostAddress.
	 */
	private static final MOID SYSMGTMOID = MOID.createMOID("MOID[no.dravivio.coreim.sysmgt.TMNSystem,SystemManagement,DBResource]");
	
	/**
	 * Names starting with "Filter" are rejected so that Filter.properties, which applyFilters
	 * reads on its own, is not taken as a report type.
	 */
	private FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File f, String name) {
			return name.endsWith(".properties") && !name.startsWith("Filter");
		}
	};

	/**
	 * Writes into the caller's map. Element entries and one Boolean per feature dependency are
	 * added only when ne is given. Host and role entries are always added, and a failed attribute
	 * read becomes an ApplicationException.
	 */
	private void addParams(ManagementServer server, MOID ne, ReportDescriptor descr, Map params) {
		
		if (ne != null) {
			String label = IMUtil.getInstance().getLabel(ne);
			params.put("NE_Label", label);
			params.put("NE_Class", ne.getClassname());
			params.put("Source_Rid", ne.getResourceId().getId());
			
			String fd[] = descr.getFeatureDependencies();
			if (fd != null && fd.length > 0) {
				for (int i = 0; i < fd.length; i++) {
					String f = fd[i];
					// Each feature name becomes a parameter key, so a template can read feature
					// "X" as TRUE or FALSE.
					boolean enabled = server.isEnabled(ne, f);
					params.put(f, enabled ? Boolean.TRUE : Boolean.FALSE);
				}
			}
		}

		try {
			Object hostName = server.getAttribute(SYSMGTMOID, "ServerHostName");
			Object hostAddr = server.getAttribute(SYSMGTMOID, "ServerHostAddress");
			params.put("ServerHostName", hostName.toString());
			params.put("ServerHostAddress", hostAddr.toString());
			params.put("RoleName", getRoleName());
		} catch (MBeanException e) {
			throw new ApplicationException("Failed getting hostname and address", e);
		}
	}

	/**
	 * Gives the current subject's RolePrincipal name, or "" when there is no subject or role or
	 * when the lookup throws.
	 */
	private String getRoleName() {
		String roleName = "";
		try {
			Subject sub = SubjectUtil.getSubject();
			if (sub != null) {
				RolePrincipal role = (RolePrincipal) SubjectUtil.getPrincipal(sub, RolePrincipal.class);
				if (role != null) {
					roleName = role.getName();
				}
			}
		} catch (Exception e) {
			// role name stays empty
		}
		return roleName;
	}

	/**
	 * Each MBean, Jasper or SQL failure goes through generateReportException, which always throws,
	 * so the final return is reached only after a successful fill.
	 */
	public JasperPrint generateReport(String reportType, Map params) throws SystemException {
		JasperPrint jasperPrint = null;

		Connection conn = null;
		String template = null;
		
		try {
			ReportDescriptor descr=getDescriptor(reportType);
			
			ManagementServer server=context.getManagementServer();
			
			String resourceType = null;
			RID rid=null;
			// The element drives both the template choice, through its equipment type, and the
			// gateway connection, through its resource id; without it, rid stays null.
			MOID ne = (MOID) params.get(PARAM_NE);
			if (ne != null) {
				rid=ne.getResourceId();
				resourceType = server.getEquipmentType(rid);		
			}

			addParams(server, ne, descr, params);

			if (log.isDebugEnabled()) {
				log.debug("Parameterset: "+ params.toString());
			}
			
			// For example, type "Alarms" with no matching alias gives
			// "../res/report/templates/Alarms.jasper".
			template = BASE_DIR + descr.getReportTemplateName(resourceType) + ".jasper";			

			JasperReport jasperReport = JasperManager.loadReport(template);

			if(descr.getDataSource().equals(ReportDescriptor.DS_MGTMIB)) {
				conn=getMgtSysConnection(rid);
			} else {
				String storage=descr.getDataSource();
				AbstractStorageBackend dbPlug=AbstractStorageBackend.getDBPlugin(storage);
				conn = dbPlug.createConnection();
				// Only plugin connections are wrapped with the descriptor's row limit; the gateway
				// connection is used as returned.
				conn = new LimitConnection(conn, descr.getMaxRowsInResultset());
			}
			// Gives the templates the same directory that they were loaded from.
			params.put(PARAM_BASE_DIR, BASE_DIR);
			jasperPrint = JasperManager.fillReport(jasperReport, params, conn);
		
		} catch (MBeanException e) {
			generateReportException(e, template, reportType);
		} catch (JRException e) {
			generateReportException(e, template, reportType);
		} catch (SQLException e) {
			generateReportException(e, template, reportType);
		} finally {
			// Errors on close are swallowed so they neither mask an exception from the try block
			// nor fail a report that was already filled.
			try {
				if(conn!=null) {
					conn.close();
				}
			} catch (Exception ignore) {
				
			}
		}
		return jasperPrint;
	}

	/**
	 * The message names the template once it has been resolved, and otherwise the report type.
	 */
	private void generateReportException(Exception e, String template, String reportType) {
		String msg = (template == null) ? "Error during generation of report of type '" + reportType + "'" : "Error during generation of report based on template '" + template + "'";
		log.error(msg, e);
		throw new ApplicationException(msg, e);
	}

	/**
	 * The directory and every descriptor file are read again on each call; nothing is cached.
	 */
	public ReportDescriptor[] getReportTypes() throws EnvironmentException {

		List descriptors=new ArrayList();

		try {
			File dir = new File(BASE_DIR);
			
			String files[] = dir.list(filter);
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i];
				// strip the ".properties" suffix
				String type=fileName.substring(0,(fileName.length()-11));
				Properties prop=new Properties();
				try (FileInputStream in = new FileInputStream(BASE_DIR+fileName)) {
					prop.load(in);
				}
				ReportDescriptor descr=new ReportDescriptor(type);
				String name=(String)prop.get("name");
				if(name != null && !name.equals("")) {
					descr.setName(name);
				}
				String description=(String)prop.get("description");
				if(description != null && !description.equals("")) {
					descr.setDescription(description);
				}
				String paramStr = (String)prop.get("userparams");
				if (paramStr != null && !paramStr.equals("")) {
					// Lists are split on commas without trimming, so "a, b" yields " b" with a
					// leading space.
					String params[] = paramStr.split("[,]");
					descr.setUserParams(params);
				}
				
				String maxStr = (String)prop.get("maxrowsinresult");
				if(maxStr != null && !maxStr.equals("")) {
					// A non-numeric value throws NumberFormatException, which the outer catch
					// turns into an EnvironmentException for the whole listing.
					int max=Integer.parseInt(maxStr);
					descr.setMaxRowsInResultset(max);					
				}
				
				String ds = (String)prop.get("datasource");
				if(ds != null && !ds.equals("")) {
					descr.setDataSource(ds);
				}
				
				String aliasStr = (String)prop.get("alias");
				if (aliasStr != null && !aliasStr.equals("")) {
					addTemplateAlias(descr, aliasStr);
				}
				
				String featureDependenciesStr = (String)prop.get("featuredependencies");
				if (featureDependenciesStr != null && !featureDependenciesStr.equals("")) {
					String fd[] = featureDependenciesStr.split("[,]");
					descr.setFeatureDependencies(fd);
				}
				
				// A report is listed only if its license key, when set, is licensed and its
				// feature, when set, is enabled for this manager's id.
				boolean licensed = true;
				String licenseKey = (String)prop.get("license");
				if (licenseKey != null && !licenseKey.equals("")) {
					ServiceLocator locator = ServiceLocator.getInstance();
					LicenseService licenseService = (LicenseService) locator.lookup("LicenseManager", false);
					if(!licenseService.isLicensed(licenseKey)) {
						licensed = false;
					}
				}
				
				boolean featureEnabled = true;
				String feature = (String)prop.get("featureenabled");
				if (feature != null && !feature.equals("")) {
					ManagementServer server = context.getManagementServer();
					featureEnabled = server.isEnabled(getId(), feature);
				}
				
				if(licensed && featureEnabled) {
					descriptors.add(descr);					
				}
			}
			
			applyFilters(descriptors);

		} catch (Exception e) {
			String msg="Could not read report metadata";
			log.error(msg, e);
			throw new EnvironmentException(msg, e);
		}
		return (ReportDescriptor[]) descriptors.toArray(new ReportDescriptor[descriptors.size()]);
	}

	/**
	 * Filter.properties must exist. Its globalfilter entry lists report types separated by commas,
	 * so "A,B" removes types A and B. Removal goes through the iterator so the list can change
	 * during the loop.
	 */
	private void applyFilters(List descriptors)
			throws FileNotFoundException, IOException {
		Properties prop=new Properties();
		try (FileInputStream in = new FileInputStream(BASE_DIR+"Filter.properties")) {
			prop.load(in);
		}
		String filterStr=(String)prop.get("globalfilter");
		if(filterStr != null && !filterStr.equals("")) {
			String s[] = filterStr.split("[,]");
			List filterList = Arrays.asList(s);
			for (Iterator iter = descriptors.iterator(); iter.hasNext();) {
				ReportDescriptor descr = (ReportDescriptor) iter.next();
				String type=descr.getType();
				if(filterList.contains(type)) {
					iter.remove();
				}
			}
		}
	}

	private Connection getMgtSysConnection(RID rid) throws MBeanException {
		SQLGWMBean gw = (SQLGWMBean) IMLookup.getSqlGateway();
		return gw.getConnection(rid);
	}

	/**
	 * Searches a freshly read list; returns null when no type matches or when the type was
	 * filtered out or not licensed.
	 */
	private ReportDescriptor getDescriptor(String reportType) {
		ReportDescriptor descr[]=getReportTypes();
		for (int i =0; i < descr.length; i++) {
			ReportDescriptor reportDescriptor = descr[i];
			if (reportDescriptor.getType().equals(reportType)) {
				return reportDescriptor;
			}
		}
		return null;
	}

	/**
	 * The format is groups separated by "/", each written "template(type1,type2)". For example,
	 * "Big(X,Y)/Small(Z)" maps X and Y to Big and Z to Small; a group without both parentheses is
	 * ignored.
	 */
	private void addTemplateAlias(ReportDescriptor descr, String aliasStr) {
		String aliasTokens[] = aliasStr.split("[/]");
		for (int j = 0; j < aliasTokens.length; j++) {
			String aliasToken = aliasTokens[j];
			int start = aliasToken.indexOf('(');
			int end = aliasToken.indexOf(')');
			if (start != -1 && end != -1) {
				String s = aliasToken.substring(start + 1, end);
				String[] resourceTypes = s.split("[,]");
				if (resourceTypes.length > 0) {
					String templateName = aliasToken.substring(0, start);
					descr.addTemplateAlias(templateName,resourceTypes);
				}
			}
		}
	}
}
