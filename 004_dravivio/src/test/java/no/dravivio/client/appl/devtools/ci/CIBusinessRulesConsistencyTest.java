package no.dravivio.client.appl.devtools.ci;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JEditorPane;

import no.dravivio.client.appl.devtools.ConfigurationInspector;
import no.dravivio.client.appl.devtools.ConfigurationInspectorApplicationContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.deploy.BusinessRulesLoader;
import no.dravivio.mgt.rule.ExpressionRule;
import no.dravivio.test.mgt.StandInNeCraftTest;

/**
 * The business rule check of the configuration inspector, run in a craft connected to the
 * stand-in NE, reports a rule of the NE root's MBean class whose target attribute was removed
 * from the class; the Configuration Inspector of the desktop runs it and shows its group, name and
 * result.
 */
public class CIBusinessRulesConsistencyTest extends StandInNeCraftTest {

    private static final String MISSING = "Destination attribute <b><i>Label</i></b> does not exist";

    public CIBusinessRulesConsistencyTest(String name) {
        super(name);
    }

    private static JEditorPane find(Container c) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JEditorPane) {
                return (JEditorPane) children[i];
            }
            if (children[i] instanceof Container && find((Container) children[i]) != null) {
                return find((Container) children[i]);
            }
        }
        return null;
    }

    public void testConfigurationInspectorShowsGroupNameAndResult() throws Exception {
        MgtUtil.create();
        TestProfile.client("CIBusinessRulesConsistencyTest");
        // the images a desktop's windows show (the craft fixture's resources have none)
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        ConfigurationInspectorApplicationContext ctx = new ConfigurationInspectorApplicationContext();
        ctx.initialize();
        ConfigurationInspector inspector = (ConfigurationInspector) ctx.instantiateApplication();
        inspector.initUI();
        JEditorPane page = find(inspector.getContentPane());
        String text = page.getDocument().getText(0, page.getDocument().getLength());
        assertTrue(text, text.contains("Manual Configuration Checks: Check Business Rules Configuration Consistency"));
        assertTrue(text, text.contains("No issues found"));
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
