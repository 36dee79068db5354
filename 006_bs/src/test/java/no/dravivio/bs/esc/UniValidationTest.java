package no.dravivio.bs.esc;

import static org.junit.Assert.assertEquals;

import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.MBeanException;

import org.junit.Before;
import org.junit.Test;

/**
 * The ESC engine's check of a new UNI (activity CREATE_UNI1): with a port and an untagged VLAN
 * chosen, a new name makes it OK, the name of an existing UNI is an error. Its check of a service's
 * transport (CREATE_ES_TRANSPORT): a VLAN id that is no number is an error and keeps the commit
 * (SUMMARY) disabled.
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
            // a VLAN transport (type 2) over a port of the NE
            AxxAttributeListEnum transport = new AxxAttributeListEnum();
            transport.setValue("3.2.0");
            add(new ModelAttribute(ESCEngine.ATT_ES_TRANPORTTYPE, ESCEngine.ACT_CREATE_ES_TRANSPORT, new AxxEnum(2)));
            add(new ModelAttribute(ESCEngine.ATT_ES_TRANPORT, ESCEngine.ACT_CREATE_ES_TRANSPORT, transport));
            add(new ModelAttribute(ESCEngine.ATT_ES_VLANID, ESCEngine.ACT_CREATE_ES_TRANSPORT, ""));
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

    @Test
    public void nonNumericVlanOfTheTransportKeepsTheCommitDisabled() throws Exception {
        engine.setCurrentActivity(ESCEngine.ACT_CREATE_ES_TRANSPORT);
        engine.set(ESCEngine.ATT_ES_VLANID, "abc");
        assertEquals(Activity.STATE_ERROR, engine.getActivity(ESCEngine.ACT_CREATE_ES_TRANSPORT).getState());
        assertEquals("commit offered", Activity.STATE_DISABLED, engine.getActivity("SUMMARY").getState());
    }
}
