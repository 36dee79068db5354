/*
 * Holds the metadata for one report type, as read from its properties file. The type is also the
 * default template name. Aliases can send given resource types to other templates instead. The
 * data source defaults to DS_MGTMIB. Feature dependencies and user parameters are kept as the
 * arrays passed in.
 */
package no.dravivio.bs.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class describing a report (metadata).
 *
 */
public class ReportDescriptor implements Serializable {

	static final long serialVersionUID = 11581112250836137L;

	public static final String DS_MGTMIB = "MGTMIB";

	/**
	 * ReportManager opens the management gateway connection for DS_MGTMIB and treats any other
	 * value as a storage plugin name.
	 */
	private String dataSource = DS_MGTMIB;
	private String type = null;
	private String description = "";
	private String name="NA";
	/**
	 * Stays zero when the properties file sets no limit.
	 */
	private int maxRowsInResultset=0;
	
	private String userparams[]=null;

	private String featureDependencies[] = null;

	/**
	 * Maps a resource type to a template name; a later alias for the same resource type replaces
	 * the earlier one.
	 */
	private Map templateAliasMap = new HashMap();
	
	public ReportDescriptor(String type) {
		this.type = type;
	}

	public String[] getFeatureDependencies() {
		return featureDependencies;
	}

	public void setFeatureDependencies(String[] featureDependencies) {
		this.featureDependencies = featureDependencies;
	}

	/**
	 * Falls back to the type when resourceType is null or has no alias. For example, with "Big"
	 * aliased for "X", "X" gives "Big" and "Y" gives the type.
	 */
	public String getReportTemplateName(String resourceType) {
		String template = null;
		if (resourceType == null) {
			template = type;
		} else {
			template = (String) templateAliasMap.get(resourceType);
			if (template == null) {
				template = type;
			}
		}
		return template;
	}
	
	/**
	 * Each listed resource type is mapped to the same templateName; resourceTypes must not be
	 * null.
	 */
	public void addTemplateAlias(String templateName, String resourceTypes[]) {
		for (int i = 0; i < resourceTypes.length; i++) {
			String resourceType = resourceTypes[i];
			templateAliasMap.put(resourceType, templateName);
		}
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getType() {
		return type;
	}

	public String toString() {
		return "ReportDescriptor[type="+type+",name="+name+",descr="+description+"]";
	}

	public String getName() {
		return name;
	}
	public String[] getUserParams() {
		return userparams;
	}
	public void setUserParams(String[] userparams) {
		this.userparams = userparams;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public int getMaxRowsInResultset() {
		return maxRowsInResultset;
	}

	public void setMaxRowsInResultset(int maxRowsInResultset) {
		this.maxRowsInResultset = maxRowsInResultset;
	}

}
