package no.dravivio.common.feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A collection of features
 */
public class FeatureList extends LinkedHashMap<String, Feature> implements Serializable {

	static final long serialVersionUID = -7643564832277704579L;

	/**
	 * A FeatureEntity is enabled if it requires no features or if at least
	 * one of its required features is enabled.
	 */
	public boolean isEnabled(FeatureEntity entity) {
		// No keys means enabled; otherwise the first enabled key found makes it enabled and ends
		// the scan.
		boolean result = true;
		
		if (entity.hasFeatureKeys()) {
			result = false;
			for (Iterator iter = entity.getFeatureKeys().iterator(); iter.hasNext();) {
				if (isEnabled((String)iter.next())) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean add(Feature feature) {
		// A feature can be overridden or locked
		Feature old = put(feature.getKey(), feature);
		// If either the old or the new feature is locked, the new one keeps its own enabled state.
		if ((old != null) && (!old.isLocked() && !feature.isLocked())) {
			// If neither old nor new is locked, take over enabled state from old
			feature.setEnabled(old.isEnabled());
		}

		// Always reports a change, as Collection.add would; a replaced feature is not returned.
		return true;
	}
	
	public void addAll(Collection c) {
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			Feature feature = (Feature)iter.next();
			add(feature);
		}
	}

	/**
	 * Returns true if feature is defined.
	 * 
	 * @param featureKey
	 * @return True if feature is defined.
	 */	
	public boolean isDefined(String featureKey) {
		return keySet().contains(featureKey);
	}

	/**
	 * An undefined key counts as disabled rather than throwing.
	 */
	public boolean isEnabled(String featureKey) {
		Feature feature = getFeature(featureKey);
		return (feature != null && feature.isEnabled());
	}
	
	/**
	 * Each enabled entry goes through Feature.clone before it is added to the new list.
	 */
	public FeatureList getEnabled() {
		FeatureList result = new FeatureList();
		
		for (Iterator iter = values().iterator(); iter.hasNext();) {
			Feature feature = (Feature)iter.next();
			
			if (feature.isEnabled()) {
				result.add((Feature)feature.clone());
			}
		}
		
		return result;
	}

	/**
	 * An unknown key throws instead of creating the feature.
	 */
	public void setEnabled(String featureKey, boolean isEnabled) throws FeatureNotSupportedException {
		Feature feature = getFeature(featureKey);
		if (feature != null) {
			feature.setEnabled(isEnabled);
		} else {
			throw new FeatureNotSupportedException(featureKey);
		}
	}

	public Feature getFeature(String featureKey) {
		return get(featureKey);
	}
	
	/**
	 * Builds a fresh FeatureList from each feature's clone rather than copying the map entries.
	 */
	public Object clone() {
		FeatureList list = new FeatureList();
		
		for (Iterator iter = this.values().iterator(); iter.hasNext();) {
			Feature feature = (Feature)iter.next();
			list.add((Feature)feature.clone());
		}
		
		return list;
	}
	
	/**
	 * Splits on commas and spaces, so "a, b,c" gives [a, b, c]. Blank input returns the immutable
	 * empty set, which cannot be added to.
	 */
	public static Collection parseNameList(String str) {
		StringTokenizer tok = new StringTokenizer(str, ", ");
		Collection result;
		
		if (tok.hasMoreTokens()) {
			result = new ArrayList();
			do {
				result.add(tok.nextToken());
			} while (tok.hasMoreTokens());
		} else {
			result = Collections.EMPTY_SET;
		}
		return result;
	}
}
