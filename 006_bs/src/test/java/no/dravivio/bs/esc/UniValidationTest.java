package no.dravivio.bs.esc;

import static org.junit.Assert.assertEquals;

import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.MBeanException;

import org.junit.Before;
import org.junit.Test;

/**
 * The ESC engine's check of a new UNI (activity CREATE_UNI1): with a port and an untagged VLAN
 * chosen, a new name makes it OK, the name of an existing UNI is an error.
 */
public class UniValidationTest {

    /** A model holding the attributes the check reads, as ESCModelV1 names them. */
    static class UniModel extends ESCModel {
        UniModel() throws MBeanException {
            super();
        }

        protected void initAttributes() throws MBeanException {
            super.initAttributes();
            AxxAttributeListEnum port = new AxxAttributeListEnum();
            port.setValue("0301");
            add(new ModelAttribute(ESCEngine.ATT_UNI_NAME, ESCEngine.ACT_CREATE_UNI_BASIC_v1, ""));
            add(new ModelAttribute(ESCEngine.ATT_UNI_PORT, ESCEngine.ACT_CREATE_UNI_BASIC_v1, port));
            add(new ModelAttribute(ESCEngine.ATT_UNI_PORT_OK, ESCEngine.ACT_CREATE_UNI_BASIC_v1, Boolean.TRUE));
            add(new ModelAttribute(ESCEngine.ATT_UNI_UNTAGGED_VLAN, ESCEngine.ACT_CREATE_UNI_BASIC_v1, Integer.valueOf(1)));
            add(new ModelAttribute("USED_UNI_NAMES", ESCEngine.ACT_CREATE_ES_BASIC, new String[] {"uni-a"}));
        }

        public String generateESSummary() {
            return "";
        }

        public String generateUNISummary() {
            return "";
        }
    }

    private ESCEngineImpl engine;

    @Before
    public void setUp() throws Exception {
        engine = new ESCEngineImpl();
        engine.setModel(new UniModel());
    }

    private String state() {
        return engine.getActivity(ESCEngine.ACT_CREATE_UNI_BASIC_v1).getState();
    }

    @Test
    public void nameOfAnExistingUniIsAnError() throws Exception {
        engine.set(ESCEngine.ATT_UNI_NAME, "uni-b");
        assertEquals(Activity.STATE_OK, state());
        engine.set(ESCEngine.ATT_UNI_NAME, "uni-a");
        assertEquals(Activity.STATE_ERROR, state());
    }
}
