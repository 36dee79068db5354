package no.dravivio.im.AXXEDGE.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;

/**
 * Port reference that, for a DCC mapped to an active MSP, swaps the DCC's slot and port for those
 * of the MSP's protection unit.
 */
public class ActivePortReferenceAttribute extends PortReferenceAttribute {
    private static Logger log = Logger.getLogger();

    /**
     * Constructor
     */
    public ActivePortReferenceAttribute() {
    }

    public Object getAttribute(MOID moid, String attribute,
            AttributeList allAttr, MBeanContext context) {
        String res = (String) super.getAttribute(moid, attribute, allAttr,
                context);
        // Only values starting with "DCC-" are rewritten; all others are returned unchanged.
        if (res.startsWith("DCC-")) {
            // this is a DCC, which shall be represented by the MSP it is mapped
            // to for fetching alarms and other operational data.

            // find "slot.port" pair from DCC description
            Pattern p = Pattern.compile("\\d{1,2}");
            Matcher m = p.matcher(res);
            m.find();
            String slot = m.group();
            m.find();
            String port = m.group();

            // Try to find the MSP this DCC is mapped to
            MOID query = new MOID("no.dravivio.im.AXXEDGE.sdh.MSP", "msp:"
                    + slot + "." + port, context.getResource().getRID());
            MOIDList qres = context.getManagementServer().queryMBeans(query);

            // check that we have results
            if (qres.size() > 0) {
                try {
                    // Only the first matching MSP is used.
                    MOID msp = (MOID) qres.get(0);

                    // Get the status and "protection slot.port" from the MSP
                    AttributeList attlist = context.getManagementServer()
                            .getAttributes(msp,
                                    new String[] { "Status",
                                            "ProtectionSlotAndPort" });

                    // if status is active, replace this DCC with
                    // the relevant port for fetching alarms etc.
                    AxxEnum status = (AxxEnum) attlist.getAttribute("Status")
                            .getValue();
                    if (status.value() == 2) {
                        StringBuffer newres = new StringBuffer();
                        String slotport = attlist.getAttribute(
                                "ProtectionSlotAndPort").getValue().toString();
                        // ProtectionSlotAndPort must split into at least two dot-separated parts.
                        String[] sp = slotport.split("\\.");
                        // Resetting the matcher lets the same two numbers be replaced in place.
                        // With protection "4.1", "DCC-3.12" becomes "DCC-4.1".
                        m.reset();
                        for (int i = 0; i <= 1; i++) {
                            m.find();
                            m.appendReplacement(newres, sp[i]);
                        }
                        m.appendTail(newres);

                        // replace the DCC info with slot + port of protection
                        // unit
                        res = newres.toString();
                    }

                } catch (OperationException e) {
                    // On a lookup failure the warning is logged and the original DCC text is
                    // returned.
                    log.warn(e, e);
                } catch (MBeanException e) {
                    log.warn(e, e);
                }
            }
        }
        return res;
    }

}
