package no.dravivio.im.AXXEDGE.sdh.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.MoModification;
import no.dravivio.im.common.struct.AUG4Point;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Structure point for an AUG4. Its structure value is UNSTRUCT, AU44_XC or AUG1_X_4, and in the
 * AUG1_X_4 case it holds four AUG1StructurePoint children.
 */
public class AUG4StructurePoint extends
        CommonAbstractStructurePoint implements AUG4Point {

    private static final long serialVersionUID = 3310390827453881852L;
    
    private static Logger log = Logger.getLogger ("im.AXXEDGE.sdh.struct.AUG1StructurePoint");
            
    /**
     * These are the structure enum values under ENUM_ID. initValue, struct and the goal mappings
     * below all compare against them.
     */
    public static final int UNSTRUCT = 1;
    public static final int AU44_XC = 2; 
    public static final int AUG1_X_4 = 6;
    
    private Integer slot;
    private Integer port;
    private String displayHint = null;
    
    private static final String ATTR_STRUCTURE = "Structure";
    private static final String ENUM_ID = "no.dravivio.im.AXXEDGE.sdh.AUG4:" 
            + ATTR_STRUCTURE;
    
    /**
     * Starts as unchanged ('u'). initValue stays -1 through setCbklm, valueUpdated and setState,
     * and takes structValue only as the last step.
     */
    public AUG4StructurePoint (CBKLM cbklm, int structValue,
            List children) {
        
        this.struct = new AxxEnum (structValue, ENUM_ID);
        initState = 'u';
        state = 'u';
        
        if (null != children) {
            currentChildren.addAll (children);
        }
        
        initValue = -1;
        setCbklm (cbklm);
        
        // The old enum is null here, so valueUpdated does nothing and no children are created or
        // moved.
        valueUpdated (null, struct, 3);
        
        initValue = -1;
        setState ('u');
        initValue = structValue;
        
    }
    
    /**
     * The hint is built once and cached, so slot and port must be set before the first call. For
     * example, slot 2 and port 1 give "aug4:2.1." followed by the CBKLM string. If either is null,
     * the result is only "aug4:" plus the CBKLM string.
     */
    public String getDisplayHint () {
        
        if (displayHint == null) {
            displayHint = "aug4:"
                + (null == port || null == slot ? "" // we return nothing for slot and port
                		: new StringBuffer().append(slot).append(".").append(port).append(".").toString())
                + (getCbklm ()).toString();
        }
            
        return displayHint;
    
    }

    public List getApplyCommands (MOID entryPoint) {
        List rc = null;
        
        rc = makeAug4ApplyCommands (entryPoint, this);
        
        return rc;
    
    }
    
    /**
     * Method makeAug4ApplyCommands.
     * @param entryPoint
     * @param point
     * @return List
     */
    private List makeAug4ApplyCommands (MOID entryPoint,
            AUG4StructurePoint point) {
        ArrayList rc = new ArrayList ();
        
        final List children = point.getAltredStructurePoints ();
        // Only one of the two appendAug1Mods calls runs, so this iterator is consumed exactly
        // once.
        final Iterator iter = children.iterator ();
        final AttributeList al = new AttributeList ();
        MoModification augMoMod = null;
        
        // Worked values: from 2 to 6 gives true, so the AUG4 modification goes first and the AUG1
        // ones follow. From 6 to 2 gives false, so the AUG1 modifications go first, while the AUG4
        // is still 4*AUG1. No change also gives false.
        boolean deferAUG1s = determineAug1DeferOrder (point.initValue, 
                point.getStructureValue ().value ());
        
        if (log.isDebugEnabled()) {
            log.debug ("defer: " + deferAUG1s
                            + ",\n point: " + point);
        }
        
        if (! deferAUG1s) {
            appendAug1Mods (rc, iter, entryPoint);
        }

        // 'c' maps to 's' with the new structure, 'd' to 'r' back to UNSTRUCT, and 'n' to 'c'. 'u'
        // and any other state add no AUG4 modification.
        switch (point.getState ()) {
            case 'c':

                if (point.initValue == AU44_XC && log.isDebugEnabled ()) {

                    log.debug ("DEL XC: Relation: " + point.getDisplayHint ());
                }
                al.add (new Attribute (ATTR_STRUCTURE, point.struct));
                augMoMod = new MoModification ('s', al);
                if (log.isDebugEnabled()) {
                    log.debug ("UPDATE : " + point.getDisplayHint ());

                }
                break;
            case 'd':

                if (point.initValue == AU44_XC && log.isDebugEnabled ()) {
                    log.debug ("DEL XC: Relation: " + point.getDisplayHint ());

                }
                // set structure of sub-elements to 1
                al.add (new Attribute (ATTR_STRUCTURE, new AxxEnum (
                        UNSTRUCT, ENUM_ID)));
                augMoMod = new MoModification ('r', al);
                if (log.isDebugEnabled()) {
                    log.debug ("DELETE: " + point.getDisplayHint ());

                }
                break;
            case 'n':
                al.add (new Attribute (ATTR_STRUCTURE, point.struct));
                augMoMod = new MoModification ('c', al);
                if (log.isDebugEnabled()) {
                    log.debug ("ADD   : " + point.getDisplayHint ());

                }
                break;
            default:
                break;
        }
        
        if (null == augMoMod) {
            if (log.isDebugEnabled () ) {
                log.debug ("No MoModification object created for AUG4!");
            }
        }
        else {
            // The AUG4 modification is addressed to the entry point itself. The AUG1 modifications
            // get their own MOIDs.
            augMoMod.setMoid (entryPoint);
            rc.add (augMoMod);
        }
        
        if (deferAUG1s) {
            appendAug1Mods (rc, iter, entryPoint);
        }
        
        return rc;
    }
    
    /**
     * Method appendAug1Mods.
     * @param list ArrayList
     * @param iter Iterator
     * @param entry MOID
     */
    private void appendAug1Mods (ArrayList list, 
            Iterator iter, MOID entry) {
        List aug1Apply;
        MOID childMoid = null;
        CBKLM cbklm = null;
        String newOid = null;
        char[] newCharOid = null;
                
        if (iter.hasNext()) {
            // we have children
            
            newOid = entry.getObjectId ().toString ();
            newOid = newOid.substring (newOid.indexOf (":"));
            newOid = "aug1" + newOid;
            newOid = StringUtil.substring (newOid, '.', 3);
            // The array is built only when there are children, so the loop never touches it while
            // null. It is reused for every child.
            newCharOid = (newOid + ".x.0.0.0").toCharArray ();
        }
        
        while (iter.hasNext ()) {
            final AUG1StructurePoint element = (AUG1StructurePoint) iter
            .next ();
            
            cbklm = element.getCbklm ();
            // ".x.0.0.0" is 8 characters, so length - 7 is the position of the 'x'.
            newCharOid[newCharOid.length - 7] = (cbklm.toString ())
            .charAt (2);
            
            final String aug3Oid = new String(newCharOid); 
            childMoid = new MOID ("no.dravivio.im.AXXEDGE.sdh.AUG1",
                    aug3Oid, entry.getResourceId ());
            aug1Apply = element.getApplyCommands (childMoid);
            
            list.addAll (aug1Apply);
        }
    }
    
    /**
     * Method determineAug1DeferOrder.
     * <p>
     * This method checks structure values to see if the AUG1s
     * should have a mod object appended before, or after, the
     * AUG4 itself.
     * <p>
     * Returns true, indicating the AUG1 mods should be sent last,
     * when the structure changes from a value other than 4*AUG1.
     * Otherwise the AUG1 mods are sent before the AUG4.
     * @param in initial structure value
     * @param tar target structure value
     * @return boolean
     */
    private boolean determineAug1DeferOrder (final int in, final int tar) {
        // Example: in 2 and tar 6 returns true. In 6 and tar 2 returns false.
        return (((in != AUG1_X_4) && (tar != in)));
    }

    /**
     * Takes over the init value of the older point being replaced, then dispatches on the old
     * point's state. Only AUG4 points can be assimilated; any other type throws RuntimeException.
     */
    public void assimilate(CommonAbstractStructurePoint point) {
        
        if (point instanceof AUG4StructurePoint) {
            AUG4StructurePoint oldAug = (AUG4StructurePoint) point;
            initValue = oldAug.getInitValue ();
            
            switch (oldAug.getState ()) {
                case 'n':
                    assimilateNewAug (oldAug);
                    break;
                case 'd':
                case 'c':
                    assimilateModifiedAug (oldAug);
                    break;
                case 'u':
                    assimilateUnchangedAug (oldAug);
                    break;
            }
            
        }
        else {
            throw new RuntimeException (getClass ().getName () 
                    + " cannot assimilate " + point.getClass ().getName ());
        }
        
    }
    
    /**
     * Method assimilateUnchangedAug.
     * <p>
     * This method handles the assimilation of an unchanged AUG4, dispatching
     * on the structure value of the old point.
     * @param oldAug
     */
    private void assimilateUnchangedAug(AUG4StructurePoint oldAug) {
        
        // An unknown old structure value is only logged, and this point's state is left as it was.
        final AxxEnum struct = oldAug.getStructureValue ();
        
        switch (struct.value ()) {
            case UNSTRUCT:
                assimilateUnchangedAug_Unstructured (oldAug);
                break;
            case AU44_XC:
                assimilateUnchangedAug_AU44xc (oldAug);
                break;
            case AUG1_X_4:
                assimilateUnchangedAug_4AUG1 (oldAug);
                break;
            default:
                log.warn ("Unknown structure value: " + struct.value () +
                        "\nPoint: " + oldAug);
                break;
        }
        
    }
    
    /**
     * Method assimilateUnchangedAug_4AUG1.
     * <p>
     * Dealt with as part of method assimilateUnchangedAug 
     * @param oldAug
     */
    private void assimilateUnchangedAug_4AUG1(AUG4StructurePoint oldAug) {
        
        // Dispatches on this point's new structure value. Changing to AU44_XC makes the point 'c',
        // unless the old point was still 'n', in which case it stays new.
        switch (struct.value ()) {
            case AU44_XC:
                // old was 4*AUG1, we're now AU4-4c
                initState = oldAug.getInitState ();
                if (initState != 'n') {
                    state = 'c'; // we're now changed, and there's 
                                    // work that has to be done - 
                                    // we know this since we're already 
                                    // in this method.
                }
                else {
                    state = 'n';
                }
                break;
            case UNSTRUCT:
                throw new UnsupportedOperationException ("Not yet implemented");
            case AUG1_X_4:
                
                // still 4*AUG1 - old deleted AUG1s are dropped
                setState ('n');
                deletedChildren.clear ();
                state = 'c';
                
                break;
            default:
                break;
        }
        
    }
    
    /**
     * Method assimilateUnchangedAug_AU44xc.
     * <p>
     * Dealt with as part of method assimilateUnchangedAug 
     * @param oldAug
     */
    private void assimilateUnchangedAug_AU44xc(AUG4StructurePoint oldAug) {
        
        switch (struct.value ()) {
            
            case UNSTRUCT:
                initState = oldAug.getInitState ();
                if (initState != 'n') {
                    state = 'c';
                }
                else {
                    state = 'n';
                }
                break;
            case AU44_XC:
                throw new UnsupportedOperationException ("NOT YET IMPLEMENTED!!");
               
            case AUG1_X_4:
                // implies assimilation of new AUG1Points
                setState ('n'); // this, we can do no matter if old was unstructured or 4c
                // Cleared so that a later valueUpdated back to AUG1_X_4 cannot move these children
                // back into currentChildren.
                deletedChildren.clear (); // clear deleted children (they're not to be resuscitated)
                
                state = 'c'; // but we are changed...
                            
                break;
            default:
                break;
        }
        
    }
    
    /**
     * Method assimilateUnchangedAug_Unstructured.
     * <p>
     * Dealt with as part of method assimilateUnchangedAug 
     * @param oldAug
     */
    private void assimilateUnchangedAug_Unstructured(AUG4StructurePoint oldAug) {
        
        // An unstructured old point follows the same transitions as an AU4-4c one.
        assimilateUnchangedAug_AU44xc (oldAug); // Same dispatcher in both cases
    }
    
    /**
     * Method assimilateModifiedAug.
     * <p>
     * This method handles the assimilation, or, "changeover", 
     * of a modified AUG4; comparing
     * the state of the _current_ modified point to the old point.
     * @param oldAug
     */
    private void assimilateModifiedAug(AUG4StructurePoint oldAug) {
        
        // If the old point was never applied ('n') and this one is no longer 'n', both initState
        // and state become 'c'. An old initState of 'u' leaves this point as it is.
        switch (oldAug.getInitState ()) {
            case 'n':
                if (getState () == 'n') {
                    log.warn ("Returning to NEW state from a modified state " +
                            "- just shouldn't happen!");
                }
                else {
                    log.warn ("Instance is becoming CHANGED from previous " +
                            "initial state '" + initState + "' during assimilation.");
                    // we're becoming CHANGED; at this point, it doesn't matter what the _real_ change
                    // was - this will be resolved when we apply the initial state to the current
                    initState = 'c';
                    state = initState;
                }
                break;
            case 'u':
                if (getState () == 'u') {
                }
                break;
            default:
                log.warn ("Something's fishy - assimilating AUG1StructurePoint with initial state of " +
                        oldAug.getInitState ());
                break;
        }
        
        
    }
    
    /**
     * Method assimilateNewAug.
     * <p>
     * This method handles the assimilation of a new AUG4; comparing
     * the state of the _current_ point to the old point.
     * @param oldAug
     */
    private void assimilateNewAug(AUG4StructurePoint oldAug) {
     
        // The old point was new, so this one stays 'n' whatever its structure. Only AUG1_X_4 takes
        // over the old children.
        switch (getStructureValue ().value ()) {
            case UNSTRUCT:
                // nothing to do here
                break;
            case AU44_XC:
                // nothing to do here
                break;
            case AUG1_X_4:
                
                // take over the sub-elements of the prior instance
                adoptChildren (oldAug);
                
                break;
        }
    
        state = 'n';
        
    }
    
    /**
     * The displayHint cache does not see later calls. AUG1 children copy slot and port only when
     * they are created in valueUpdated.
     */
    public void setSlot (int slotNum) {
        slot = new Integer (slotNum);
    }

    public void setPort (int portNum) {
        port = new Integer (portNum);
    }
    
    /**
     * A null old enum does nothing. Leaving AUG1_X_4 sets every child to UNSTRUCT and moves the
     * children into deletedChildren, replacing the earlier ones there. Entering or staying in
     * AUG1_X_4 first restores deleted children, otherwise creates four new ones, otherwise
     * reapplies goal. Any other value throws IllegalArgumentException.
     */
    public void valueUpdated(AxxEnum oldEnum, AxxEnum newEnum, int goal) {
        
        if (null != oldEnum) {
            switch (newEnum.value ()) {
                case UNSTRUCT:
                case AU44_XC:

                    if (AUG1_X_4 == oldEnum.value ()) {
                        Iterator it = currentChildren.iterator ();
                        CommonAbstractStructurePoint sp;
                        while (it.hasNext ()) {
                            sp = (CommonAbstractStructurePoint) it.next ();
                            sp.applyValue (new AxxEnum (UNSTRUCT));
                        }

                        deletedChildren.clear ();
                        deletedChildren.addAll (currentChildren);
                        currentChildren.clear ();
                    }
                    
                    break;
                case AUG1_X_4:

                    // undelete children
                    if (! deletedChildren.isEmpty ()) {
                        currentChildren.addAll (deletedChildren);
                        deletedChildren.clear ();
                    }
                    else if (currentChildren.isEmpty ()) {
                        // create AUG1s

                        byte[] cbklm = (getCbklm ()).byteValue (), second = null;
                        AUG1StructurePoint pt;
                        for (int i = 0; i < 4; i++) {
                            // The clone leaves the parent's CBKLM bytes untouched. Byte 1 is
                            // offset by 1 to 4, so a parent value of 0 gives children 1, 2, 3 and
                            // 4.
                            second = cbklm.clone ();
                            second[1] += (i + 1);

                            pt = new AUG1StructurePoint (new CBKLM (second));
                            pt.setSlot (slot);
                            pt.setPort (port);
                            pt.applyValue (new AxxEnum (goal));
                            currentChildren.add (pt);
                        }

                    }
                    else {
                        // reapply all stuff
                        Iterator iter = currentChildren.iterator ();
                        AUG1StructurePoint pt;
                        while (iter.hasNext ()) {
                            pt = (AUG1StructurePoint) iter.next ();
                            pt.applyValue (new AxxEnum (goal));
                        }
                    }
                
                    
                    break;
                default:
                    throw new IllegalArgumentException ("Invalid structure value for AUG4: " + newEnum);
            }
        }
        
    }

    public String getMoidClass () {
        return "no.dravivio.im.AXXEDGE.sdh.AUG4";
    }

    /**
     * Maps a goal to this level's structure: 6 gives AU44_XC, 2, 3, 5 and 7 give AUG1_X_4, 1 gives
     * UNSTRUCT, and 4 keeps the current value. Other goals throw.
     */
    protected AxxEnum getValueInStructure (int goal) {
        AxxEnum rc = null;
        
        switch (goal) {
            case 6:
                rc = new AxxEnum (AU44_XC, ENUM_ID);
                break;
            case 2:
            case 3:
            case 5:
            case 7:
                rc = new AxxEnum (AUG1_X_4, ENUM_ID);
                break;
            case 1:
                rc = new AxxEnum (UNSTRUCT, ENUM_ID);
                break;
            case 4:
                rc = getStructureValue ();
                break;
            default:
                throw new IllegalArgumentException ("Not applicable to AUG4: " + goal);
        }
        
        return rc;
    }

    /**
     * Reverses the mapping for enums under ENUM_ID: UNSTRUCT gives 1, AU44_XC gives 6, AUG1_X_4
     * gives 7. An enum from another constraint passes its raw value through. An unexpected value
     * is logged and 7 is kept.
     */
    protected int interpretGoal (AxxEnum targetStruct) {
        
        int rc = 7;

        if (ENUM_ID.equals (targetStruct.getConstraintId ())) {

            switch (targetStruct.value ()) {
            case UNSTRUCT:
                rc = 1;
                break;
            case AU44_XC:
                rc = 6;
                break;
            case AUG1_X_4:
                rc = 7;
                break;
            default:
                log.error ("Un-expected structure value: " +
                        targetStruct);
                break;
            }
        }
        else {
            // could be an enum from a structure point
            rc = targetStruct.value ();
        }

        return rc;
    }    
    
    protected AxxEnum makeEnum (int value) {
        return new AxxEnum (value, ENUM_ID);
    }
    
}
