/*
 * Checks that each business rule defined on the management bean types of the equipment's root
 * names a destination attribute that its bean type actually has. executeTest finds the single
 * "eqroot" bean, maps its resource id to an equipment type, and loads that type's container from
 * the "mbeans" configuration. It then walks every rule of every bean info in that container. Each
 * problem adds an HTML fragment to one report string, and a shared issuesFound flag decides
 * whether a closing "No issues found" is added.
 */
package no.dravivio.client.appl.devtools.ci;

import java.util.Collection;
import java.util.Iterator;

import no.dravivio.client.appl.devtools.ConfigurationInspectorTest;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.rule.BusinessRuleDefinition;

public class CIBusinessRulesConsistency implements ConfigurationInspectorTest
{

	public String getTestGroup()
	{
		return "Manual Configuration Checks";
	}

	public String getTestName()
	{
		return "Check Business Rules Configuration Consistency";
	}

	/**
	 * Returns the report text rather than throwing, so each problem found shows up as part of one
	 * message.
	 */
	public String executeTest()
	{
		StringBuilder result = new StringBuilder();
        boolean issuesFound = false;
		
		// Get the management service
		ManagementServer serv = MgtUtil.getInstance().getMgtService();

        // Fetch the root, just to get hold of the eqtype
        final MOIDList ne_list = serv.queryMBeans(new MOID(null, "eqroot", null));


        // Finding no root or several roots both land here, and then no rules are checked.
        if (ne_list.size() != 1) {
            result.append("Something muffins. Expected only one root.");
            issuesFound = true;
        }
        else {
            MOID rootMoid = (MOID) ne_list.get(0);
            // The equipment type of the root names the configuration container to inspect.
            String containerEntry = serv.getEquipmentType(rootMoid.getResourceId());

            ConfigManager confmgr = ConfigManager.Default.lookup();
            ConfigTypeManager typemgr = confmgr.getTypeManager("mbeans");
            ConfigContainerImpl myContainer = (ConfigContainerImpl) typemgr.getContainer(containerEntry, true);

            Collection<MBeanInfo> vals = myContainer.values();
            for (Iterator iterator = vals.iterator(); iterator.hasNext();) {
                MBeanInfo beanInfo = (MBeanInfo) iterator.next();
                BusinessRuleDefinition[] rules = beanInfo.getBusinessRuleDefinitions();
                if (rules.length > 0) {
                    for (int i = 0; i < rules.length; i++) {
                        BusinessRuleDefinition brd = rules[i];
                        brd.getSources();
                        String destAtt = brd.getDestination();
                        // Each rule whose destination lookup returns null adds its own line, so a
                        // bean with two bad rules is listed twice.
                        if (beanInfo.getAttribute(destAtt) == null) {
                            result.append("Invalid rule for : ").append(beanInfo.getClassName());
                            result.append(". Destination attribute <b><i>").append(destAtt).append("</i></b> does not exist<br/>");
                            issuesFound = true;
                        }
                    }
                }
            }
        }

        // The report is never empty: it ends with this text when no problem was recorded.
        if (!issuesFound) {
            result.append("No issues found");
        }

		return result.toString();
	}

}
