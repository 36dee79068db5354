/*
 * Runs the COM workflow on top of WFEngineImpl. It takes its process definition name from
 * WORKFLOW_ID, lists the model classes it accepts, and adds alarm and slot entries to the base NE
 * configuration summary. Reaching SUMMARY while modified posts COMPLETE instead of switching
 * activity.
 */
package no.dravivio.bs.com;

import java.util.Map;

import no.dravivio.bs.com.ne.AXXCONNECT;
import no.dravivio.bs.com.ne.AXXMETRO;
import no.dravivio.bs.com.ne.COMModel;
import no.dravivio.bs.com.ne.OMS846;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.GenericActivity;
import no.dravivio.im.common.wfm.oldimpl.NeConfigReporter;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.im.common.wfm.oldimpl.WFModel;

public class COMEngineImpl extends WFEngineImpl implements COMEngine {

  public String getProcessDefinitionName() {
    return WORKFLOW_ID;
  }

  @Override
  protected Map getNEConfiguration(WFModel model) {
    Map m;
    m = super.getNEConfiguration(model);

    try {
      if (model instanceof NeConfigReporter) {
        // Model-supplied entries are merged after the base entries, so on a shared key the model's
        // value replaces the base value.
        m.putAll(((NeConfigReporter) model).getNeConfiguration());
      } else {
        AxxEnum masterEnabled = (AxxEnum) get(ATT_MASTER_ALARM_REPORTING);
        m.put("Master Alarm Reporting",masterEnabled.getLabel());

        // Each slot adds two entries; for slot id "Slot 1" the keys are "Installed Module (Slot
        // 1)" and "Service State (Slot 1)".
        String [] allSlotIds = (String[]) get(ATT_ALL_SLOTS);
        for (int i = 0; i < allSlotIds.length; i++) {
          String slotId = allSlotIds[i];
          AxxEnum instMod = (AxxEnum) get(slotId,ATT_INSTALLED_MODULE);
          m.put("Installed Module ("+slotId+")", instMod.getLabel());
          AxxEnum servState = (AxxEnum) get(slotId,ATT_SERVICE_STATE);
          m.put("Service State ("+slotId+")", servState.getLabel());
        }
      }

      return m;

    } catch (Exception e) {
      // Any failure, such as a missing or wrongly typed attribute, is rethrown unchecked with the
      // original exception as its cause.
      throw new RuntimeException(e);
    }
  }

  public Class[] getSupportedModels() {
    Class [] cls = new Class[] {
        AXXCONNECT.class,
        OMS846.class,
        AXXMETRO.class,
        COMModel.class
    };

    return cls;
  }

  @Override
  public synchronized void setCurrentActivity(String currentActivity) throws SystemException {
    if (currentActivity.equals("SUMMARY") && isModified()) {
      postWorkflowState("COMPLETE");
    } else {
      super.setCurrentActivity(currentActivity);
    }
  }   

  public void validateWorkflowState(Map map, GenericActivity activity) {
    // Do nothing!
  }
  
  @Override
  public void validate(Activity act) {
    String actId = act.getId(); 
    // If NE is already set, network element selection is marked OK without the base validation;
    // every other case goes to super.validate.
    if (actId.equals("SELECT_NETWORK_ELEMENT") && isAttributeSet("NE")) {
      act.setState("OK");    
    }    else {
      super.validate(act);
    }
  }  
  
}
