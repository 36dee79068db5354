package no.dravivio.im.common.wfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.ServiceModel;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.junit.Before;
import org.junit.Test;

/**
 * Activity and workflow state transitions of the workflow engine, up to its end state.
 */
public class WorkflowTest {

    static class CountingCommittable extends Committable {
        int commits;
        boolean fail;

        CountingCommittable(String name, String group, Object def) {
            super(name, group, def);
        }

        public boolean commit(IStatusFeedback fb) {
            commits++;
            return fail ? false : super.commit(fb);
        }
    }

    static class TestModel extends ServiceModel {
        CountingCommittable location;

        TestModel() throws MBeanException {
            super();
        }

        protected void initAttributes() {
            add(new ModelAttribute("Name", "BASIC", null, true));
            location = new CountingCommittable("Location", "BASIC", "");
            add(location);
            add(new ModelAttribute("Confirmed", "SUMMARY", null, true));
        }
    }

    /** BASIC is wrong for the name "bad": then nothing after it can be entered. */
    static class TestEngine extends WFEngineImpl {
        public String getProcessDefinitionName() {
            return "TEST";
        }

        public void validate(Activity act) {
            if (act.getId().equals("BASIC") && "bad".equals(get("Name"))) {
                act.setState(Activity.STATE_ERROR);
                disableAllActivitiesAfterActivity("BASIC");
            } else {
                super.validate(act);
            }
        }
    }

    static class Recorder implements PropertyChangeListener {
        final List<String> states = new ArrayList<String>();
        final List<String> attributes = new ArrayList<String>();

        public void propertyChange(PropertyChangeEvent e) {
            if (WFEngine.PROP_WORKFLOW_STATE.equals(e.getPropertyName())) {
                states.add((String) e.getNewValue());
            } else if (!e.getPropertyName().startsWith("wfm.")) {
                attributes.add(e.getPropertyName());
            }
        }
    }

    static class Feedback implements IStatusFeedback {
        int progress;

        public void setStatusText(String text) {
        }

        public void setStatusText(String text, int mode) {
        }

        public void setStatusProgress(int p) {
            progress = p;
        }

        public void setStatus(Object id, Object statusValue) {
        }
    }

    private TestEngine engine;
    private TestModel model;
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        engine = new TestEngine();
        recorder = new Recorder();
        engine.addPropertyChangeListener(recorder);
        model = new TestModel();
        engine.setModel(model);
    }

    private String state(String activity) {
        return engine.getActivity(activity).getState();
    }

    @Test
    public void activitiesComeFromTheModel() {
        Activity[] acts = engine.getActivities();
        assertEquals(2, acts.length);
        assertEquals("BASIC", acts[0].getId());
        assertEquals("SUMMARY", acts[1].getId());
        assertEquals(Activity.STATE_ENABLED, state("BASIC"));
        assertEquals(WFEngine.WF_INCOMPLETE, engine.getWorkflowState());
    }

    @Test
    public void workflowReachesItsEndState() {
        engine.setCurrentActivity("BASIC");
        engine.set("Name", "ne-1");
        assertEquals(Activity.STATE_OK, state("BASIC"));
        assertEquals(Activity.STATE_ENABLED, state("SUMMARY"));
        assertEquals(WFEngine.WF_INCOMPLETE, engine.getWorkflowState());

        engine.set("Location", "lab");
        assertTrue(engine.isModified());
        assertTrue(engine.getModificationSummary().contains("lab"));

        engine.setCurrentActivity("SUMMARY");
        assertEquals("SUMMARY", engine.getCurrentActivity());
        engine.set("Confirmed", Boolean.TRUE);
        assertEquals(WFEngine.WF_COMPLETE, engine.getWorkflowState());

        Feedback fb = new Feedback();
        assertTrue(engine.commit(fb));
        assertEquals(WFEngine.WF_COMMITTED, engine.getWorkflowState());
        assertEquals(1, model.location.commits);
        assertEquals(100, fb.progress);
        assertFalse(engine.isModified());
        assertTrue(recorder.states.contains(WFEngine.WF_COMMITTING));
        assertEquals(WFEngine.WF_COMMITTED, recorder.states.get(recorder.states.size() - 1));
        assertTrue(recorder.attributes.contains("Location"));

        // the end state stays
        engine.set("Name", "other");
        assertEquals(WFEngine.WF_COMMITTED, engine.getWorkflowState());
        // and so does it when the dialog is closed after the commit
        engine.cancel();
        assertEquals(WFEngine.WF_COMMITTED, engine.getWorkflowState());
    }

    @Test
    public void errorDisablesTheFollowingActivities() {
        engine.set("Confirmed", Boolean.TRUE);
        engine.set("Name", "bad");
        assertEquals(Activity.STATE_ERROR, state("BASIC"));
        assertEquals(Activity.STATE_DISABLED, state("SUMMARY"));
        assertEquals(WFEngine.WF_INCOMPLETE, engine.getWorkflowState());

        engine.set("Name", "good");
        assertEquals(Activity.STATE_OK, state("BASIC"));
        assertEquals(Activity.STATE_OK, state("SUMMARY"));
        assertEquals(WFEngine.WF_COMPLETE, engine.getWorkflowState());
    }

    @Test
    public void failedCommitCanBeRepeated() {
        engine.set("Name", "ne-1");
        engine.set("Location", "lab");
        engine.set("Confirmed", Boolean.TRUE);
        model.location.fail = true;
        assertFalse(engine.commit(new Feedback()));
        assertEquals(WFEngine.WF_FAILED, engine.getWorkflowState());
        assertTrue(engine.isModified());

        model.location.fail = false;
        assertTrue(engine.commit(new Feedback()));
        assertEquals(WFEngine.WF_COMMITTED, engine.getWorkflowState());
    }

    // ------------------------------------------------------------------ model chosen by NE type

    public static class EdgeModel extends WFModel {
        public EdgeModel() throws MBeanException {
            super();
        }

        public static String[] getNeTypes() {
            return new String[] {"EDGE_1"};
        }

        protected void initAttributes() throws MBeanException {
            super.initAttributes();
            add(new ModelAttribute("Mode", "MODE", null, true));
        }
    }

    public static class MetroModel extends WFModel {
        public MetroModel() throws MBeanException {
            super();
        }

        public static String[] getNeTypes() {
            return new String[] {"METRO"};
        }
    }

    static class NeEngine extends WFEngineImpl {
        public Class[] getSupportedModels() {
            return new Class[] {MetroModel.class, EdgeModel.class};
        }
    }

    @Test
    public void settingTheNeChoosesTheModel() {
        ManagementServer ms = (ManagementServer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ManagementServer.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getEquipmentType")) {
                            return "EDGE_1";
                        }
                        if (m.getName().equals("getFeatures")) {
                            return new FeatureList();
                        }
                        return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        NeEngine e = new NeEngine();
        e.setManagementServer(ms);
        assertEquals(null, e.getModel());
        // before its model an NE workflow has the activity choosing the NE
        assertEquals(WFModel.ACT_SELECT_NETWORK_ELEMENT, e.getActivities()[0].getId());
        MOID ne = new MOID("test.NE", "ne", new RID("ne-1"));
        e.set(WFEngine.ATT_NE, ne);

        assertTrue(e.getModel() instanceof EdgeModel);
        assertEquals(ne, e.getModel().getNeMoid());
        assertEquals("EDGE_1", e.getModel().getNEType());
        assertTrue(e.isAttributeSet(WFEngine.ATT_NE));
        assertNotNull(e.getAttribute("Mode"));
        assertEquals(Activity.STATE_OK, e.getActivity(WFModel.ACT_SELECT_NETWORK_ELEMENT).getState());
        assertEquals(Activity.STATE_ENABLED, e.getActivity("MODE").getState());
    }
}
