package no.dravivio.bs.esc.v1;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.TableRef;

/**
 * The choice of a bandwidth profile of the NE whose parameters serve as a template (for a private
 * profile, or to check a profile's rates). Choosing one reads its parameters ("Name", "Cir",
 * "Cbs", "Eir", "Ebs", "ColourMode", "CouplingFlag", "RedAdmission") into the data attribute; the
 * ready attribute is false while they are read.
 */
public class PrivateBWPTemplates extends ModelAttribute {

    /** The parameters of a bandwidth profile. */
    static final String[] PROFILE_PARAMS = { "Name", "Cir", "Cbs", "Eir", "Ebs", "ColourMode", "CouplingFlag", "RedAdmission" };

    private static final String ENUM_BWP_INSTANCES = "BANDWIDTH_PROFILE_INSTANCES";

    private final MOID ethServHandler;
    private final String readyAtt;
    private final String dataAtt;

    /**
     * @param ethServHandler the Ethernet services handler of the NE
     * @param readyAtt the attribute that is false while the parameters are read
     * @param dataAtt the attribute that gets the parameters (a Map by name)
     */
    public PrivateBWPTemplates(MOID ethServHandler, String name, String actGroup, String readyAtt, String dataAtt) {
        super(name, actGroup, new AxxStringEnum(ENUM_BWP_INSTANCES, new ContId(ethServHandler.getResourceId().getId())));
        this.ethServHandler = ethServHandler;
        this.readyAtt = readyAtt;
        this.dataAtt = dataAtt;
    }

    /**
     * Chooses a profile (an AxxStringEnum) and reads its parameters.
     */
    public void setValue(Object data) {
        super.setValue(data);
        getModel().set(readyAtt, Boolean.FALSE);
        Map params = new HashMap();
        if (data instanceof AxxStringEnum) {
            params = readProfile(((AxxStringEnum) data).value());
        }
        getModel().set(dataAtt, params);
        getModel().set(readyAtt, Boolean.TRUE);
    }

    /**
     * @return the parameters of the profile of that instance id; rates of 0 when it is not found
     */
    private Map readProfile(String profileId) {
        Map params = new HashMap();
        try {
            // the profile of that index among the rows of the handler's bandwidth profile table
            TableRef table = (TableRef) getManagementServer().getAttribute(ethServHandler, "BandwidthProfile");
            AxxIterator rows = ((AxxMBTableMBean) MBeanProxy.createInstance(table.getMoid(), getManagementServer()))
                .getRowIterator(new String[0]);
            MOID profile = null;
            try {
                while (rows.hasNext() && profile == null) {
                    Object[] next = rows.next_n(25);
                    for (int i = 0; i < next.length && profile == null; i++) {
                        MOID m = ((MoAttributeList) next[i]).getMOID();
                        if (profileId.equals(MOIDUtil.getIndexPart(m))) {
                            profile = m;
                        }
                    }
                }
            } finally {
                rows.close();
            }
            if (profile != null) {
                AttributeList atts = getManagementServer().getAttributes(profile, PROFILE_PARAMS);
                for (int i = 0; i < PROFILE_PARAMS.length; i++) {
                    params.put(PROFILE_PARAMS[i], atts.getValue(PROFILE_PARAMS[i]));
                }
            } else {
                log.warn("No bandwidth profile " + profileId + " on " + ethServHandler.getResourceId());
            }
        } catch (Exception e) {
            log.error("Reading bandwidth profile " + profileId + " failed", e);
        }
        if (params.get("Cir") == null) {
            params.put("Cir", new InformationRate(Integer.valueOf(0)));
        }
        if (params.get("Eir") == null) {
            params.put("Eir", new InformationRate(Integer.valueOf(0)));
        }
        return params;
    }
}
