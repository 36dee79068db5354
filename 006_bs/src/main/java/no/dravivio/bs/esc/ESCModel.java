package no.dravivio.bs.esc;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * The model of the Ethernet service workflow (ESC): the task chosen ("SelectedTask": create a UNI
 * or create an Ethernet service) and the attributes of the task, given by the model of the NE's
 * generation.
 */
public abstract class ESCModel extends WFModel {

    public ESCModel() throws MBeanException {
    }

    /**
     * @return the tasks: 1 "UNI" (create a UNI), 2 "ES" (create an Ethernet service); UNI chosen
     */
    public static AxxEnum getTaskSelectionEnum() {
        AxxEnumConstraint tasks = new AxxEnumConstraint();
        tasks.addValue(ESCEngine.TASK_UNI_N, ESCEngine.TASK_UNI, "Create a UNI");
        tasks.addValue(ESCEngine.TASK_ES_N, ESCEngine.TASK_ES, "Create an Ethernet service");
        return new AxxEnum(ESCEngine.TASK_UNI_N, tasks);
    }

    /**
     * Adds the NE and the task selection.
     */
    protected void initAttributes() throws MBeanException {
        super.initAttributes();
        add(new ModelAttribute(ESCEngine.ATT_SELECTED_TASK, ESCEngine.ACT_TASK_SELECTION, getTaskSelectionEnum(), true));
    }

    /**
     * @return the summary (HTML) of the Ethernet service to create
     */
    public abstract String generateESSummary();

    /**
     * @return the summary (HTML) of the UNI to create
     */
    public abstract String generateUNISummary();

    /**
     * @return the Ethernet services handler of the NE, null (logged) if it has none
     */
    protected MOID getEthernetServicesHandler() {
        MOID rc = IMLookup.queryOne(new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, getResourceId()));
        if (rc == null) {
            log.error("Unable to find Ethernet Services Handler instance...");
        }
        return rc;
    }

    /**
     * @return true if no UNI of the NE has the name (the names in "USED_UNI_NAMES")
     */
    public boolean checkUniqueUNIIdentifier(String uniname) {
        String[] used = (String[]) getValue("USED_UNI_NAMES");
        for (int i = 0; used != null && i < used.length; i++) {
            if (uniname.equals(used[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if no Ethernet service (EVC) of the NE has the identifier; the labels of
     *         ALL_EVC_IDENTIFIERS read "&lt;prefix&gt; - &lt;identifier&gt;"
     */
    public boolean checkUniqueEVCIdentifier(String identifier) {
        AxxEnum evcs = new AxxEnum("ALL_EVC_IDENTIFIERS", new ContId(getResourceId().getId()));
        AxxEnum[] values = ((AxxEnumConstraint) evcs.getConstraint()).getAxxValueSet();
        for (int i = 0; i < values.length; i++) {
            String lbl = values[i].getLabel();
            if (identifier.equals(lbl.substring(lbl.indexOf(" - ") + 3))) {
                return false;
            }
        }
        return true;
    }
}
