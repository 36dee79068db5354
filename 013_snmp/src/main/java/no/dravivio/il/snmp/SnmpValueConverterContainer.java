/*
 * Maps OID names to value converters for one adapter type. addOid records the converter type name
 * for each OID. setAdapterType binds the container to the "types" config containers whose source
 * name ends in "<typeId>.types.xml". initContainer then stores, under each OID name, the converter
 * found for its type name. A change to the types config calls clear and then init.
 */
package no.dravivio.il.snmp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.config.ConfigUpdateEvent;
import no.dravivio.common.config.ConfigUpdateListener;
import no.dravivio.common.config.SourceId;

public class SnmpValueConverterContainer extends ConfigContainerImpl {
	/**
	 * Maps an OID name to a converter type name, filled by addOid.
	 */
	private HashMap oid2TypeMap = new HashMap();
	private ConfigContainerImpl type2ClassMap = null;
	
	
	public void addOid(String oidName, String vcType) {
		oid2TypeMap.put(oidName, vcType);
	}

	public void setAdapterType(String typeId) {
		// Only the first call that finds a types source builds the map. Later calls are ignored,
		// whatever typeId they pass.
		if (type2ClassMap == null) {
			ConfigManager confmgr = ConfigManager.Default.lookup();
			ConfigTypeManager typemgr = confmgr.getTypeManager("types");
			Set s = typemgr.getContainers();

			Iterator iter = s.iterator();
			while (iter.hasNext()) {
				ConfigContainerImpl cc = (ConfigContainerImpl)iter.next();
				
				
				SourceId sourceId = cc.getSource().getId();
				String fullname = sourceId.getFullName();
				// Example: typeId "foo" matches a source ending "foo.types.xml". The first match
				// becomes the map, and each later match is added as its parent.
				if(fullname.endsWith(typeId + "." + "types" + ".xml")) {
					if (type2ClassMap == null) {
						type2ClassMap = cc;
					} else {
						type2ClassMap.addParent(cc);
					}
				}
			}
			if (type2ClassMap != null)
			type2ClassMap.addConfigUpdateListener(new ConfigUpdateListener() {
				public void configUpdated(ConfigUpdateEvent evt) {
					// When the types config file is changed, we need to rebuild 
					// the containers data structures.					
					SnmpValueConverterContainer.this.clear();
					SnmpValueConverterContainer.this.init();
				}
			});
		}
	}

	/**
	 * Needs setAdapterType to have bound a types container first, since type2ClassMap is read for
	 * every OID. Whatever it returns for the type name of each OID is cast to ValueConverter and
	 * added.
	 */
	public void initContainer() {
		Iterator iter = oid2TypeMap.keySet().iterator();
		while (iter.hasNext()) {
			String oidName = (String) iter.next();
			ValueConverter vc = (ValueConverter) type2ClassMap.get(oid2TypeMap.get(oidName));
			add(oidName, vc);
		}
	}

	@Override
	public void clear() {
		// Also empties the OID list and the bound types container.
		super.clear();
		oid2TypeMap.clear();

		if(type2ClassMap != null)
			type2ClassMap.clear();
		
	}
}
