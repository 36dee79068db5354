/*
 * Runs the MCN workflow on top of the generic WFEngineImpl. Setting NE may also default the system
 * mode, validate completes four activities as soon as their key attribute is present, and
 * getNEConfiguration builds a summary map, either from a reporting model or from the engine's own
 * attributes plus a branding flag.
 */
package no.dravivio.bs.mcn;

import java.util.Map;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.mcn.ne.AXXEDGE_2_0;
import no.dravivio.bs.mcn.ne.MCNModel;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.im.common.wfm.oldimpl.NeConfigReporter;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.funcfac.FunctionException;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;

public class MCNEngineImpl extends WFEngineImpl implements MCNEngine {
    public String getProcessDefinitionName() {
        return WORKFLOW_ID;
    }

    /**
     * Builds a new two-element array on every call: MCNModel and AXXEDGE_2_0.
     */
    public Class[] getSupportedModels() {
        Class[] cls = {MCNModel.class, AXXEDGE_2_0.class};
        return cls;
    }

    @Override
    public void set(String id, Object value) throws SystemException {
        // The base set runs first, so NE is stored before the ipun check. The nested
        // set(ATT_SYSMODE) re-enters this method but stops at the id test, because its id is not
        // NE. For NEs without ipun, the system mode is left unchanged.
        super.set(id, value);
        if (id.equals("NE")) {
            MOID ne = (MOID) value;
            // IP unnumbered capable elements default to the IP unnumbered system mode
            if (getManagementServer().isEnabled(ne, "ipun")) {
                set(ATT_SYSMODE, VAL_MODE_IPUNNUMBERED);
            }
        }
    }

    @Override
    public void validate(Activity act) {
        // When an activity's attribute is missing, e.g. ACT_SYSTEM_MODE with ATT_SYSMODE unset,
        // the chain falls through to super.validate.
        String actId = act.getId();
        if (actId.equals(ACT_SELECT_NETWORK_ELEMENT) && isAttributeSet("NE")) {
            act.setState("OK");
        } else if (actId.equals(ACT_SYSTEM_MODE) && isAttributeSet(ATT_SYSMODE)) {
            act.setState("OK");
        } else if (actId.equals(ACT_MANAGEMENT_PORT) && isAttributeSet(ATT_MGTPORT)) {
            act.setState("OK");
        } else if (actId.equals(ACT_DCC_CHANNELS) && isAttributeSet(ATT_DCCTABLE)) {
            act.setState("OK");
        } else {
            super.validate(act);
        }
    }

    @Override
    public Map getNEConfiguration(WFModel model) {
        // Rows are added to the map returned by the base class, so that map must be modifiable.
        Map m = super.getNEConfiguration(model);
        if (model instanceof NeConfigReporter) {
            m.putAll(((NeConfigReporter) model).getNeConfiguration());
        } else {
            IMAttribute mgtAtt = (IMAttribute) getAttribute(ATT_MGTPORT);
            if (mgtAtt != null) {
                AxxEnum mgtVal = (AxxEnum) mgtAtt.getValue();
                m.put("Management Port", mgtVal.getLabel());
            }
            // A FunctionException only drops the OSI License row; the rows before and after it are
            // still added.
            try {
                FunctionFactoryMBean funFac = (FunctionFactoryMBean) BSLookup.getFunctionFactoryMBean();
                Boolean osiSup = (Boolean) funFac.getValue("BRANDING_PROPERTIES", "OSI_SUPPORTED");
                if (osiSup.equals(Boolean.TRUE)) {
                    m.put("OSI License", model.isFeatureEnabled("osi") ? "Yes" : "No");
                }
            } catch (FunctionException e) {
                // ignore
            }
            String t = model.getNEType();
            // NEs of type AXXLINK, AXXLINK_IP and AXX155_R2 never get RIP or OSPF rows.
            if (!(t.equals("AXXLINK") || t.equals("AXXLINK_IP") || t.equals("AXX155_R2"))) {
                String sysMode = (String) get(ATT_SYSMODE);
                // A null system mode counts as not IP unnumbered. For example, MODE_IPOSI or null
                // adds the rows, while MODE_IPUNNUMBERED omits them.
                if (sysMode == null || !sysMode.equals(MCNEngine.VAL_MODE_IPUNNUMBERED)) {
                    IMAttribute ripAtt = (IMAttribute) getAttribute("RIP");
                    if (ripAtt != null) {
                        AxxEnum ripVal = (AxxEnum) ripAtt.getValue();
                        // An enum value of 1 reports Yes; any other value, e.g. 0, reports No.
                        m.put("RIP Enabled", ripVal.value() == 1 ? "Yes" : "No");
                    }
                    IMAttribute ospfAtt = (IMAttribute) getAttribute("OSPF");
                    if (ospfAtt != null) {
                        AxxEnum ospfVal = (AxxEnum) ospfAtt.getValue();
                        m.put("OSPF Enabled", ospfVal.value() == 1 ? "Yes" : "No");
                    }
                }
            }
        }
        return m;
    }
}
