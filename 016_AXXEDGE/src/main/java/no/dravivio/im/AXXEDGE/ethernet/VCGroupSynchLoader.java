/*
 * Builds and caches the channel children of VC groups for the query layer. A query naming a group
 * parses the slot and port from its object id. It then derives a structure code from the group's
 * Concatenation, VcatType and LCAS operational mode, using the same 11 to 13, 20 and 21 to 23
 * scheme VCGroup exposes. When that code changed or the group has no children, it deletes the old
 * subtree and creates related VC12, VC3 or VC4 channel objects. A query without an object id walks
 * the WANX and LANX roots and collects their descendants; either way, relations other mappers
 * cached are appended.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

public class VCGroupSynchLoader extends Loader {

    private static Category cat = Category.getInstance("im.AXXEDGE.ethernet.VCGroupSynchLoader");

    protected String MAPPER_CONFIG = "no.dravivio.im.AXXEDGE.ethernet.MapperConfig";
    protected String MAPPER_VCGROUP = "no.dravivio.im.AXXEDGE.ethernet.VCGroup";
    protected String MAPPER_VCGROUP_VC12CH = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
    protected String MAPPER_VCGROUP_VC3CH = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
    protected String MAPPER_VCGROUP_VC4CH = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";


    protected String MAPPER_LANX = "no.dravivio.im.AXXEDGE.ethernet.LANX";
    protected String MAPPER_WANX = "no.dravivio.im.AXXEDGE.ethernet.WANX";

    protected String MAPPER_LANX_OID = "lanx:";
    protected String MAPPER_WANX_OID = "wanx:";
    protected String MAPPER_VCGROUP_OID = "vcgroup:";
    protected String MAPPER_VCGROUP_VC12CH_OID = "vc12Channel:";
    protected String MAPPER_VCGROUP_VC3CH_OID = "vc3Channel:";
    protected String MAPPER_VCGROUP_VC4CH_OID = "vc4Channel:";

    protected String ATTR_CONCAT = "Concatenation";
    protected String ATTR_VCATTYPE = "VcatType";
    protected String ATTR_NUM_WANX = "Mode";

    private final String ATTR_EXPECTED_MODULE = "ExpectedOrInstalledModule";
    protected String SLOT_SLOT = "no.dravivio.im.AXXEDGE.slot.Slot";

    /**
     * Maps each VC group MOID to the structure code last loaded for it; reloadNeeded compares
     * against this.
     */
    protected HashMap mapperCache = new HashMap();

    private final String SLOT_SLOT_OID = "slot:";

    /**
     * Channel limits per board kind; reloadStructure picks the VC3 and VC4 limits, while the VC12
     * loop creates 50 channels on its own.
     */
    protected int MAX_CHANNELS_FE_VC12 = 50;
    protected int MAX_CHANNELS_FE_VC3 = 3;
    protected int MAX_CHANNELS_FE_VC4 = 1;
    protected int MAX_CHANNELS_GE_VC12 = 50;
    protected int MAX_CHANNELS_GE_VC3 = 21;
    protected int MAX_CHANNELS_GE_VC4 = 7;

    public VCGroupSynchLoader() {
        init();
    }

    protected void init() {
        // Registers the group with no child and with each channel class, then each class on its
        // own.
        registerPattern(MAPPER_VCGROUP, null);
        registerPattern(MAPPER_VCGROUP, MAPPER_VCGROUP_VC12CH);
        registerPattern(MAPPER_VCGROUP, MAPPER_VCGROUP_VC3CH);
        registerPattern(MAPPER_VCGROUP, MAPPER_VCGROUP_VC4CH);

        registerPattern(MAPPER_VCGROUP);
        registerPattern(MAPPER_VCGROUP_VC12CH);
        registerPattern(MAPPER_VCGROUP_VC3CH);
        registerPattern(MAPPER_VCGROUP_VC4CH);
    }

    /**
     * Synchronized so that reloads and mapperCache updates from concurrent queries do not
     * interleave.
     */
    public synchronized MOIDList queryMBeans(QueryPath query) {
        MOID sMoid = query.getQueryPathElements()[0].getElementMOID();
        MOIDList moidList = new MOIDList();
        if (sMoid.getObjectId() != null) {
            // Examples: "vcgroup:3.2" gives slot "3." and port "2"; "vcgroup:3.2.1" also gives
            // port "2"; "vcgroup:5" gives an empty slot and port "5".
            int colonIndex = sMoid.getObjectId().getId().lastIndexOf(":");
            String indexPart = sMoid.getObjectId().getId().substring(colonIndex + 1);
            String slotPart = null;
            String portPart = null;
            // A single-character index has no slot part, only a port number.
            if (indexPart.length() > 1) {
                // Longer indexes start with the slot number.
                slotPart = indexPart.substring(0, 1) + ".";
                // Searching for a dot from position 2 cuts the port off before any further index
                // parts.
                if (indexPart.indexOf(".", 2) >= 0) {
                    portPart = indexPart.substring(2, indexPart.indexOf(".", 2));
                }
                else {
                    portPart = indexPart.substring(2);
                }
            }
            else {
                slotPart = "";
                portPart = indexPart;
            }
            // The group MOID is rebuilt from the full index, so it keeps any part after the port.
            MOID vcgMoid = new MOID(MAPPER_VCGROUP, MAPPER_VCGROUP_OID + indexPart, sMoid.getResourceId());
            reloadStructure(vcgMoid, slotPart, portPart);
        }
        else {
            //Query on root I.e. LANX or WANX.
            QueryPathElement paths[];
            // With no object id, the children of WANX and LANX are listed, then each child's own
            // children are queried and merged into the result.
            MOID wanxMoid = new MOID(MAPPER_WANX, null, sMoid.getResourceId());
            paths = new QueryPathElement[]{
                    new QueryPathElement(null, null, null, wanxMoid, null),
                    new AnyElement()
            };
            MOIDList wanx = resource.queryMBeans(new QueryPath(paths));
            MOID lanxMoid = new MOID(MAPPER_LANX, null, sMoid.getResourceId());
            paths = new QueryPathElement[]{
                    new QueryPathElement(null, null, null, lanxMoid, null),
                    new AnyElement()
            };
            MOIDList lanx = resource.queryMBeans(new QueryPath(paths));
            // all is the wanx list itself, so adding lanx also extends wanx.
            MOIDList all = wanx;
            all.add(lanx);
            for (int i = 0; i < all.size(); i++) {
                MOID xMoid = (MOID) all.get(i);
                paths = new QueryPathElement[]{
                        new QueryPathElement(null, null, null, xMoid, null),
                        new AnyElement()
                };
                MOIDList vcg = resource.queryMBeans(new QueryPath(paths));
                moidList.add(vcg);
            }
        }

        // Lets check for other added cached relations from other mappers
        try {
            // Relations stored by other mappers for the same query are appended; a missing
            // relation is logged, and the MOIDs gathered so far are still returned.
            RelationResult[] results = resource.getRelationDB().queryMBeans(query);
            if (results != null && results.length > 0) {
                for (int i = 0; i < results.length; i++) {
                    moidList.add(results[i].getMOID());
                }
            }
        }
        catch (RelationNotFoundException rnfEx) {
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }
        return moidList;
    }

    /**
     * The slot argument is either empty or one digit plus a dot, and it decides both the channel
     * limits and the channel id format.
     */
    private void reloadStructure(MOID vcgMoid, String slot, String port) {
        Integer vcatType = new Integer(0);
        Integer concatType = null;

        try {
            // A RemoteException aborts the reload without touching the cache.
            concatType = (Integer) resource.getAttribute(vcgMoid, ATTR_CONCAT, true);
        }
        catch (RemoteException re) {
            cat.error("Unable to read " + ATTR_CONCAT + " of " + vcgMoid, re);
            return;
        }
        // An unsupported read is treated as AXX concatenation. It keeps vcatType 0, which
        // gives code 20.
        if (concatType == null) { // Operation not supported
            concatType = new Integer(2);
        }
        else if (concatType.intValue() == 1) {
            vcatType = (Integer) resource.getAttribute(vcgMoid, ATTR_VCATTYPE);
            if (this.isSingleVCNoVCat(vcgMoid)) {
                concatType = new Integer(2);
            }
        }
        else {
            concatType = new Integer(2);
        }

        // The code is mode times 10 plus VcatType. Example: mode 1, type 3 and a normal LCAS mode
        // give 13 (VC4 channels); mode 1, type 1 and LCAS mode 4 give 21 (one VC12 channel).
        Integer struct = new Integer((concatType.intValue() * 10) + vcatType.intValue());
        if (reloadNeeded(vcgMoid, struct)) {
            int maxVC3 = MAX_CHANNELS_FE_VC3;
            int maxVC4 = MAX_CHANNELS_FE_VC4;
            // FE limits are the default; a slot whose ExpectedOrInstalledModule is 19 or 29
            // switches to the GE limits of 21 VC3 and 7 VC4 channels.
            if (slot.length() > 0) {
                int slotNr = Integer.parseInt(slot.substring(0, slot.indexOf(".")));
                MOID slotMoid = new MOID(SLOT_SLOT, SLOT_SLOT_OID + slotNr, resource.getRID());
                Integer exp_mod = (Integer) resource.getAttribute(slotMoid, ATTR_EXPECTED_MODULE);
                if (exp_mod != null) {
                    switch (exp_mod.intValue()) {
                        case 19:
                        case 29:
                            maxVC3 = MAX_CHANNELS_GE_VC3;
                            maxVC4 = MAX_CHANNELS_GE_VC4;
                    }
                }
            }
            else {
                maxVC3 = MAX_CHANNELS_FE_VC3;
                maxVC4 = MAX_CHANNELS_FE_VC4;
            }

            try {
                // The old subtree is removed first, so a changed mode replaces channels rather
                // than adding to them; codes not listed leave the group empty.
                unload(vcgMoid);
                switch (struct.intValue()) {
                    case 11: // Normal VC12.
                        loadVC12Channels(vcgMoid, slot, port, false);
                        break;
                    case 12: // Normal VC3
                        loadVC3Channels(vcgMoid, slot, port, maxVC3);
                        break;
                    case 13: // Normal VC4.
                        loadVC4Channels(vcgMoid, slot, port, maxVC4);
                        break;
                    case 20: // Axx concatenation
                        loadVC12Channels(vcgMoid, slot, port, true);
                        break;
                    case 21: // Single VC12
                        loadSingleVC12Channel(vcgMoid, slot, port);
                        break;
                    case 22: // Single VC3
                        loadSingleVC3Channel(vcgMoid, slot, port);
                        break;
                    case 23: // Single VC4
                        loadSingleVC4Channel(vcgMoid, slot, port);
                        break;

                }
            }
            catch (Exception ex) {
                cat.error("Caught " + ex.getClass().getName() + " when loading WANX" + " (" + slot + "." + port + ")");
            }
            // The code is cached even if loading threw; a later query reloads only if the group
            // then has no children.
            mapperCache.put(vcgMoid, struct);
        }
    }

    /**
     * Returns false on any failure, including a missing LCAS reference, so such groups are treated
     * as normal VCAT.
     */
    private boolean isSingleVCNoVCat(MOID vcgMoid) {
        try {
            MOID lcas = (MOID) resource.getAttribute(vcgMoid, "LCAS");
            Integer i = (Integer) resource.getAttribute(lcas, "LcasOperationalMode");
            return i.intValue() == 4;
        }
        catch (Exception e) {
        }


        return false;
    }

    /**
     * A reload is skipped only when a cached code exists, equals the new one, and the group still
     * has children; a first visit always reloads.
     */
    private boolean reloadNeeded(MOID vcgMoid, Integer newStruct) {
        Integer currentStruct = (Integer) mapperCache.get(vcgMoid);
        if ((currentStruct != null) && (currentStruct.intValue() == newStruct.intValue()) && (getChildren(vcgMoid).size() != 0)) {
            return false;
        }
        return true;
    }

    private void loadVC12Channels(MOID vcgMoid, String slot, String port, boolean proprietary) {
        try {
            String baseOid = MAPPER_VCGROUP_VC12CH_OID + slot + port + ".";
            for (int j = 0; j < 50; j++) {
                // With slot "3." and port "2", channel 0 gets "vc12Channel:3.2.1.1.1.1.1"; with an
                // empty slot and port "5", it gets "vc12Channel:5.1".
                String theOid = baseOid + (slot.equalsIgnoreCase("") ? String.valueOf(j + 1) : getCBKLM(j));
                MOID vc12WanMoid = createMOID(MAPPER_VCGROUP_VC12CH, theOid, vcgMoid.getResourceId());
                addRelation(vcgMoid, vc12WanMoid);
            }

        }
        catch (Exception ex) {
            cat.error("Caught " + ex.getClass().getName() + " when loading WANX" + " (" + slot + "." + port + ")");
        }
    }

    /**
     * Creates only the first channel, with the same id that channel 0 gets in loadVC12Channels.
     */
    private void loadSingleVC12Channel(MOID vcgMoid, String slot, String port) {
        try {
            String baseOid = MAPPER_VCGROUP_VC12CH_OID + slot + port + ".";
            String theOid = baseOid + (slot.equalsIgnoreCase("") ? String.valueOf(1) : getCBKLM(0));
            MOID vc12WanMoid = createMOID(MAPPER_VCGROUP_VC12CH, theOid, vcgMoid.getResourceId());
            addRelation(vcgMoid, vc12WanMoid);

        }
        catch (Exception ex) {
            cat.error("Caught " + ex.getClass().getName() + " when loading WANX" + " (" + slot + "." + port + ")");
        }
    }


    private void loadVC3Channels(MOID vcgMoid, String slot, String port, int maxVC3) {
        try {
            String baseOid = MAPPER_VCGROUP_VC3CH_OID + slot + port + ".";
            for (int j = 0; j < maxVC3; j++) {
                // Groups without a slot use plain 1-based numbers, so under the FE limit of 3 the
                // ids run "vc3Channel:5.1" to "vc3Channel:5.3".
                String theOid = baseOid + (slot.equalsIgnoreCase("") ? String.valueOf(j + 1) : getCBKLMVC3(j));
                MOID vc3WanMoid = createMOID(MAPPER_VCGROUP_VC3CH, theOid, vcgMoid.getResourceId());
                addRelation(vcgMoid, vc3WanMoid);
            }

        }
        catch (Exception ex) {
            cat.error("Caught " + ex.getClass().getName() + " when loading WANX" + " (" + slot + "." + port + ")");
        }
    }

    private void loadSingleVC3Channel(MOID vcgMoid, String slot, String port) {
        try {
            String baseOid = MAPPER_VCGROUP_VC3CH_OID + slot + port + ".";
            String theOid = baseOid + (slot.equalsIgnoreCase("") ? String.valueOf(1) : getCBKLMVC3(0));
            MOID vc3WanMoid = createMOID(MAPPER_VCGROUP_VC3CH, theOid, vcgMoid.getResourceId());
            addRelation(vcgMoid, vc3WanMoid);
        }
        catch (Exception ex) {
            cat.error("Caught " + ex.getClass().getName() + " when loading WANX" + " (" + slot + "." + port + ")");
        }
    }

    private void loadVC4Channels(MOID vcgMoid, String slot, String port, int maxVC4) {
        try {
            String baseOid = MAPPER_VCGROUP_VC4CH_OID + slot + port + ".";
            for (int j = 0; j < maxVC4; j++) {
                String theOid = baseOid + (slot.equalsIgnoreCase("") ? String.valueOf(j + 1) : getCBKLMVC4(j));
                MOID vc4WanMoid = createMOID(MAPPER_VCGROUP_VC4CH, theOid, vcgMoid.getResourceId());
                addRelation(vcgMoid, vc4WanMoid);
            }

        }
        catch (Exception ex) {
            cat.error("Caught " + ex.getClass().getName() + " when loading WANX" + " (" + slot + "." + port + ")");
        }
    }

    private void loadSingleVC4Channel(MOID vcgMoid, String slot, String port) {
        try {
            String baseOid = MAPPER_VCGROUP_VC4CH_OID + slot + port + ".";
            String theOid = baseOid + (slot.equalsIgnoreCase("") ? String.valueOf(1) : getCBKLMVC4(0));
            MOID vc4WanMoid = createMOID(MAPPER_VCGROUP_VC4CH, theOid, vcgMoid.getResourceId());
            addRelation(vcgMoid, vc4WanMoid);
        }
        catch (Exception ex) {
            cat.error("Caught " + ex.getClass().getName() + " when loading WANX" + " (" + slot + "." + port + ")");
        }
    }


    /**
     * Deletes each object below the group from the container database, then removes every
     * AXXRelation that references it; a failure on one item is logged and the rest are still
     * processed.
     */
    private void unload(MOID vcgMoid) {
        MOIDList children = getSubtree(vcgMoid, false);
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            MOID item = (MOID) iter.next();
            try {
                resource.getContainerDB().delete(item);
                RelationResult results[] = resource.getRelationDB().getReferencedMBeans("AXXRelation", "*", item, "*", "*");
                for (int r = 0; r < results.length; r++) {
                    resource.getRelationDB().removeRelation(results[r].getRelationId());
                }
            }
            catch (Exception ex) {
                cat.error("Unable to delete " + item, ex);
            }
        }
    }

    /**
     * If the object already exists, the first match from a container lookup is returned; if none
     * is found, the result is null.
     */
    private MOID createMOID(String className, String oid, RID rid)
            throws MBeanException, ReflectionException {
        MOID retval = null;
        try {
            retval =
                    resource.getContainerDB().create(new MOID(className, oid, rid), null, null).getId();
        }
        catch (InstanceAlreadyExistsException e) {
            // Should not happen, but if it happens, find the Moid and return.
            MOIDList m = resource.getContainerDB().find(new MOID(className, oid, rid), (QueryExp) null);
            if (m.size() > 0) {
                return m.getMOID(0);
            }
        }

        return retval;
    }

    private String getCBKLM(int value) {
        // Translates a zero-based channel index into a "1.1.K.L.M" address,
        // with 21 channels per K and 3 channels per L.

        char dot = '.';
        StringBuffer buffer = new StringBuffer();
        buffer.append("1.1.");
        // Example: value 25 gives K 1 and remainder 4, then L 1 and M 1, written 1-based as
        // "1.1.2.2.2"; value 49 gives "1.1.3.3.2".
        int k = value / 21;
        buffer.append(k + 1);
        buffer.append(dot);
        value = value - k * 21;
        int l = value / 3;
        buffer.append(l + 1);
        buffer.append(dot);
        value = value - l * 3;
        buffer.append(value + 1);
        return buffer.toString();
    }

    /**
     * Splits the index into groups of 12 and then of 3, each part 1-based, padded with ".0.0".
     * Example: 20 gives 1 and remainder 8, then 2 and remainder 2, so "2.3.3.0.0".
     */
    private String getCBKLMVC3(int value) {
        char dot = '.';
        StringBuffer buffer = new StringBuffer();
        int c = value / 12;
        buffer.append(c + 1);
        buffer.append(dot);

        value = value - c * 12;
        int b = value / 3;
        buffer.append(b + 1);
        buffer.append(dot);

        value = value - b * 3;
        buffer.append(value + 1);

        buffer.append(".0.0");

        return buffer.toString();
    }

    /**
     * The quotient by 4 gives the first part and the remainder the second, both 1-based, padded
     * with ".0.0.0"; 0 gives "1.1.0.0.0" and 6 gives "2.3.0.0.0".
     */
    private String getCBKLMVC4(int value) {
        char dot = '.';
        StringBuffer buffer = new StringBuffer();
        int c = value / 4;
        buffer.append(c + 1);
        buffer.append(dot);
        value -= c * 4;
        buffer.append(value + 1);
        buffer.append(".0.0.0");

        return buffer.toString();
    }
}
