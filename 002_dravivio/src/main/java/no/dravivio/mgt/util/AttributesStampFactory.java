package no.dravivio.mgt.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.cache.ObjectValidityStamp;
import no.dravivio.common.cache.ValidityStamp;
import no.dravivio.common.cache.ValidityStampFactory;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContextProvider;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * Implementation of {@link no.dravivio.common.cache.ValidityStampFactory} based on attributes on multiple resources. Needs a
 * transformer that maps the key of a cached object to an {@link java.util.Map} of attribute names and MOIDs of attribute owners.
 * Caching the mapping for improved performance, but will not detect any changes. Must be MBean context aware.
 * @see #createStamp(Object)
 */
public abstract class AttributesStampFactory implements ValidityStampFactory, MBeanContextProvider {
	private static Logger log = Logger.getLogger();
	/**
	 * Maps a key to a Map of attribute name to owning MOID.
	 */
	private Transformer keyTransformer;
	/** Predicate determining validity of attribute value. */
	private Predicate attValueValid = null;
	/** Cached keys with the Map resulting from keyTransformer. */
	private transient Map transformedKeys = new HashMap();

	/**
	 * Constructor.
	 * @param	keyTransformer	Transformer from key to a Map of attribute names and MOIDs.
	 * @see #createStamp(Object)
	 */
	public AttributesStampFactory(Transformer keyTransformer) {
		this.keyTransformer = keyTransformer;
	}
	/**
	 * Constructor.
	 * @param	keyTransformer	Transformer from key to a Map of attribute names and MOIDs.
	 * @param	attValueValid	Predicate determining validity of attribute value.
	 * @see #createStamp(Object)
	 */
	public AttributesStampFactory(Transformer keyTransformer, Predicate attValueValid) {
		this(keyTransformer);
		this.attValueValid = attValueValid;
	}

	/**
	 * Creates a stamp based on the given key by transforming that key to a {@link Map} of attribute names and MOIDs. The attributes
	 * are then retrieved either from the local resource, or if MOID.getResourceId() != mr.getRID() by remote resource. If any
	 * attribute fails the validity predicate, a stamp without value is created.
	 * @param	key	A key that is transformed by {@link #keyTransformer} to a {@link Map} of attribute names and MOIDs.
	 */
	public ValidityStamp createStamp(Object key) {
		// Once a key has a non-null mapping, it is kept and never recomputed. A null mapping is
		// transformed again on every call.
		Map atts = (Map)transformedKeys.get(key);
		if(atts == null) {
			atts = (Map)keyTransformer.transform(key);
			transformedKeys.put(key, atts);
		}
		AttributeList list = null;
		// With no mapping, list stays null and the stamp carries no value.
		if(atts != null) {
			list = new AttributeList();
			ManagementServer ms = getMBeanContext().getManagementServer();
			ManagedResource mr = getMBeanContext().getResource();
			RID rid = mr.getRID();
			Iterator iter = atts.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				MOID moid = (MOID)entry.getValue();
				String attName = (String)entry.getKey();
				try {
					Object val;
					// Attributes owned by this resource are read from it directly. All others go
					// through the management server.
					if(moid.getResourceId().equals(rid))
						val = mr.getAttribute(moid, attName);
					else
						val = ms.getAttribute(moid, attName);
					Attribute att = new Attribute(attName, val);
					// One attribute failing the predicate drops the whole list, so the stamp has
					// no value. The remaining attributes are not read.
					if(attValueValid != null && !attValueValid.evaluate(att)) {
						list = null;
						break;
					}
					list.add(att);
				}
				catch(Exception e) {
					log.warn("Failed getting attribute " + moid + "." + attName, e);
				}
			}
		}
		// The stamp is named by the key's string, so a null key throws NullPointerException here.
		return new ObjectValidityStamp(list, key.toString());
	}
}
