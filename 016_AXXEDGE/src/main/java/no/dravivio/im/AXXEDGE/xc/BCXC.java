/*
 * Manages one broadcast cross-connection MBean. Its side A is fixed, and its legs are separate
 * BCLEG objects, found by querying the resource for legs that share side A's slot, port and CBKLM
 * in this connection's layer context. getLegs reads those legs into BroadcastLeg lists marked with
 * Operation 0. setLegs takes such a list back, sorts it by Operation and leg type, and applies
 * modifies, deletes and creates in a fixed order. getBroadcastSNCP derives an SNCP object from the
 * first leg of type 1 when protection is set. onCreate must run first, because it sets the side A
 * that every leg query and leg creation uses.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.BroadcastLeg;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;

public class BCXC extends DefaultDynamicMBean implements XcConstants {

    /**
     * Last SNCP reference computed by getBroadcastSNCP; each leg change resets it to null.
     */
    private AttRef sncp = null;
    /**
     * Shared sentinel returned when no SNCP applies; getBroadcastSNCP compares against it by
     * identity to tell whether a type 1 leg was found.
     */
    private static AttRef nullRef = new AttRef();

    /**
     * Set in onCreate from the object id and used as side A of every leg that is queried or
     * created.
     */
    private SPCBKLM sideA;

    public BCXC(MBeanInfo info) {
        super(info);
    }

    public SPCBKLM getA() {
        return this.sideA;
    }

    public AttRef getSncp() throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        return getBroadcastSNCP();  
    }

    /**
     * Recomputes the reference on each call instead of reusing the stored one. With empty
     * protection it returns nullRef; otherwise the first leg of type 1 decides the SNCP, which is
     * created if needed and then returned.
     */
    public AttRef getBroadcastSNCP() throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        SPCBKLM prot = getProtection();
        if (!prot.isEmpty()) {
            this.sncp = nullRef;

            // Description and Label are not selected, since only the endpoints and the type are
            // needed here.
            String[] legAtts = new String[]{"SlotA", "PortA", "CBKLMA", "SlotB", "PortB", "CBKLMB", "Type"};
            SPCBKLM sideA = getA();
            AxxIterator legs = getLegIterator(getContext(), getId(), sideA, legAtts);
            while(legs.hasNext()) {
                AttributeList leg = (AttributeList)legs.next();
                // Type is read as an Integer because this iterator is not wrapped with the enum
                // closure that getLegs uses.
                Integer type = (Integer)leg.getValue("Type");
                if (type.intValue() != 1) continue;
                
                // Joins the split slot, port and CBKLM attributes of each side, so the leg then
                // holds B as one SPCBKLM, which is read next.
                DADXC.joinAndReplace("A", leg);
                DADXC.joinAndReplace("B", leg);
    
                SPCBKLM lowestB = (SPCBKLM)leg.getValue("B");
    
                ManagedResource mr = getContext().getResource();
    
                Integer layer = (Integer)mr.getAttribute(getId(), "Layer");
                String context = layerString[layer.intValue()];
    
                // The SNCP is named after leg B: for example, a B printing as 1/2/3 in context ctx
                // gives the object id <ctx>sncp:1.2.3.
                String idx = lowestB.toString().replace('/', '.');
                RID rid = mr.getRID();
                MOID sncpMoid = new MOID(SNCP.class.getName(), "<"+context+">sncp:"+idx, rid);
                // An existing SNCP is reused as is; other failures are only logged, and the
                // reference is still returned.
                try {
                    getContext().getManagementServer().create(sncpMoid, null, null);
                } catch (InstanceAlreadyExistsException iaee) {
                    // ok.
                } catch (OperationException e) {
                    Logger.getLogger().warn("Failed creating " + sncpMoid, e);
                } catch (MBeanException e) {
                    Logger.getLogger().warn("Failed creating " + sncpMoid, e);
                }
    
                this.sncp = new AttRef(sncpMoid);
                // Only the first type 1 leg counts.
                break;
            }
            // If sncp is still the sentinel here, no leg of type 1 exists.
            if (this.sncp == nullRef)
                Logger.getLogger().warn("BCXC with protection, but without legs - cannot find sncp: " + getId());
        } else
            this.sncp = nullRef;

        return this.sncp;
    }

    /**
     * Reads the protection attributes and lets SPCBKLMCreator combine them into one Protection
     * value.
     */
    public SPCBKLM getProtection() {
        ManagedResource mr = context.getResource();
        MOID id = getId();
        AttributeList list = mr.getAttributes(id, AbstractXC.protAtts);
        SPCBKLMCreator.execute(list, "Protection");
        SPCBKLM prot = (SPCBKLM) list.getValue("Protection");
        return prot;
    }

    /**
     * Splits the termination point into the separate Protection attributes that getProtection
     * reads back.
     */
    public void setProtection(SPCBKLM tp) {
        ManagedResource mr = context.getResource();
        MOID id = getId();
        AttributeList resParams = new AttributeList();
        BcXcHandler.splitTpAndAdd(tp, "Protection", resParams);
        mr.setAttributes(id, resParams);
    }

    /**
     * Every returned leg carries Operation 0, so passing the list straight to setLegs changes
     * nothing.
     */
    public List<AttributeList> getLegs() throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        List<AttributeList> legs = new ArrayList<AttributeList>();
        ManagedResource mr = context.getResource();

        String[] legAtts = new String[]{"SlotA", "PortA", "CBKLMA", "SlotB", "PortB", "CBKLMB", "Description", "Label", "Type"};
        SPCBKLM sideA = getA();

        MOID legInfoQuery = new MOID("no.dravivio.im.AXXEDGE.xc.BCLEG", null, mr.getRID());
        MBeanInfo legInfo = getContext().getManagementServer().getMBeanInfo(legInfoQuery);

        // setLegs casts the Type of these legs to AxxEnum, so the wrapper built from the BCLEG
        // MBean info must yield it in that form; legs are fetched in batches of ten.
        CreateEnumClosure createEnum = new CreateEnumClosure(legInfo, getContainerId());

        AxxIterator iter = getLegIterator(getContext(), getId(), sideA, legAtts);
        iter = new AxxIteratorWrapper(iter, createEnum);

        while(iter.hasNext()) {
            Object[] nextN = iter.next_n(10);

            for (int i = 0; i < nextN.length; i++) {

                AttributeList leg = (AttributeList)nextN[i];
                DADXC.joinAndReplace("A", leg);
                DADXC.joinAndReplace("B", leg);

                leg.add("Operation", Integer.valueOf(0));

                BroadcastLeg broadcastLeg = new BroadcastLeg();
                broadcastLeg.addAll(leg);
                legs.add(broadcastLeg);
            }
        }
        return legs;
    }

    /**
     * Builds a where clause from side A's slot, port and CBKLM, then queries BCLEG objects in the
     * OID context named by this connection's Layer attribute, selecting only legAtts.
     */
    private AxxIterator getLegIterator(MBeanContext ctx, MOID xcMoid, SPCBKLM sideA, String[] legAtts) {
        AttributeList where = new AttributeList();

        ManagedResource mr = ctx.getResource();
        Integer layer = (Integer)mr.getAttribute(getId(), "Layer");
        where.add("Slot", sideA.getSlot());
        where.add("Port", sideA.getPort());
        where.add("Cbklm", sideA.getCbklm());

        String oidContext = XcConstants.layerString[layer.intValue()];

        AxxIterator iter = mr.getIterator("no.dravivio.im.AXXEDGE.xc.BCLEG", oidContext, where, legAtts);

        return iter;
    }

    /**
     * Returns as soon as one leg of type 1 has Operation 0, 1 or 3, that is, is kept, created or
     * modified. If none does, for instance when every normal leg is marked 2, it throws the
     * consistency exception; an empty list throws too.
     */
    static void ensureNormalLegExists(List<AttributeList> legs) throws ApplicationException {
        for (AttributeList leg : legs) {
            Integer operation = (Integer)leg.getValue("Operation");
            AxxEnum legType   = (AxxEnum)leg.getValue("Type");
            // The grouped cases share one check; any other Operation falls through to default, and
            // the loop goes on.
            switch (operation.intValue()) {
                case 0: // no operation
                case 1: // create
                case 3: // modify
                {
                    if (legType.value() == 1)
                        return;
                }
                default:
                    break;
            }
        }
        
        throwNormalLegConsistencyException();
    }

    private static void throwNormalLegConsistencyException() {
        throw new ApplicationException("Broadcast cross connection consistency requirement not met.\nPlease ensure that at least one normal leg exists.");
    }

    /**
     * Applies the Operation of each given leg: 0 is ignored, 1 creates, 2 deletes and 3 updates
     * Description and Label. Normal legs are type 1; the other legs are handled first and without
     * any count limit.
     */
    public void setLegs(List<AttributeList> legs) throws InstanceNotFoundException, IntrospectionException, ReflectionException {

        AutoStructureHandler structureHandler = new AutoStructureHandler();

        List<AttributeList> cDelete = new ArrayList<AttributeList>();
        List<AttributeList> cCreate = new ArrayList<AttributeList>();
        List<AttributeList> nCreate = new ArrayList<AttributeList>();
        List<AttributeList> nDelete = new ArrayList<AttributeList>();
        List<AttributeList> modify  = new ArrayList<AttributeList>();

        // Current legs, reduced below to those of type 1, serve as the running count of normal
        // legs.
        List<AttributeList> nCurrent = getLegs();

        Iterator<AttributeList> iter = nCurrent.iterator();
        while (iter.hasNext()) {
            AttributeList leg = iter.next();
            AxxEnum legType = (AxxEnum)leg.getValue("Type");
            if (legType.value() != 1)
                iter.remove();
        }

        sortLegs(legs, cDelete, cCreate, nCreate, nDelete, modify);

        // Example: one current normal leg, one marked for delete and none for create gives 1 - 1 +
        // 0 = 0, so the call throws before anything is changed.
        if ((nCurrent.size()-nDelete.size()+nCreate.size()) <= 0) {
            throwNormalLegConsistencyException();
        }

        // Only non-null Description and Label are written; any other change in a modified leg is
        // ignored.
        for (AttributeList leg : modify) {
            String legDesc = (String)leg.getValue("Description");
            String legLabel = (String)leg.getValue("Label");
            MOID legId = (MOID) leg.getValue("Id");

            AttributeList legSetParams = new AttributeList();

            if (legDesc != null)
                legSetParams.add("Description", legDesc);

            if (legLabel != null)
                legSetParams.add("Label", legLabel);

            resource.setAttributes(legId, legSetParams);
        }

        for (AttributeList leg : cDelete) {
            removeLeg(leg, structureHandler);
        }

        for (AttributeList leg : cCreate) {
            addLeg(leg, structureHandler);
        }

        // Normal creates run before normal deletes, so at least one normal leg exists at every
        // step, and the count is capped at 32 normal legs. Each created leg is dropped from
        // nCreate, so the last loop only retries the rest.
        Iterator<AttributeList> iter1 = nCreate.iterator();
        while (iter1.hasNext()) {
            AttributeList leg = iter1.next();
            if (nCurrent.size() >= 32) break;
            MOID legId = addLeg(leg, structureHandler);
            iter1.remove();
            leg.set("Id", legId);
            nCurrent.add(leg);
            this.sncp = null;
        }

        // Deleting frees room under the cap. Example: with 31 current legs, 3 to create and 2 to
        // delete, the first loop creates one and reaches 32, the deletes bring the count to 30,
        // and the last loop creates the other two.
        for (AttributeList leg : nDelete) {
            removeLeg(leg, structureHandler);
            nCurrent.remove(leg);
            this.sncp = null;
        }

        // Legs still left once 32 is reached are not created, and no error is raised.
        for (AttributeList leg : nCreate) {
            if (nCurrent.size() >= 32) break;
            MOID legId = addLeg(leg, structureHandler);
            leg.set("Id", legId);
            nCurrent.add(leg);
            this.sncp = null;
        }
    }

    /**
     * Distributes legs by Operation and by whether their type is 1; Operation 0, or any value
     * outside 0 to 3, puts the leg in no list.
     */
    private static void sortLegs(List<AttributeList> legs, List<AttributeList> cDelete, List<AttributeList> cCreate, List<AttributeList> nCreate, List<AttributeList> nDelete, List<AttributeList> modify) {
        for (AttributeList leg : legs) {
            Integer operation = (Integer)leg.getValue("Operation");
            AxxEnum legType = (AxxEnum)leg.getValue("Type");
            switch (operation.intValue()) {
                case 0:
                {
                    break;
                }
                case 1:
                {
                    if (legType.value() == 1) {
                        nCreate.add(leg);
                    } else {
                        cCreate.add(leg);
                    }
                    break;
                }
                case 2:
                {
                    if (legType.value() == 1) {
                        nDelete.add(leg);
                    } else {
                        cDelete.add(leg);
                    }
                    break;
                }
                case 3:
                {
                    modify.add(leg);
                    break;
                }
            }
        }
    }

    /**
     * Deletes the leg object, then frees the structure of its B termination point if
     * auto-unstructuring is enabled for this context.
     */
    private void removeLeg(AttributeList leg, AutoStructureHandler structureHandler) {
        MOID legId = (MOID) leg.getValue("Id");
        SPCBKLM tp = (SPCBKLM)leg.getValue("B");
        MBeanContext ctx = getContext();
        ctx.getResource().delete(legId);
        boolean doUnstruct = structureHandler.autoUnstructureEnabled(ctx);
        if (doUnstruct)
            structureHandler.unstructureFree(ctx, tp);
        this.sncp = null;       
    }

    /**
     * Creates a BCLEG object in the context for this connection's Layer and returns its id. A is
     * this connection's side A; B, Type and the optional Description and Label come from the leg.
     */
    private MOID addLeg(AttributeList leg, AutoStructureHandler structureHandler) {
        Integer layer = (Integer)getContext().getResource().getAttribute(getId(), "Layer");

        SPCBKLM b = (SPCBKLM) leg.getValue("B");
        AxxEnum legType = (AxxEnum)leg.getValue("Type");
        String legDesc = (String)leg.getValue("Description");
        String legLabel = (String)leg.getValue("Label");

        AttributeList legCreateParams = new AttributeList();
        BcXcHandler.splitTpAndAdd(sideA, "A", legCreateParams);
        BcXcHandler.splitTpAndAdd(b, "B", legCreateParams);
        if (legDesc != null)
            legCreateParams.add("Description", legDesc);
        if (legLabel != null)
            legCreateParams.add("Label", legLabel);
        legCreateParams.add("Type", legType.getValue());

        // Structures the leg's termination points as needed before the leg object is created.
        structureHandler.ensureStructured(context, 0, leg);

        String oidContext = XcConstants.layerString[layer.intValue()];
        MOID legId = resource.create("no.dravivio.im.AXXEDGE.xc.BCLEG", oidContext, legCreateParams);
        return legId;
    }

    /**
     * Takes the index after ':' in the object id, cuts a '.'-delimited portion of it with
     * StringUtil, and builds side A from that string. Later leg queries and creates depend on this
     * value.
     */
    public void onCreate() {
        super.onCreate();
        MOID id = getId();
        String oid = id.getObjectId().getId();
        String idx = StringUtil.substringFrom(oid, ':', 1);
        String idxA = StringUtil.substring(idx, '.', 7);
        this.sideA = AbstractXC.create(idxA);
    }
}
