package no.dravivio.bs.esc.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.junit.Before;
import org.junit.Test;

/**
 * The check of the bandwidth profiles per CoS of a UNI in an Ethernet service: a committed rate
 * the port cannot carry is refused with a message in the model.
 */
public class BWPCosValidationTest {

    private static final RID NE = new RID("127.0.0.1");
    private static final MOID UNI = new MOID("no.dravivio.im.vines.es.UNI", "uni:1", NE);

    private WFModel model;
    private ES_BWPCosSettingsImpl bwpCos;
    private Map uniRows;

    @Before
    public void setUp() throws Exception {
        model = new WFModel();
        MOID handler = new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", "esh", NE);
        UNISelectionTableImpl selected = new UNISelectionTableImpl(handler, "EsSelectedUnis", "CREATE_ES_UNI2");
        bwpCos = new ES_BWPCosSettingsImpl(handler, "EsUNI_BWP_COS", "CREATE_ES_BWP2");
        model.add(selected);
        model.add(bwpCos);

        // The UNI, on a fast Ethernet port (100 M = 200 units of 0.5 M), selected for the service.
        AttributeList label = new AttributeList();
        label.add("Id", UNI);
        label.add("PortType", "FE");
        AxxAttributeListEnumConstraint unis = new AxxAttributeListEnumConstraint();
        unis.addValue("1", label, "");
        AxxAttributeListEnum uni = new AxxAttributeListEnum();
        uni.setDynamicConstraint(unis);
        uni.setValue("1");
        AttributeList row = new AttributeList();
        row.add("UNI", uni);
        row.add("TargetRateLimitation", new AxxEnum(4));
        row.add("UsedIngressCir", Integer.valueOf(0));
        selected.getAddMap().put(new MOID("SELECTED_UNI_CLASS", "#0", NE), row);

        uniRows = new HashMap();
        bwpCos.getAddMap().put(UNI, uniRows);
    }

    private void addGroup(String profile, int cir) {
        AxxStringEnumConstraint profiles = new AxxStringEnumConstraint();
        profiles.addValue("0", "none");
        profiles.addValue("zzzz", "private");
        Map pp = new HashMap();
        pp.put("Cir", new InformationRate(Integer.valueOf(cir)));
        AttributeList row = new AttributeList();
        MOID id = new MOID("BWP_COS", "bwpcos:1." + (uniRows.size() + 1), NE);
        row.add("Id", id);
        row.add("IngressBandwidthProfile", new AxxStringEnum(profile, profiles));
        row.add("IngressPPData", pp);
        uniRows.put(id, row);
    }

    @Test
    public void ratesWithinThePortPass() {
        addGroup("zzzz", 120);
        addGroup("zzzz", 80);
        assertTrue(bwpCos.validate());
        assertNull(model.getValue("EsUNI_BWP_Error"));
    }

    @Test
    public void rateAboveThePortIsRefused() {
        addGroup("zzzz", 150);
        addGroup("zzzz", 100);
        assertFalse(bwpCos.validate());
        assertTrue(((String) model.getValue("EsUNI_BWP_Error")).endsWith("CIR is above the maximum rate of the port"));
    }

    @Test
    public void aUNIWithoutAnyProfileIsRefused() {
        addGroup("0", 0);
        assertFalse(bwpCos.validate());
        assertTrue(((String) model.getValue("EsUNI_BWP_Error")).endsWith("At least one ingress group must have profiles set."));
    }
}
