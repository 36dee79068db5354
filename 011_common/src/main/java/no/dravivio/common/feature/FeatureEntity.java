/*
 * Contract for objects that name the feature keys they require, so a FeatureList can decide
 * whether they are enabled.
 */
package no.dravivio.common.feature;

import java.util.Set;

public interface FeatureEntity {
	public Set getFeatureKeys();
    
	public boolean hasFeatureKeys();
    	
	public boolean addFeatureKey(String featureKey);
}
