/*
 * Resolves a UIClassInfo for a key and caches each non-null result in this instance. An entry
 * defined in the container itself goes to the base resolver. An entry missing there is taken from
 * the first included container that has it. Such an entry then has its attributes reordered by
 * every included definition that sets useOrdering, and takes splitNames from the included
 * definitions.
 */
package no.dravivio.mgt.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.config.AbstractInheritanceResolver;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;

public class UIClassInheritanceResolver extends
		AbstractInheritanceResolver<UIClassInfo> {

	/**
	 * Never cleared, so a key resolves only once per resolver instance. Null results are not
	 * stored, so a key that resolved to null is looked up again next time.
	 */
	private Map<Object, UIClassInfo> cache = new HashMap<Object, UIClassInfo>();

	/**
	 * Gives a new resolver with an empty cache each time, not a shared one.
	 */
	public UIClassInheritanceResolver getInstance() {
		return new UIClassInheritanceResolver();
	}

	/**
	 * When both are present, the parent's attributes are added into the child's set and the child
	 * object itself is changed and returned. If either side is null, the other is returned as is.
	 */
	public UIClassInfo merge(UIClassInfo orig, UIClassInfo parent) {
		UIClassInfo result;
    	if (orig == null) {
    		result = parent;
    	}else if (parent == null) {
			result = orig;
		} else {
			UIClassInfo origClass = orig;
			UIClassInfo parentClass = parent;
			UIAttributeInfoSet parentAttributes = parentClass
					.getAttributes();
			if (parentAttributes != null) {
				UIAttributeInfoSet origAttributes = origClass
						.getAttributes();
				if (origAttributes == null) {
					origAttributes = new UIAttributeInfoSet();
				}
				UIAttributeInfo attribute;
				for (Iterator<UIAttributeInfo> iter = parentAttributes.values()
						.iterator(); iter.hasNext(); origAttributes
						.add(attribute)) {
					attribute = iter.next();
				}

				origClass.setAttributes(origAttributes);
			}
			result = origClass;
		}
		return result;
	}
    public UIClassInfo resolve(Object key, UIClassInfo ent, ConfigContainerImpl<UIClassInfo> cont) {
    	boolean rootClass = false;
    	UIClassInfo result = null; 
    	if (cache.containsKey(key)) {
    		result = cache.get(key);
    	} else {
    		if (ent == null) {
    			// Not defined locally: take the first definition among the included containers
    			for (ConfigContainer<UIClassInfo> included : cont.getIncluded()) {
    				ConfigContainerImpl<UIClassInfo> parent = (ConfigContainerImpl<UIClassInfo>) included;
    				UIClassInfo includedInfo = parent.get(key);
    				if (includedInfo != null) {
    					rootClass = true;
    					result = includedInfo;
    					break;
    				}
    			}
    		} else {
    			result = super.resolve(key, ent, cont);
    		}
    		// Reordering only happens for entries taken from an included container. Locally
    		// defined entries skip it.
    		if (rootClass) {
    			UIAttributeInfoSet orderAttributes = new UIAttributeInfoSet();
    			// This is the object held by the included container, so the reordering below
    			// changes that container's entry in place.
    			UIClassInfo unorderedResult = result;
 		     	UIClassInfo uiClassInfo = null;
 		    	UIAttributeInfo uiAttributeInfo = null;
    			for (ConfigContainer<UIClassInfo> included : cont.getIncluded()) {
    				ConfigContainerImpl<UIClassInfo> parent = (ConfigContainerImpl<UIClassInfo>) included;
    				uiClassInfo = parent.get(key);
    				// Each ordering definition lists names, and the matching attributes are taken
    				// from the result in that order. Unlisted ones are appended after. For
    				// example, an order of [b, a] over attributes a, b, c gives b, a, c.
    				if (uiClassInfo != null && uiClassInfo.hasUseOrdering()) {
    					if (uiClassInfo.getAttributes() != null) {
    					for (Iterator<String> iterator = uiClassInfo.getAttributes().keySet().iterator(); iterator.hasNext();) {
    						uiAttributeInfo = uiClassInfo.getAttributes().get(iterator.next());
    						String uiAttributeName = uiAttributeInfo.getName();
    						uiAttributeInfo = unorderedResult.getAttributes().getAttributeInfo(uiAttributeName);
    						if (uiAttributeInfo != null) {
    							orderAttributes.add(uiAttributeInfo);
    						}
    					}
    					}
    					// Append the attributes not covered by the ordering
    					if (unorderedResult.getAttributes() != null) {
    					for (Iterator<String> iterator = unorderedResult.getAttributes().keySet().iterator(); iterator.hasNext();) {
    						String unOrderedkey = iterator.next();
    						if (!orderAttributes.containsKey(unOrderedkey)) {
    							uiAttributeInfo = unorderedResult.getAttributes().get(unOrderedkey);
    							if (uiAttributeInfo != null) {
    								orderAttributes.add(uiAttributeInfo);
    							}
    						}
    					}
    					}							
    					unorderedResult.setAttributes(orderAttributes);
    					unorderedResult.setUseOrdering("true");
    					result = unorderedResult;
    				}
    				// The loop keeps going, so a later included container's splitNames replaces an
    				// earlier one's.
    				if (uiClassInfo != null && uiClassInfo.getSplitNames() != null) {
    					result.setSplitNames(uiClassInfo.getSplitNames());
    				}
    			}
    		}    		
    	}
    	if (result != null) {
    		cache.put(key, result);
    	}
    	return result;
    }	
}
