/*
 * Walks each context from the provider and prints its object ID to standard output, plus a marker
 * line when the ID equals "alarmPort:1". It changes no attribute and always returns null.
 */
package no.dravivio.bs.rule;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.AbstractDefaultRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

public class DeviceChildrenViewTest extends AbstractDefaultRule {
	private final static String SOURCE = "*";
	private final static String DESTINATION = "alarmPort:1";

	@Override
	public String getDestinationAttributeName() {
		return DESTINATION;
	}

	public String[] getSourceAttributeNames() {
		return new String[]{SOURCE};
	}

	public AttributeList evaluate(Object ctx, AttributeList list,
								  IContextProvider contextProvider, Object userData) {


		Object[] test = contextProvider.getContexts();
		for (int i = 0; i < test.length; i++) {
			// Contexts whose MOID resolves to null are skipped by both checks.
			MOID id = contextProvider.getMOID(test[i]);
			if(id != null && id.getObjectId().getId().equals(DESTINATION)){
				System.out.println("FoundalarmPort:1") ;
			}
			if (id != null) {
				System.out.println(id.getObjectId());
			}

		}

		return null;
	}
}
