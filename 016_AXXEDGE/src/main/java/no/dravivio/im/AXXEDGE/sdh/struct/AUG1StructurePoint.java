package no.dravivio.im.AXXEDGE.sdh.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.StringUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.MoModification;
import no.dravivio.im.common.struct.AUG1Point;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.StructurePoint;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * Structure point for an AUG1 instance and its TUG3 children.
 */
public class AUG1StructurePoint extends CommonAbstractStructurePoint 
	implements SDHStructureEntity, AUG1Point {

	static final long serialVersionUID = -6725402888315047178L;
	
	private static Category cat = Category.getInstance("im.AXXEDGE.sdh.struct.AUG1StructurePoint");

	private Integer slot;
	private Integer port;
	
	private static final String ATTR_STRUCTURE = "Structure";
	
	private static final String ENUM_ID = "no.dravivio.im.AXXEDGE.sdh.AUG1:Structure";

	/*
	 * Possible values for the Structure attribute.
	 */
	public static final int UNSTRUCTURED = 1;
	public static final int AU4_TO_CROSSCONNECT = 2;
	public static final int TUG3_X_3 = 3;
	
	private String displayHint = null;

	/**
	 * Returns a new AUG1StructurePoint instance, (NB! -always!-) with 
	 * the default Structure attribute value "Unstructured" and an
	 * initial state of "new".
	 */
	public AUG1StructurePoint(CBKLM cbklm) {
		setCbklm(cbklm);
		struct = new AxxEnum(UNSTRUCTURED, getEnumId());
		state = 'n';
	}
	
	/**
	 * Returns a new AUG1StructurePoint instance basedd on data from
	 * a CurrentState message.
	 * 
	 * @param cbklm The <code>CBKLM</code> of the AUG1 instance.
	 * @param structValue The value of the Structure attribute in the
	 * 		  CurrentState message.
	 * @param children A list of TUG3StructurePoints that we are to add
	 * 		  to the AUG1 instance - or <code>null</code> if no children
	 * 		  were to be added.
	 */
	public AUG1StructurePoint(CBKLM cbklm, int structValue, List children) {
		this.struct = new AxxEnum(structValue, getEnumId());
		this.initState = 'u';
		this.state = 'u';
        if (null != children) {
            currentChildren.addAll(children);
        }
        // An initValue of -1 makes the valueUpdated call below build children with this instance's
        // initial state and skip the loop that re-applies child values. The real initial value is
        // set only at the end.
        this.initValue = -1;
		
		setCbklm(cbklm);
		// With no old value the call compares against UNSTRUCTURED, so a TUG3_X_3 value creates
		// three fresh TUG3 children unless a full set of three was passed in.
		valueUpdated(null, struct, 2);
		this.initValue = -1;
		// valueUpdated marked the instance changed because initValue was -1; this puts it back to
		// unchanged.
		setState('u');
		this.initValue = structValue;
	}
    
	/* (non-Javadoc)
	 * @see no.dravivio.im.AXXEDGE.sdh.struct.SDHStructureEntity#valueUpdated()
	 */
	@Override
	public void valueUpdated(AxxEnum oldValue, AxxEnum newValue, int goal) {
		
		if (oldValue == null)
			oldValue = new AxxEnum(UNSTRUCTURED, getEnumId());
		
		/*
		 * See if the struct value is to create any children.
		 */
		if (oldValue.value() != newValue.value()) {
			
			if (newValue.value() == TUG3_X_3) {				
				/*
				 * If there are no children in "deletedChildren" then create
				 * some fresh TUG3 instances.  Otherwise, simply move the
				 * TUG3's from "deletedChildren" to "currentChildren".
				 */
				if ((0 == deletedChildren.size())&&(TUG3_X_3 != currentChildren.size())) {
					for (int i = 1; i <= 3; i++) {
						byte[] newCbklm = new byte[getCbklm().byteValue().length];
						System.arraycopy(getCbklm().byteValue(), 0, newCbklm, 0, newCbklm.length);
						// Each child differs from the parent only in byte 2, numbered 1 to 3.
						newCbklm[2] = (byte) i;
						
						TUG3StructurePoint tug3;
						
						/*
						 * If we're working with physical, top-level CBKLM's that have
						 * had their Structure attribute changed - then
						 * use the mode in which this child inherits the Structure
						 * value from its parent instead of specifying it itself
						 * in the contructor.
						 */
						if (-1 == initValue)
							tug3 = new TUG3StructurePoint(new CBKLM(newCbklm), UNSTRUCTURED, initState);
						else
							/*
							 * In this mode we don't give a value for the Structure
							 * attribute but rather leaves it for the valueUpdated()
							 * call below to apply the correct value.
							 */
							tug3 = new TUG3StructurePoint(new CBKLM(newCbklm), UNSTRUCTURED, null);
						
						if (null != slot) {
							tug3.setSlot(slot.intValue());
						}
						if (null != port) {
							tug3.setPort(port.intValue());
						}
						
						/* Call valueUpdated() to set the CBKLM and
						 * the proper string representation of the new
						 * child instance TUG3.
						 */
						tug3.valueUpdated(null, tug3.getValueInStructure(goal), goal);
						tug3.setState('n');
						currentChildren.add(tug3);
					}
				} else {
					currentChildren.addAll(deletedChildren);
					deletedChildren.clear();
				}
			}
			
			// If the first child is new the children are simply dropped; otherwise they are kept
			// in deletedChildren.
			if ((oldValue.value() == TUG3_X_3)&&((null != currentChildren)&&(0 < currentChildren.size()))) {
				CommonAbstractStructurePoint sp = ((CommonAbstractStructurePoint) currentChildren.get(0));
				if (sp.getState() != 'n') {
					deletedChildren.addAll(currentChildren);					
				}
				currentChildren.clear();
			}
		}
		
		Iterator iter = currentChildren.iterator();
		// Skipped while initValue is -1, as during the parsing constructor.
		while (iter.hasNext() && (-1 < initValue)) {
			TUG3StructurePoint pt = (TUG3StructurePoint) iter.next();
			pt.applyValue(pt.getValueInStructure(goal));
		}
		
		// Returning to the initial value restores the initial state. Any other value marks the
		// instance changed, except a new instance, which stays new.
		if (newValue.value() != initValue) {
			if ('n' != initState)
				setState('c');
		} else
			this.state = this.initState;
		
		if ((null != slot) && (null != port))
			propagateSlotPort(slot, port);
		else
			/*
			 * Null values are propagated as -1, which resets the
			 * slot and port of the children.
			 */
			propagateSlotPort(null, null);
	}
	

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.StructurePoint#getDisplayHint()
	 */
	@Override
	public String getDisplayHint() {
		if (null == displayHint)
			displayHint = "aug1:" + ((null != port)&&(null != slot) ? (""+slot+"." + port + ".") : "") + getCbklm().toString();
		
		return displayHint;
	}
	
	private boolean determineTug3DeferOrder(int thisInitValue, int thisValue) {
		// TUG3 commands follow the AUG1 command only when the Structure changed from an initial
		// value other than TUG3_X_3, so the children come after their parent is restructured.
		// Otherwise they go first.
		return (thisInitValue != TUG3_X_3)&&(thisValue != thisInitValue);
	}
	
	private List makeAug1ApplyCommands(MOID entryPoint, AUG1StructurePoint point) {
		
		ArrayList rc = new ArrayList();
		
		/*
		 * Collect the altered TUG3 children; their commands go before or
		 * after the AUG1 command depending on the defer order.
		 */
		List children = point.getAltredStructurePoints();
		Iterator iter = children.iterator();
		AttributeList al = new AttributeList();
		
		boolean deferTUG3s = determineTug3DeferOrder(point.initValue, point.getStructureValue().value());
		if (cat.isDebugEnabled())
			cat.debug("defer: " + deferTUG3s + ",\n point: " + point);
		
		if (!deferTUG3s)
			appendTug3Mods(rc, iter, entryPoint);
		
		MoModification augMoMod = null;

		/*
		 * The AUG1 command.
		 */
		switch (point.getState()) {
			case 'c':
				if ((AU4_TO_CROSSCONNECT == point.initValue)&&(cat.isDebugEnabled()))
					cat.debug("DEL XC: Relation: " + point.getDisplayHint());
				al.add(new Attribute(ATTR_STRUCTURE, point.struct));
				augMoMod = new MoModification('s', al);
				if (cat.isDebugEnabled())
					cat.debug("UPDATE : " + point.getDisplayHint());
				break;
			case 'd':
				if ((AU4_TO_CROSSCONNECT == point.initValue)&&(cat.isDebugEnabled()))
					cat.debug("DEL XC: Relation: " + point.getDisplayHint());
				// A delete sends UNSTRUCTURED rather than the current Structure value.
				al.add(new Attribute(ATTR_STRUCTURE, new AxxEnum(UNSTRUCTURED, getEnumId())));
				augMoMod = new MoModification('r', al);
				if (cat.isDebugEnabled())
					cat.debug("DELETE: " + point.getDisplayHint());
				break;
			case 'n':
				al.add(new Attribute(ATTR_STRUCTURE, point.struct));
				augMoMod = new MoModification('c', al);
				if (cat.isDebugEnabled())	
					cat.debug("ADD   : " + point.getDisplayHint());
				break;
		}
		
		// States other than c, d and n, such as unchanged, produce no AUG1 command, but the TUG3
		// commands are still added.
		if (null == augMoMod) {
			if (cat.isDebugEnabled())
				cat.debug("No MoModification object created for AUG1!");					
		} else {
			augMoMod.setMoid(entryPoint);
			rc.add(augMoMod);
		}
		
		if (deferTUG3s)
			appendTug3Mods(rc, iter, entryPoint);
		
		return rc;
	}

	protected void appendTug3Mods(List list, Iterator iterator, MOID entry) {
		MOID childMoid = null;		
        String newOid = null;
        char[] newCharOid = null;

        // The oid prefix is built once, and only when there is at least one child.
        if (iterator.hasNext()) {
        	newOid = entry.getObjectId().toString();
        	newOid = newOid.substring(newOid.indexOf(":"));
        	newOid = "tug3" + newOid;
        	newOid = StringUtil.substring(newOid, '.', 4);
        	newCharOid = (newOid + ".x.0.0").toCharArray();
        }
		
		while (iterator.hasNext()) {
			TUG3StructurePoint element = (TUG3StructurePoint) iterator.next();
			CBKLM cbklm = element.getCbklm();
			
			/*
			 * Replace the 'x' placeholder in the precomputed oid with the
			 * TUG3 digit of the child's CBKLM.
			 */			
			newCharOid[newCharOid.length - 5] = cbklm.toString().charAt(4);
			String tug3Oid = new String(newCharOid);
			
			childMoid = new MOID("no.dravivio.im.AXXEDGE.sdh.TUG3", tug3Oid, entry.getResourceId());
			List tug3Apply = element.getApplyCommands(childMoid);
			list.addAll(tug3Apply);
		}		
	}	
	
	/* 
	 * (non-Javadoc)
	 * 
	 * @see no.dravivio.im.common.StructurePoint#getApplyCommands()
	 */
	@Override
	public List getApplyCommands(MOID entryPoint) {
		List rc = null;

		rc = makeAug1ApplyCommands(entryPoint, this);

		return rc;
	}
   
	/* 
	 * (non-Javadoc)
	 * 
	 * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#assimilate(no.dravivio.im.common.struct.CommonAbstractStructurePoint)
	 */
	@Override
	public void assimilate(CommonAbstractStructurePoint point) {		
		if (point instanceof AUG1StructurePoint) {

			AUG1StructurePoint oldAug = (AUG1StructurePoint) point;
			// The earlier instance's initial value is carried over before the state dispatch, so
			// later change checks compare against it.
			initValue = oldAug.getInitValue();
			
			switch (oldAug.getState()) {
				case 'c':
				case 'd':
					assimilateModifiedAug(oldAug);
					break;
				case 'n':
					assimilateNewAug(oldAug);
					break;
				case 'u':
					assimilateUnchangedAug(oldAug);
					break;
			}
		} else
			throw new RuntimeException(getClass().getName() + " cannot assimilate " + point.getClass().getName());		
	}
	private void assimilateModifiedAug(AUG1StructurePoint oldAug) {
		switch (oldAug.getInitState()) {
			case 'n':
				if ('n' == getState())
					cat.warn("Returning to NEW state from a modified state - just shouldn't happen!");
				else {
					cat.warn("Instance is becoming CHANGED from previous initial state '" + initState + "' during assimilation.");
					this.initState = 'c';
					this.state = this.initState;
				}
				break;
			case 'u':
				if ('u' == getState()) {
					// TODO: Delete this instance and ...?
				}					
				break;
			default:
				cat.warn("Something's fishy - assimilating AUG1StructurePoint with initial state of " + oldAug.getInitState());		
		}
	}
	private void assimilateUnchangedAug_Tug3(AUG1StructurePoint oldAug) {		
		switch (struct.value()) {
			case UNSTRUCTURED:
			case AU4_TO_CROSSCONNECT:
				List children = oldAug.getChildren();
				Iterator it = children.iterator();
				while (it.hasNext()) {
					TUG3StructurePoint tug = (TUG3StructurePoint) it.next();
					// A child equal to one already deleted replaces it at the same position, and
					// the replaced one is cleared. Other children are appended.
					int idx = deletedChildren.indexOf(tug);
					if (-1 < idx) {
						TUG3StructurePoint oldTug = (TUG3StructurePoint) deletedChildren.remove(idx);
						deletedChildren.add(idx, tug);
						oldTug.clear();
					} else
						deletedChildren.add(tug);
				}
				state = 'c';
				break;
			case TUG3_X_3:
				throw new RuntimeException("NOT YET IMPLEMENTED!!");	
		}
	}
	private void assimilateUnchangedAug_Unstructured(AUG1StructurePoint oldAug) {
		switch (struct.value()) {
			case UNSTRUCTURED:
				throw new RuntimeException("NOT YET IMPLEMENTED!!");	
			case AU4_TO_CROSSCONNECT:
				this.initState = oldAug.getInitState();
				if (initState != 'n')
					state = 'c';
				else 
					state = 'n';
				break;
			case TUG3_X_3:
				setState('n');
				deletedChildren.clear();
				state = 'c';
				break;
		}	
	}
	private void assimilateUnchangedAug_AU4ToXc(AUG1StructurePoint oldAug) {
		switch (struct.value()) {
			case UNSTRUCTURED:
				this.initState = oldAug.getInitState();
				if (initState != 'n')
					state = 'c';
				else 
					state = 'n';
				break;
			case AU4_TO_CROSSCONNECT:
				throw new RuntimeException("NOT YET IMPLEMENTED!!");	
			case TUG3_X_3:
				setState('n');
				deletedChildren.clear();
				state = 'c';
				break;
		}	
	}
	private void assimilateUnchangedAug(AUG1StructurePoint oldAug) {
		AxxEnum oldStruct = oldAug.getStructureValue(); 
		switch (oldStruct.value()) {
			case UNSTRUCTURED:
				assimilateUnchangedAug_Unstructured(oldAug);
				break;
			case AU4_TO_CROSSCONNECT:
				assimilateUnchangedAug_AU4ToXc(oldAug);
				break;
			case TUG3_X_3:
				assimilateUnchangedAug_Tug3(oldAug);
				break;
			default:
				throw new RuntimeException("NOT YET IMPLEMENTED!!");	
		}					
	}
	private void assimilateNewAug(AUG1StructurePoint oldAug) {
		switch (getStructureValue().value()) {
			case TUG3_X_3:
				adoptChildren(oldAug);
				break;
			default:
				/*
				 * Do nothing! State will be "new" in any case.
				 */
		}
		// The state always ends as new. Only TUG3_X_3 takes over the old children.
		state = 'n';
	}
	
	public void setPort(int port) {
		// A port of zero or less clears it and resets all children to -1. A positive port reaches
		// the children only once a slot is also set.
		if (0 < port) {
			this.port = new Integer(port);
			if ((null != this.port)&&(null != slot))
				propagateSlotPort(slot, this.port);
		}
		else {
			this.port = null;
			propagateSlotPort(null, null);
		}
	}
	private void propagateSlotPort(Integer slot, Integer port) {
		if (null != currentChildren) {
			Iterator it = currentChildren.iterator();
			while (it.hasNext()) {
				StructurePoint point = (StructurePoint) it.next();
				if (point instanceof SDHStructureEntity) {
					SDHStructureEntity ent = (SDHStructureEntity) point;
					ent.setPort((null != port) ? port.intValue() : -1);
					// The slot is chosen by the port check, so both arguments must be null or both
					// set.
					ent.setSlot((null != port) ? slot.intValue() : -1);
				}
			}
		}		
	}
	public void setSlot(int slot) {
		// Same rule as setPort: zero or less clears the slot and resets the children.
		if (0 < slot) {
			this.slot = new Integer(slot);
			if ((null != port)&&(null != this.slot))
				propagateSlotPort(this.slot, port);
		}
		else {
			this.slot = null;
			propagateSlotPort(null, null);
		}
	}
	
	@Override
	public String getMoidClass() {
		return "no.dravivio.im.AXXEDGE.sdh.AUG1";
	}
	
	/**
	 * Goals 1 and 7 both mean UNSTRUCTURED, and 2 and 3 both mean TUG3_X_3. Goal 4 keeps the
	 * current value; any other goal throws.
	 */
	protected AxxEnum getValueInStructure(int goal) {
		AxxEnum rc = null;
		switch (goal) {
			case 1: 
				rc = new AxxEnum(UNSTRUCTURED, getEnumId());
				break;
			case 2:
			case 3:
				rc = new AxxEnum(TUG3_X_3, getEnumId());
				break;
			case 4:
				rc = getStructureValue();
				break;
			case 5:
				rc = new AxxEnum(AU4_TO_CROSSCONNECT, getEnumId());
				break;					
			case 7:
				rc = new AxxEnum(UNSTRUCTURED, getEnumId());
				break;
			default: 
				throw new IllegalArgumentException("Not applicable to AUG1: " + goal);
		}
		return rc;
	}
	/**
	 * Maps a Structure value of this AUG1 to the goal it stands for.
	 * Values of other enums are returned unchanged.
	 * 
	 * @param targetStruct The desired Structure value.
	 * @return The semantic interpretation of the given value.
	 */
	protected int interpretGoal(AxxEnum targetStruct) {
		// Inverse of getValueInStructure for this enum: UNSTRUCTURED gives 7, AU4_TO_CROSSCONNECT
		// gives 5 and TUG3_X_3 gives 2. An enum with another constraint id passes its raw value
		// through. So does an unexpected value, after it is logged.
		int rc = targetStruct.value();
		if (getEnumId().equals(targetStruct.getConstraintId())) {
			switch (targetStruct.value()) {
				case UNSTRUCTURED:
					rc = 7;
					break;
				case AU4_TO_CROSSCONNECT:
					rc = 5;
					break;
				case TUG3_X_3:
					rc = 2;
					break;
				default:
					cat.error("Un-expected structure value: " + targetStruct);				
			}			
		}
		return rc;
	}
	protected AxxEnum makeEnum(int value) {
		return new AxxEnum(value, getEnumId());
	}
	protected String getEnumId() {
		return ENUM_ID;
	}
}
