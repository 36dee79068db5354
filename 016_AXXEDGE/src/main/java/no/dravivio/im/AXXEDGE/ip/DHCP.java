/*
 * Device MBean for DHCP settings that asks the user about a device restart after the after-reset
 * connection limit is written. Only the setter sets promptUser to true, and setAttributes clears
 * it before delegating, so the prompt follows only a call in which that setter ran. The prompt
 * sends the user callback a message plus two choices: set "Restart" to 1 on this same object, or
 * do nothing.
 */
package no.dravivio.im.AXXEDGE.ip;

import java.util.ArrayList;

import no.dravivio.common.msg.Msg;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

/**
 * <p>Title: DHCP</p>
 * <p>Description: Handles custom behaviour of the DHCP.</p>
 *
 */
public class DHCP extends DefaultDynamicMBean{
  private static final String ATTR_CONN_AFTER = "DhcpConnectionMaxEntriesAfterReset";
  private static final String ATTR_RESTART    = "Restart";
  private boolean promptUser = false;

  public DHCP(MBeanInfo info) {
    super(info);
  }

  /**
   * The value goes straight to the resource under this object's moid, and the restart question is
   * left for setAttributes to raise once the whole batch is done.
   */
  public void setDhcpConnectionMaxEntriesAfterReset(Integer val) {
    resource.setAttribute(moid, ATTR_CONN_AFTER, val);
    promptUser = true;
  }

  /**
   * Clearing the flag first stops a value written by an earlier call from bringing up the prompt
   * again, and the prompt is raised at most once however many attributes the list holds.
   */
  public synchronized AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException {
    promptUser = false;
    AttributeList retval = super.setAttributes(attributes);
    if(promptUser) {
      propmtForRestart();
    }
    return retval;
  }

/**
 * Prompt user for a device restart if the users wishes to
 * activate the new value.
 */
  private void propmtForRestart() {
    String text = "Device must be restarted before the change has any effect.\n";
    text += "Do you want to restart the device?";

    // Restart device if answer is yes
    AttributeList setAtts = new AttributeList();
    setAtts.add(new Attribute(ATTR_RESTART, new Integer(1)));
    AttributeHolder holder = new AttributeHolder(moid, setAtts, false);
    ArrayList holderList = new ArrayList();
    holderList.add(holder);
    SetAttributesAction saa = new SetAttributesAction();
    saa.setAttributes(holderList);
    MgtActions actions = new MgtActions(new Msg(Msg.USER, 1, text));
    // The restart action is added before the no-op action, and this order gives the choices
    // offered with the message.
    actions.addActions(saa);
    actions.addActions(new NoAction());
    context.getUserContext().getCallback().callback(actions);
  }
}
