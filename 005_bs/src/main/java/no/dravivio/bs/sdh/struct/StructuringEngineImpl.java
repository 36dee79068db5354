package no.dravivio.bs.sdh.struct;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.mgt.MBeanException;

/**
 * Workflow engine of the SDH structuring ("Structuring"), whose model is always a StructuringModel;
 * its activities come in the order of the wizard's steps.
 */
public class StructuringEngineImpl extends WFEngineImpl {

    public static final String WORKFLOW_ID = "Structuring";

    private static final String[] ACTIVITIES = {"WELCOME", "SHOW_EXISTING_STRUCTURE", "SELECT_STRUCTURE", "SUMMARY"};

    public StructuringEngineImpl() {
        super();
        for (int i = 0; i < ACTIVITIES.length; i++) {
            getActivity(ACTIVITIES[i]);
        }
        try {
            StructuringModel model = new StructuringModel();
            model.setManagementServer(getManagementServer());
            setModel(model);
        } catch (MBeanException me) {
            throw new EnvironmentException(-999999999, "Failed to initialize workflow model", me);
        }
    }

    public String getProcessDefinitionName() {
        return WORKFLOW_ID;
    }

    public Class[] getSupportedModels() {
        return new Class[]{StructuringModel.class};
    }

    /**
     * A commit that fails leaves the current activity in ERROR (the wizard keeps Back enabled
     * then, so the choices can be changed and committed again).
     */
    public boolean commit(IStatusFeedback fb) {
        boolean ok = super.commit(fb);
        if (!ok && getCurrentActivity() != null) {
            Activity current = getActivity(getCurrentActivity());
            current.setState(Activity.STATE_ERROR);
            postActivityChange(current);
        }
        return ok;
    }
}
