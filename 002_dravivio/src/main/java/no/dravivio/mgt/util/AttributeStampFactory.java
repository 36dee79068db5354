package no.dravivio.mgt.util;

import no.dravivio.common.cache.ObjectValidityStamp;
import no.dravivio.common.cache.ValidityStamp;
import no.dravivio.common.cache.ValidityStampFactory;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanContextProvider;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * Implementation of {@link no.dravivio.common.cache.ValidityStampFactory} based on attributes. The attribute value is compared to
 * a cached value to determine validity. Must be MBean context aware, therfore assumes that object keys are MOIDs.
 */
public abstract class AttributeStampFactory implements ValidityStampFactory, MBeanContextProvider {
	/** Attribute value that is treated as no value (<code>null</code>). Defaulted to <code>null</code>. */
	private Object defaultValue = null;
	/** Name of attribute to base stamps on. */
	private String attName;

	/**
	 * Constructor.
	 * @param	attName	Name of attribute to base stamps on.
	 */
	public AttributeStampFactory(String attName) {
		this.attName = attName;
	}
	/**
	 * Constructor.
	 * @param	attName	Name of attribute to base stamps on.
	 * @param	defaultValue	Attribute value that is treated as no value (<code>null</code>).
	 */
	public AttributeStampFactory(String attName, Object defaultValue) {
		this(attName);
		this.defaultValue = defaultValue;
	}

	/**
	 * Keys must be MOIDs, otherwise this throws ClassCastException.
	 */
	public ValidityStamp createStamp(Object key) {
		MOID moid = (MOID)key;
		MBeanContext ctx = getMBeanContext();
		ManagedResource res = ctx.getResource();
		Object val = res.getAttribute(moid, attName);
		// A value equal to defaultValue is stamped as null, so it validates the same as no value.
		// defaultValue is on the left, so a null val is fine. With no defaultValue, nothing is
		// replaced.
		if(defaultValue != null && defaultValue.equals(val))
			val = null;
		// The stamp is named by MOID and attribute, e.g. "<moid>.status" for attName "status".
		return new ObjectValidityStamp(val, moid.toString() + "." + attName);
	}
}
