package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigManagerImpl;

public class DeviceHardwareOrderItemResolver {
	private static DeviceHardwareOrderItemResolver INSTANCE = null;
	private ConfigContainer cc;
	private static final String NO_INFO = "no information";

	private DeviceHardwareOrderItemResolver() {
		ConfigManager cm = ConfigManager.Default.lookup();
		// If the container is missing, the xml loader is registered and the lookup retried. If cc
		// is still null, every lookup gives "no information".
		cc = cm.getContainer("orderitems","OMS800",true);
		if (cc == null) {
			((ConfigManagerImpl)cm).createTypeManager("orderitems", "xml", DeviceHardwareOrderItemsConfigLoader.class.getName(), null);
			cc = cm.getContainer("orderitems","OMS800",true);
		}
	}

	/**
	 * Lazily created under the class lock, so the configuration is loaded only once.
	 */
	public synchronized static DeviceHardwareOrderItemResolver getInstance() {
		if (INSTANCE == null) INSTANCE = new DeviceHardwareOrderItemResolver();
		return INSTANCE;
	}

	/**
	 * Resolves a product number to its order item.
	 *
	 * @param in the product number
	 * @return the trimmed product number if it already contains '/', the configured order item
	 * if one is found, otherwise "no information"
	 */
	public String resolveOrderItem(Object in) {
		if (in instanceof String) {
			String productNumber = (String) in;
			productNumber = productNumber.trim();
			// Product numbers already containing '/' are returned trimmed, without a lookup.
			if (productNumber.indexOf("/") != -1)
				return productNumber;
			if (cc != null) {
				String rc = (String) cc.get(productNumber);
				if (rc != null)
					return rc;
			}
		}
		return NO_INFO;
	}

}
