/*
 * Answers cross-connect queries for the channels under one WAN port. The port MOID comes from the
 * where clause's Id, or from Port when Id is absent; slot and port numbers are parsed from its
 * index positions 1 and 2. The port's children are found through the AXXRelation parent/child
 * relation, and if the first child is a VC group, that group's children are used instead. Each
 * channel becomes one row holding Id, Slot, Port and an A endpoint, and when nothing is found the
 * result is an empty iterator.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

public class WanChHandler extends AbstractXcTypeHandler implements IMC, Constants {
    private MBeanContext context = null;

    public WanChHandler(MBeanContext context) {
        this.context = context;
    }

    public AxxIterator query(String[] select, IWhere w) {
        AxxIterator it = new EmptyIterator();
        try {
            // The where clause must be an AttributeList. Any exception raised in this block,
            // including the missing-port one, is rethrown wrapped as "Could not read WAN
            // channels".
            AttributeList where = (AttributeList) w;
            MOID eosPort = (MOID) where.getValue("Id");
            if (eosPort == null) {
                eosPort = (MOID) where.getValue("Port");
                if (eosPort == null)
                    throw new ApplicationException("No WAN port is selected");
            }
            // Index position 1 of the port MOID is taken as the slot and position 2 as the port.
            Integer slotNr = new Integer(MOIDUtil.parseIntIndexAt(eosPort, 1));
            Integer portNr = new Integer(MOIDUtil.parseIntIndexAt(eosPort, 2));

            // Find the Slot
            RID rid = context.getResource().getRID();
            MOID slot = new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:" + slotNr, rid);
            RelationService rs = context.getRelationService();
            rs.getReferencedMBeans("AXXRelation", "parent", slot, "child", null);
            RelationResult[] res = rs.getReferencedMBeans("AXXRelation", "parent", eosPort, "child", null);

            // find channels: if EOS port is configured; fetch channels from eos port -> otherwise; check for vc-group -> fetch channels from vc-group.
            if (res.length > 0) {
                MOID vcGroupOrChannel = res[0].getMOID();
                // Only the first child is inspected. A VC group is expanded exactly one level, and
                // otherwise the port's own children are taken as the channels.
                if (isVcGroup(vcGroupOrChannel)) {
                    // expand vcgroup
                    res = rs.getReferencedMBeans("AXXRelation", "parent", vcGroupOrChannel, "child", null);
                }
                if (res.length > 0) {
                    List al = new ArrayList();
                    // add all channels
                    for (int i = 0; i < res.length; i++) {
                        RelationResult result = res[i];
                        AttributeList l = new AttributeList();

                        MOID vcCh = result.getMOID();
                        l.add("Id", vcCh);
                        l.add("Slot", slotNr);
                        l.add("Port", portNr);
                        // The A endpoint is derived from the channel's own MOID, so it identifies
                        // the channel and not the port.
                        SPCBKLM tpA = new SPCBKLM(vcCh);
                        l.add("A", tpA);

                        al.add(l);
                    }
                    it = new AxxIteratorWrapper(al.iterator());
                }
            }

        } catch (Exception e) {
            throw new ApplicationException("Could not read WAN channels", e);
        }
        return it;
    }

    /**
     * A MOID counts as a VC group only by its object id prefix "vcgroup:".
     */
    private boolean isVcGroup(MOID vcGroupOrChannel) {
        String oid = vcGroupOrChannel.getObjectId().getId();
        return oid.startsWith("vcgroup:");
    }

    @Override
    public AttributeList getAttributes(MOID moid, String[] attributes) {
        throw new UnsupportedOperationException("Not implemented.");
    }
}
