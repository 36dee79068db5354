package no.dravivio.client.appl.devtools.ci;

import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.deploy.BusinessRulesLoader;
import no.dravivio.mgt.rule.ExpressionRule;
import no.dravivio.test.mgt.StandInNeCraftTest;

/**
 * The business rule check of the configuration inspector, run in a craft connected to the
 * stand-in NE, reports a rule of the NE root's MBean class whose target attribute was removed
 * from the class.
 */
public class CIBusinessRulesConsistencyTest extends StandInNeCraftTest {

    private static final String MISSING = "Destination attribute <b><i>Label</i></b> does not exist";

    public CIBusinessRulesConsistencyTest(String name) {
        super(name);
    }

    public void testReportsARuleWhoseTargetAttributeWasRemoved() throws Exception {
        MgtUtil.create();
        CIBusinessRulesConsistency check = new CIBusinessRulesConsistency();
        assertFalse(check.executeTest().contains(MISSING));

        // the root's class as it would read with a rule on "Label" and without that attribute
        // (put under a key of its own: the container keeps what it has resolved)
        ConfigContainerImpl mbeans = (ConfigContainerImpl) ConfigManager.Default.lookup()
                .getTypeManager("mbeans").getContainer("AXXEDGE", true);
        String cls = getEqRoot().getClassname();
        MBeanInfo changed = (MBeanInfo) ((MBeanInfo) mbeans.get(cls)).clone();
        changed.addBusinessRule(BusinessRulesLoader.createRule(ExpressionRule.class.getName(), cls,
                "NativeName", "Label", null, null, null, null));
        changed.removeAttribute("Label");
        mbeans.add(cls + ".changed", changed);
        try {
            String report = check.executeTest();
            assertTrue(report, report.contains("Invalid rule for : " + cls + ". " + MISSING));
        } finally {
            mbeans.remove(cls + ".changed");
        }
    }
}
