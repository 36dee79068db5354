/*
 * Parses a features XML document and stores one Feature per feature element in the current
 * configuration, under its lowercased key.
 */
package no.dravivio.mgt.deploy;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FeatureLoader extends XmlConfigLoader {

	public FeatureLoader() {
		XmlTagMapper featuresMap = new XmlTagMapper();
		featuresMap.addHandler(featureTag);
		XmlTagHandler featuresTag = new XmlTagHandler("features", featuresMap);
		initParser(featuresTag);
	}

	/**
	 * enabled "always" or "true" enables the feature, and anything else disables it. Every value
	 * except "dynamic" also locks it. For example, "dynamic" gives disabled and unlocked, and
	 * "always" gives enabled and locked. A missing key fails at toLowerCase and is only logged.
	 */
	XmlTagHandler featureTag = new XmlTagHandler("feature" ) {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
							String key = atts.getValue("key");
							String enabled = atts.getValue("enabled");
							String licensekey = atts.getValue("license");
							String descr = atts.getValue("description");
							key = key.toLowerCase();
							Feature feature = new Feature(key, null, descr);
							if (licensekey != null)
								feature.setLicenseKey(licensekey);
							if ("always".equals(enabled) ||
											"true".equals(enabled))
								feature.setEnabled(true);
							else
								feature.setEnabled(false);
							if (!"dynamic".equals(enabled))
								feature.setLocked(true);
							addConfig(feature.getKey(), feature);
			} catch (Exception e) {
							cat.error(e);
			}
		}

	};


}
