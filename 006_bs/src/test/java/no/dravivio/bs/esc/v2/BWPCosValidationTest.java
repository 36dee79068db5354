package no.dravivio.bs.esc.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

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
        AttributeList row = selection(UNI, "FE");
        row.add("TargetRateLimitation", new AxxEnum(4));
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
    public void eachUNIIsCheckedAgainstItsOwnPortInTheFirstGenerationTable() throws Exception {
        // two UNIs selected, the GE one shown last; the FE one has 150 M ingress CIR
        WFModel v1Model = new WFModel();
        MOID handler = new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", "esh", NE);
        no.dravivio.bs.esc.v1.UNISelectionTableImpl selected =
            new no.dravivio.bs.esc.v1.UNISelectionTableImpl(handler, "EsSelectedUnis", "CREATE_ES_UNI1");
        no.dravivio.bs.esc.v1.ES_BWPCosSettingsImpl v1BwpCos =
            new no.dravivio.bs.esc.v1.ES_BWPCosSettingsImpl(handler, "EsUNI_BWP_COS", "CREATE_ES_BWP");
        v1Model.add(selected);
        v1Model.add(v1BwpCos);
        MOID feUni = new MOID("no.dravivio.im.vines.es.UNI", "uni:2", NE);
        selected.getAddMap().put(new MOID("SELECTED_UNI_CLASS", "#0", NE), selection(feUni, "FE"));
        MOID current = new MOID("SELECTED_UNI_CLASS", "#1", NE);
        selected.getAddMap().put(current, selection(UNI, "GE"));
        v1Model.add(new no.dravivio.im.common.wfm.oldimpl.ModelAttribute("EsCurrentBWPUNI", "CREATE_ES_BWP", current));
        Map rows = new HashMap();
        rows.put("in", v1Group(1, 300));
        rows.put("eg", v1Group(2, 100));
        v1BwpCos.getAddMap().put(feUni, rows);
        assertFalse(v1BwpCos.validate());
        assertTrue(((String) v1Model.getValue("EsUNI_BWP_Error")).endsWith("CIR is above the maximum rate of the port"));
    }

    @Test
    public void firstGenerationRowsAreMadeFromTheGroupsOfTheChosenCosProfile() throws Exception {
        // the NE's CoS profiles "0" and "1", profile 1 of two groups
        final MOID profile = new MOID("test.CosProfile", "cosp:1", NE);
        final MOID[] profiles = {new MOID("test.CosProfile", "cosp:0", NE), profile};
        WFModel v1Model = new WFModel();
        v1Model.setManagementServer((ManagementServer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ManagementServer.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getAttribute") && "CosProfile".equals(args[1])) {
                        return new TableRef(new MOID("no.dravivio.mgt.AxxMBTable", "cosProfiles", NE));
                    } else if (method.getName().equals("getAttribute") && "Rows".equals(args[1])) {
                        return profiles;
                    } else if (method.getName().equals("getAttribute") && profile.equals(args[0])) {
                        return new CosValueGroups(new int[] {1, 2});
                    }
                    return null;
                }
            }));
        MOID handler = new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", "esh", NE);
        no.dravivio.bs.esc.v1.UNISelectionTableImpl selected =
            new no.dravivio.bs.esc.v1.UNISelectionTableImpl(handler, "EsSelectedUnis", "CREATE_ES_UNI1");
        no.dravivio.bs.esc.v1.ES_BWPCosSettingsImpl v1BwpCos =
            new no.dravivio.bs.esc.v1.ES_BWPCosSettingsImpl(handler, "EsUNI_BWP_COS", "CREATE_ES_BWP");
        v1Model.add(selected);
        v1Model.add(v1BwpCos);
        // a UNI limited per EVC and CoS with profile 1 chosen, no EVCs yet
        AttributeList row = selection(UNI, "FE");
        row.add("TargetRateLimitation", new AxxEnum(4));
        row.add("NoOfConfiguredEVCs", Integer.valueOf(0));
        row.add("CosProfile", new AxxStringEnum("1"));
        MOID current = new MOID("SELECTED_UNI_CLASS", "#0", NE);
        selected.getAddMap().put(current, row);
        v1Model.add(new no.dravivio.im.common.wfm.oldimpl.ModelAttribute("EsCurrentBWPUNI", "CREATE_ES_BWP", current));
        v1BwpCos.validate();
        // an ingress row per group and the egress row
        assertEquals(3, ((Map) v1BwpCos.getAddMap().get(UNI)).size());
    }

    private static AttributeList selection(MOID uniMoid, String portType) {
        AttributeList label = new AttributeList();
        label.add("Id", uniMoid);
        label.add("PortType", portType);
        AxxAttributeListEnumConstraint unis = new AxxAttributeListEnumConstraint();
        unis.addValue("1", label, "");
        AxxAttributeListEnum uni = new AxxAttributeListEnum();
        uni.setDynamicConstraint(unis);
        uni.setValue("1");
        AttributeList row = new AttributeList();
        row.add("UNI", uni);
        row.add("UsedIngressCir", Integer.valueOf(0));
        return row;
    }

    /** A first generation row of that direction (1 ingress, 2 egress) with a private profile. */
    private static AttributeList v1Group(int direction, int cir) {
        AxxStringEnumConstraint profiles = new AxxStringEnumConstraint();
        profiles.addValue("0", "none");
        profiles.addValue("zzzz", "private");
        profiles.addValue("1", "ctp");
        Map pp = new HashMap();
        pp.put("Cir", new InformationRate(Integer.valueOf(cir)));
        pp.put("Eir", new InformationRate(Integer.valueOf(0)));
        AttributeList row = new AttributeList();
        row.add("Direction", new AxxEnum(direction));
        row.add("Bandwidth", new AxxStringEnum("zzzz", profiles));
        row.add("ColourToPriorityMapping", new AxxStringEnum("1", profiles));
        row.add("PPData", pp);
        return row;
    }

    @Test
    public void aUNIWithoutAnyProfileIsRefused() {
        addGroup("0", 0);
        assertFalse(bwpCos.validate());
        assertTrue(((String) model.getValue("EsUNI_BWP_Error")).endsWith("At least one ingress group must have profiles set."));
    }
}
