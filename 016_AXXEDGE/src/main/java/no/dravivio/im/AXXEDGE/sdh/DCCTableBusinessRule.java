/*
 * Rule on the Mode attribute. When userData reads "save" in any letter case, it re-announces the
 * current attributes of the MO in DCC2Moid by firing a value-change event with a null old value
 * for each attribute except Id. It always returns null.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.Logger;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.rule.AbstractDefaultRule;
import no.dravivio.mgt.rule.event.AttributeValueChangeEvent;
import no.dravivio.mgt.rule.inf.IContextProvider;

public class DCCTableBusinessRule extends AbstractDefaultRule {

	private static final String MODE = "Mode";
  private Logger log   = Logger.getLogger();

	public DCCTableBusinessRule(){
		super(new String[]{MODE}, MODE);
    setReturnSynchronousResult(false);
	}
  
	public AttributeList evaluate(Object sourceContext, AttributeList list, IContextProvider callback, Object userData){
    // String.valueOf turns null userData into "null", so a missing userData just skips the work.
    String p = String.valueOf(userData);
    if ("save".equalsIgnoreCase(p)) {
      MOID dcc2 = (MOID) list.getValue("DCC2Moid");
      // Without a DCC2Moid entry no events are fired.
      if (dcc2 != null) {
        ManagementServer ms = IMLookup.getMS();
        try {
          AttributeList protAtts = ms.getAttributes(dcc2, null);
          for (String attName : protAtts.getNames()) {
            if (!"Id".equals(attName)) {
            AttributeValueChangeEvent event = new AttributeValueChangeEvent(
                                      dcc2, attName, null, protAtts.getValue(attName)
                                      );
              firePropertyChange(event);
            }
          }
          
        } catch (Exception e) {
          log.debug("Failed getting prot atts for "+dcc2, e);
        }
      }
    }
    return null;
	}
}
