package no.dravivio.mgt;

import java.util.Properties;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;

/**
 * The resource locator (service "ResourceLocator"): the MBean container (service property
 * "MBeanContainer", default "MBeanContainer") serves the MBeans of every resource.
 */
public class DefaultResourceLocator extends DefaultBaseService implements ResourceLocator {

    private MBeanContainer container;

    public void init(Properties properties) {
        super.init(properties);
        container = (MBeanContainer) ServiceLocator.getInstance().lookup(
                properties.getProperty("MBeanContainer", "MBeanContainer"), true);
    }

    public ManagementOperations getResource(RID rid) {
        return container;
    }
}
