/*
 * Sends PP cross-connect queries, creation, deletion and attribute access to an XC fabric that is
 * looked up once, at construction, using cross-connect type number 65. A query writes XcType 65
 * into the caller's where list. For an XcWhere it also strips the port-row keys and filters the
 * fabric's rows with either PdhPredicate or SlotPortPredicate. Every query result then gets the
 * fill-empty closure, and the SNCP status closure is added when SncpStatus is selected. create and
 * setAttributes pass the Snc id and description through SncIdUtil before writing. setAttributes
 * first reads the stored Description when only one of the two is supplied.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.pdh.PDHPort;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

import org.apache.commons.collections.Predicate;

/**
 * Handles PP cross connects through the old XC fabric. The "Snc" id and the
 * description are stored together in the "Description" attribute of the
 * fabric.
 */
public class PpXcHandler extends AbstractXcTypeHandler
{
    /* **************************************************************************** *
     * DECLARATIONS
     * **************************************************************************** */

    protected XCFabricMBean fabric;

    /**
     * Used to update sncpstatus.
     */
    protected SncpStatusClosure sncpClosure = null;

    /* *************************************************************************** *
     * CONSTRUCTOR
     * **************************************************************************** */
    public PpXcHandler(MBeanContext context)
    {
        addSupportedClass(PPXC.class.getName());
        // The lookup key carries only the resource's RID. A failed cast throws ClassCastException
        // here, and a null result leaves fabric null, so every later fabric call would throw
        // NullPointerException.
        fabric = (XCFabricMBean) IMLookup.getOldXcFabric(new MOID(null, null,
                context.getResource().getRID()));
        // Column/select metadata comes from the PPCrossConnect class definition, the same class
        // name PpPortHandler uses by default for its rows.
        setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.PPCrossConnect",
                context);
        // This single closure instance is shared by query, getAttributes and setAttributes to add
        // SNCP status to returned lists.
        sncpClosure = new SncpStatusClosure(context);

    }

    /**
     * Preconditions: where must be non-null and must also be an AttributeList, because it is cast
     * and then changed in place; a null select falls back to the default columns.
     */
    public AxxIterator query(String[] select, IWhere where)
    {
        if (where == null)
        {
            throw new IllegalArgumentException(
                    "Need at least layer in where (where==null)");
        }
        else if (select == null)
        {
            select = getDefaultSelectColumns();
        }
        // The caller's where object is modified here, not copied. XcType is overwritten with 65,
        // the same type number create passes to createXC.
        AttributeList list = (AttributeList) where;
        list.set("XcType", Integer.valueOf(65));
        ChainedAxxIterator chain = new ChainedAxxIterator();
        AxxIterator iter = null;
        Predicate predicate = null;
        // Only XcWhere input gets port filtering; any other where goes to the fabric unchanged
        // apart from XcType.
        if (where instanceof XcWhere)
        {
            // A PDHSlotId key means the where came from a PDH slot row of PpPortHandler. It is
            // removed so the fabric query never sees it.
            Attribute pdhSlotAtt = list.removeAttribute("PDHSlotId");
            if (pdhSlotAtt != null)
            {
                // Layer stays in the where list and is also handed to the predicate. If Layer is
                // missing, the constructor's catch swallows the NullPointerException, and no rows
                // are filtered out.
                predicate = new PdhPredicate((MOID) pdhSlotAtt.getValue(),
                        (AxxEnum) list.getValue("Layer"));
            }
            else
            {
                // The predicate is built while Slot and Port are still in the list; the removals
                // below run afterwards on the same list.
                predicate = new SlotPortPredicate(list);
            }
            // These keys match the ones PpPortHandler puts on its rows (Id, Groups, Slot), and are
            // removed before the list is used as the fabric query filter.
            list.removeAttribute("Id");
            list.removeAttribute("Groups");
            list.removeAttribute("SelectInfo");
            // removeAllAttributes is used because a where list may carry more than one Slot entry.
            list.removeAllAttributes("Slot");
            list.removeAttribute("Port");
            iter = fabric.query(0, select, (AttributeList) where);
            iter = new AxxIteratorWrapper(iter, predicate);
        }
        else
        {
            iter = fabric.query(0, select, (AttributeList) where);
        }
        // The fill-empty closure is applied in both branches. The SNCP status closure wraps
        // outside it, so it runs on the already filled rows.
        iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());
        if (isSelected(select, "SncpStatus"))
        {
            iter = new AxxIteratorWrapper(iter, sncpClosure);
        }
        chain.add(iter);
        return chain;
    }

    /**
     * Accepts a row only when its Layer equals the requested layer and its A, B or Protection end
     * sits on a PDHPort child of the given slot. If setup failed, it accepts every row.
     */
    protected class PdhPredicate implements Predicate
    {
        /**
         * Stays false unless the constructor finished without an exception; while false, evaluate
         * returns true for every row.
         */
        private boolean testPdhPorts = false;

        private Set portSet = null;

        private int layer = 0;

        /**
         * testPdhPorts is set last, so any exception from reading the layer or querying relations
         * leaves filtering switched off.
         */
        public PdhPredicate(MOID slot, AxxEnum layer)
        {
            try
            {
                this.layer = layer.value();
                RelationService rs = getContext().getRelationService();
                portSet = getPDHPorts(rs, slot);
                testPdhPorts = true;
            }
            catch (Exception e)
            {
                // silently ignore exceptions..will cause the ports to not be
                // filtered out
            }
        }

        /**
         * Example: portSet is {"3/1","3/2"}, the row's Layer equals the requested layer, and A is
         * at slot 3, port 2. The key "3/2" is in the set, so the row is kept. A row with any other
         * layer is rejected before the ends are read.
         */
        public boolean evaluate(Object o)
        {
            boolean res = true;
            if (testPdhPorts)
            {
                AttributeList list = (AttributeList) o;
                int tmpLayer = ((AxxEnum) list.getValue("Layer")).value();
                if (tmpLayer == layer)
                {
                    SPCBKLM a = (SPCBKLM) list.getValue("A");
                    SPCBKLM b = (SPCBKLM) list.getValue("B");
                    SPCBKLM p = (SPCBKLM) list.getValue("Protection");
                    String tpAKey = a.getSlot().toString() + "/"
                            + a.getPort().toString();
                    String tpBKey = b.getSlot().toString() + "/"
                            + b.getPort().toString();
                    String tpPKey = p.getSlot().toString() + "/"
                            + p.getPort().toString();
                    res = portSet.contains(tpAKey) || portSet.contains(tpBKey)
                            || portSet.contains(tpPKey);
                }
                else
                {
                    // filter out..wrong layer!
                    res = false;

                }
            }
            return res;
        }

        /**
         * Collects "slot/port" keys for the slot's children under the AXXRelation parent/child
         * relation. The keys come from the first two MOID indexes, and must match the format built
         * from the SPCBKLM slot and port in evaluate.
         */
        private Set getPDHPorts(RelationService rs, MOID slot)
                throws RelationNotFoundException
        {
            Set result = new HashSet();
            RelationResult[] res = rs.getReferencedMBeans("AXXRelation",
                    "parent", slot, "child", "*");
            for (int i = 0; i < res.length; i++)
            {
                RelationResult r = res[i];
                MOID port = r.getMOID();
                // The class name is compared exactly, so children of any other class, including
                // subclasses, are skipped.
                if (port.getClassname().equals(PDHPort.class.getName()))
                {
                    // add key to set
                    String slotNr = MOIDUtil.getIndexAt(port, 1);
                    String portNr = MOIDUtil.getIndexAt(port, 2);
                    String key = slotNr + "/" + portNr;
                    result.add(key);
                }
            }
            return result;
        }
    }

    /**
     * params is changed in place: the Snc id is folded into it before the fabric creates the
     * type-65 cross-connect.
     */
    public MOID create(AttributeList params, IStatusFeedback fb)
            throws MBeanException, IllegalArgumentException
    {
        SncIdUtil.encodeSncId(params);
        return fabric.createXC(65, params);
    }

    /**
     * The fabric performs the delete, and null is returned instead of an attribute list; cascade
     * is not passed on.
     */
    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb)
            throws MBeanException, IllegalArgumentException
    {
        fabric.deleteXC(victim);
        return null;
    }

    /**
     * There are three cases. With neither Snc nor Description, atts goes to the fabric unchanged.
     * With both, they are encoded directly. With one, the stored Description is read so the
     * missing half can be recovered before encoding.
     */
    @Override
    public AttributeList setAttributes(MOID moid, AttributeList atts)
            throws MBeanException
    {
        Attribute sncIdAtt = atts.getAttribute("Snc");
        Attribute descrAtt = atts.getAttribute("Description");
        if (sncIdAtt == null && descrAtt == null)
        {
            // nothing to do about this one
        }
        else
        {
            if (sncIdAtt != null && descrAtt != null)
            {
                // just encode according to specifications
                SncIdUtil.encodeSncId(atts);
            }
            else
            {
                // we need to perform a get to get all the necessary items
                AttributeList dl = fabric.getAttributes(moid,
                        new String[] { "Description" });
                // The stored value holds both the Snc id and the description, so either half can
                // be extracted from it.
                String orgDescr = (String) dl.getValue("Description");
                // If the stored value lacks the wanted half, nothing is added, and only the
                // supplied attribute is encoded.
                if (sncIdAtt == null)
                {
                    // have descr, fill in sncId.
                    if (SncIdUtil.hasSncId(orgDescr))
                    {
                        String sncId = SncIdUtil.getSncId(orgDescr);
                        atts.add("Snc", sncId);
                    }
                }
                else
                {
                    // have sncId, fill in description
                    if (SncIdUtil.hasDescription(orgDescr))
                    {
                        atts.add("Description", SncIdUtil
                                .getDescription(orgDescr));
                    }
                }
                // This encoding runs after the missing half is filled in, so the combined
                // Description is built from both values.
                SncIdUtil.encodeSncId(atts);
            }
        }
        // The fabric's returned list, not atts, is enriched with SNCP status and handed back.
        AttributeList rc = fabric.setAttributes(moid, atts);
        sncpClosure.execute(rc);
        return rc;
    }

    @Override
    public AttributeList getAttributes(MOID moid, String[] atts)
    {
        AttributeList rc = fabric.getAttributes(moid, atts);
        sncpClosure.execute(rc);
        return rc;
    }
}
