/*
 * Handles a request to clear the performance counters of one SDH monitoring point. setClearPM acts
 * only on the value that the ClearPM constraint maps to "clear". It then builds a target object id
 * from this bean's id, its context tag and two enum constraints, and forwards the ClearPM
 * attribute to that object. getClearPM returns a fresh enum built from the constraint name alone.
 */
package no.dravivio.im.AXXEDGE.pm;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.im.common.CBKLM;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class PMG826 extends DefaultDynamicMBean  {
    private static Logger log = Logger.getLogger();
    /**
     * Constraint name looked up in the shared resource's repository to find the number meaning
     * clear; getClearPM also builds its enum from it.
     */
    private static String ENUM_CLEAR = "ClearPM";

    public PMG826(MBeanInfo info) {
        super(info);
    }

    public AxxEnum getClearPM(){
        return new AxxEnum(ENUM_CLEAR);
    }

    /** clear the performance counters when the value is "clear";
     * any other value is ignored.
     * @param en the requested clear value */
    public void  setClearPM(AxxEnum en){
        ConstraintRepository cr = resource.getConstraintRepository();
        AxxEnumConstraint clearEnum = (AxxEnumConstraint)cr.getConstraint(ENUM_CLEAR);
        int clear = clearEnum.getValue("clear");
        Integer val = (Integer)en.getValue();
        // Any other value returns here without contacting the device; en must hold an Integer or
        // the cast above fails.
        if(val.intValue() != clear) return;

        // These two constraints turn the symbolic class and counter-type names chosen below into
        // numbers that become the last two components of the target id.
        AxxEnumConstraint counterTypes = (AxxEnumConstraint)cr.getConstraint("PerfCoutType");
        AxxEnumConstraint moclass = (AxxEnumConstraint)cr.getConstraint("AlarmPoint");

        // The id starts as this object's id plus a dot, so each part appended later stays
        // dot-separated.
        String oid = moid.getObjectId().toString() + '.';
        // Only the RS and MS contexts insert this fixed component; the VC path contexts append the
        // class number straight after the object id.
        String cbklm = new CBKLM("1.1.0.0.0").toString() + '.';
        String moClass = "";
        String counterType = "";

        // build NE MOID based on the context of the caller
        String ctx = moid.getContext();

        // Each context picks a class and a counter type: near-end contexts use sdhpmn and far-end
        // contexts use sdhpmf. For VC contexts the class gets a Nim suffix when the id already
        // contains the matching Nim text.
        if(ctx.equalsIgnoreCase("<NearEndRS>")){
            oid += cbklm;
            moClass = "rst";
            counterType = "sdhpmn";
        } else if(ctx.equalsIgnoreCase("<NearEndMS>")){
            oid += cbklm;
            moClass = "mst";
            counterType = "sdhpmn";
        } else if(ctx.equalsIgnoreCase("<FarEndMS>")){
            oid += cbklm;
            moClass = "mst";
            counterType = "sdhpmf";
        } else if(ctx.equalsIgnoreCase("<NearEndVC44c>")){
            moClass = "vc44c";
            if(oid.contains("Vc44cNim"))
                moClass = "vc44cNim";
            counterType = "sdhpmn";
        } else if(ctx.equalsIgnoreCase("<NearEndVC44c>")){
            moClass = "vc4";
            if(oid.contains("Vc4Nim"))
                moClass = "vc4Nim";
            counterType = "sdhpmn";
        } else if(ctx.equalsIgnoreCase("<FarEndVC44c>")){
            moClass = "vc44c";
            if(oid.contains("Vc44cNim"))
                moClass = "vc44cNim";
            counterType = "sdhpmf";
        } else if(ctx.equalsIgnoreCase("<NearEndVC4>")){
            moClass = "vc4";
            if(oid.contains("Vc4Nim"))
                moClass = "vc4Nim";
            counterType = "sdhpmn";
        } else if(ctx.equalsIgnoreCase("<FarEndVC4>")){
            moClass = "vc4";
            if(oid.contains("Vc4Nim"))
                moClass = "vc4Nim";
            counterType = "sdhpmf";
        } else if(ctx.equalsIgnoreCase("<NearEndVC3>")){
           moClass = "vc3";
           if(oid.contains("Vc3Nim"))
                moClass = "vc3Nim";
            counterType = "sdhpmn";
        } else if(ctx.equalsIgnoreCase("<FarEndVC3>")){
            moClass = "vc3";
            if(oid.contains("Vc3Nim"))
                moClass = "vc3Nim";
            counterType = "sdhpmf";
        } else if(ctx.equalsIgnoreCase("<NearEndVC12>")){
            moClass = "vc12";
            if(oid.contains("Vc12Nim"))
                moClass = "vc12Nim";
            counterType = "sdhpmn";
        } else if(ctx.equalsIgnoreCase("<FarEndVC12>")){
            moClass = "vc12";
            if(oid.contains("Vc12Nim"))
                moClass = "vc12Nim";
            counterType = "sdhpmf";
         } else {
            // An unrecognised context is logged and aborts with ApplicationException, so no
            // request is sent.
            String msg = "Unknown context '" + ctx + "'";
            log.error(msg);
            throw new ApplicationException(msg);
        }

        // For a <FarEndMS> context on object id X the result is X, the fixed component, then the
        // number for mst and the number for sdhpmf, joined by dots.
        oid += Integer.toString(moclass.getValue(moClass)) + '.';
        oid += Integer.toString(counterTypes.getValue(counterType));
        // Only the object id changes; the class name and resource id come from this bean's MOID.
        MOID m = new MOID(moid.getClassname(), oid, moid.getResourceId());

        // send the request
        AttributeList atts = new AttributeList();
        // The caller's enum value is forwarded unchanged under the attribute name ClearPM.
        atts.add(new Attribute("ClearPM", en.value()));

        resourceSetAttributes(m, atts);
    }
}
