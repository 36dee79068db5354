/*
 * A wizard model whose linked attributes, registered in initAttributes, restructure the point
 * chosen as "StructureRoot". Setting the root first checks it for MSP use. StructureAtt then
 * lazily loads the existing Structure from the structure manager of the root's network element and
 * also holds a modified copy. TargetStructAtt offers the structure targets the point supports and
 * applies the chosen one to the root structure point. The summary attributes derive text and the
 * affected cross connects and NIMs from the current structure. Attributes share state only through
 * references to each other, so the root must be set before the others are read.
 */
package no.dravivio.bs.sdh.struct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.InOrderAxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.im.common.StructureManagerMBean;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructureTargetMismatchException;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

public class StructuringModel extends WFModel {

	public StructuringModel() throws MBeanException {
		super();
	}

	/**
	 * Holds the structure loaded from the root (origStruct) and a modified one (modStruct).
	 * Wherever both exist, modStruct takes precedence, and only modStruct is ever committed.
	 */
	private class StructureAtt extends Committable {

		ModelAttribute root;
		Structure modStruct;
		Structure origStruct;
		ModelAttribute remove;

		public StructureAtt(String name, String actGroup, ModelAttribute root,
				ModelAttribute remove) {
			super(name, actGroup, null);
			this.root = root;
			this.remove = remove;
		}

		/**
		 * Returns true on success or when there is nothing to commit. Each caught exception writes
		 * a message to the feedback and returns false. Progress is set to 100 on every path that
		 * ends normally.
		 */
		public boolean commit(IStatusFeedback fb) {
			boolean rc = false;
			if (null != modStruct) {

				// The removal flag is copied into the structure before applying. When it is false,
				// an attribute failure adds a hint to enable it.
				Boolean removexcs = (Boolean) remove.getValue();
				modStruct.setRemoveXcs(removexcs);
				StructureManagerMBean sm = (StructureManagerMBean) IMLookup
						.getSdhStructureManager(IMLookup.getNeMoid(modStruct
								.getOriginatingMoid()));
				try {
					sm.applyStructure(modStruct.getOriginatingMoid(),
							modStruct, fb);
					rc = true;
				} catch (AttributesOperationException aoe) {
					fb.setStatusText("\n" + aoe.getMsg().getMsg());
					if (!removexcs)
						fb
								.setStatusText("\nHint: try to enable 'Remove existing XCs and NIMs' in step 3.\n");
				} catch (SystemException se) {
					fb.setStatusText("\nFailed to commit due to SystemException:\n");
					fb.setStatusText(se.getMessage());
					fb.setStatusText("\n");

					if (log.isDebugEnabled())
						log.debug("Structure commit failure.", se);
				} catch (StructureTargetMismatchException e) {
					fb.setStatusText("Failed to apply: structure mismatch!");
					fb.setStatusText("\n");
				}
				fb.setStatusProgress(100);
			} else {
				fb.setStatusProgress(100);
				fb.setStatusText("No change to commit.");
				rc = true;
			}
			return rc;
		}

		/**
		 * Unlike getValue, this never loads from the manager. It returns null until getValue has
		 * cached origStruct or setValue has stored a modified structure.
		 */
		public Structure getStructure() {
			Structure rc = null;
			if (null == modStruct) {
				if (null != origStruct)
					rc = origStruct;
			} else {
				rc = modStruct;
			}
			return rc;
		}

		/**
		 * Drops both structures, so the next getValue reloads from the manager. clear below drops
		 * only the modification and keeps the loaded original.
		 */
		@Override
		public void cleanUp() {
			super.cleanUp();
			modStruct = null;
			origStruct = null;
		}

		public Object getModifiedValue() {
			return modStruct;
		}

		@Override
		public void clear() {
			super.clear();
			modStruct = null;
		}

		@Override
		public Object getValue() {
			Structure rc = modStruct;
			if (null == rc) {
				rc = origStruct;
				if (null == rc) {
					MOID theRoot = (MOID) root.getValue();
					// With no root set, null is returned and nothing is cached, so a later call
					// tries again.
					if (null != theRoot) {
						StructureManagerMBean sm = (StructureManagerMBean) IMLookup
								.getSdhStructureManager(IMLookup
										.getNeMoid(theRoot));
						origStruct = sm.getStructure(theRoot);
						rc = origStruct;
					}
				}
			}
			return rc;
		}

		@Override
		public void setValue(Object data) {
			// Anything other than a Structure fails this cast. The attribute is marked dirty so
			// the modification is treated as pending.
			modStruct = (Structure) data;
			setDirty(true);
		}

	}

	/**
	 * Renders "<root label> will be structured to <target label>". Reading the target may first
	 * build its option list.
	 */
	private class StructSummaryAtt extends ModelAttribute {
		private ModelAttribute root;
		private TargetStructAtt target;

		public StructSummaryAtt(String name, String act, ModelAttribute root,
				TargetStructAtt target) {
			super(name, act, null);
			this.root = root;
			this.target = target;
		}

		@Override
		public Object getValue() {
			StringBuffer rc = new StringBuffer();
			MOID _root = (MOID) root.getValue();
			rc.append(IMUtil.getInstance().getLabel(_root));
			rc.append(" will be structured to ");
			AxxEnum _target = (AxxEnum) target.getValue();
			rc.append(_target.getLabel());
			return rc.toString();
		}

	}

	/**
	 * Each read queries the manager again. It drains the result in batches of up to ten into a
	 * list and returns a fresh iterator over that list.
	 */
	private class XcSummaryAtt extends ModelAttribute {
		protected StructureAtt structAtt;

		public XcSummaryAtt(String name, String act, StructureAtt structAtt) {
			super(name, act, null);
			this.structAtt = structAtt;
		}

		@Override
		public Object getValue() {
			AxxIterator rc = null;
			Structure s = (Structure) structAtt.getValue();
			MOID root = s.getOriginatingMoid();
			MOID ne = IMLookup.getNeMoid(root);
			StructureManagerMBean sm = (StructureManagerMBean) IMLookup
					.getSdhStructureManager(ne);
			rc = sm.getAffectedXCs(root, s);

			boolean hasXc = false;
			List l = new ArrayList();
			while (rc.hasNext()) {
				Object[] oa = rc.next_n(10);
				for (int i = 0; i < oa.length; i++) {
					// The flag becomes true as soon as any element arrives, so an empty result
					// leaves it false.
					hasXc = true;
					l.add(oa[i]);
				}
			}
			rc = new AxxIteratorWrapper(l);
			// As a side effect of the read, the model's "HasXc" attribute is set to whether any
			// cross connect is affected.
			getModel().set("HasXc", new Boolean(hasXc));
			return rc;
		}

	}

	/**
	 * Same pattern as the cross-connect summary, but uses getAffectedNIMs and sets "HasNims".
	 */
	private class NimSummaryAtt extends XcSummaryAtt {

		public NimSummaryAtt(String name, String act, StructureAtt structAtt) {
			super(name, act, structAtt);
		}

		@Override
		public Object getValue() {
			AxxIterator rc = null;
			Structure s = (Structure) structAtt.getValue();
			MOID root = s.getOriginatingMoid();
			MOID ne = IMLookup.getNeMoid(root);
			StructureManagerMBean sm = (StructureManagerMBean) IMLookup
					.getSdhStructureManager(ne);
			rc = sm.getAffectedNIMs(root, s);

			boolean hasNims = false;
			List l = new ArrayList();
			while (rc.hasNext()) {
				Object[] oa = rc.next_n(10);
				for (int i = 0; i < oa.length; i++) {
					hasNims = true;
					l.add(oa[i]);
				}
			}
			rc = new AxxIteratorWrapper(l);
			getModel().set("HasNims", new Boolean(hasNims), true);
			return rc;
		}

	}

	/**
	 * Caches the MSP flag after the first lookup that finds a structure, and keeps it for the life
	 * of this attribute. While the structure is null, the flag stays null and the lookup is
	 * retried on the next read.
	 */
	private class MspPresentAtt extends ModelAttribute {
		private StructureAtt struct;
		private Boolean flag = null;

		public MspPresentAtt(String name, String ctx, StructureAtt struct) {
			super(name, ctx, null);
			this.struct = struct;
		}

		@Override
		public Object getValue() {
			if (null == flag) {

				Structure structure = (Structure) struct.getValue();
				if (null != structure) {
					MOID root = structure.getOriginatingMoid();
					MOID ne = IMLookup.getNeMoid(root);
					StructureManagerMBean sm = (StructureManagerMBean) IMLookup
							.getSdhStructureManager(ne);
					flag = sm.getHasMspProtection(root);
				}
			}
			return flag;
		}

	}

	/**
	 * The enum value 4 is the custom entry. getValue rebuilds the option list whenever no value is
	 * stored or the stored value is still 4.
	 */
	private class TargetStructAtt extends ModelAttribute {
		public static final String LABEL_CUSTOM = "Custom structure";
		public static final String DESCRIPTION_CUSTOM = "Custom structure.";

		public static final String LABEL_UNSTRUCTURED = "Unstructured";
		public static final String DESCRIPTION_UNSTRUCTURED = "The point is completely without structure.";

		public static final String LABEL_AU4_16c = "AU-4-16c to cross connect";
		public static final String DESCRIPTION_AU4_16c = "Structure down to AU-4-16c";

		public static final String LABEL_AU4_8c = "AU-4-8c to cross connect";
		public static final String DESCRIPTION_AU4_8c = "Structure down to AU-4-8c.";

		public static final String LABEL_AU4_4c = "AU-4-4c to cross connect";
		public static final String DESCRIPTION_AU4_4c = "Structure down to AU-4-4c.";

		public static final String LABEL_AU4_2c = "AU-4-2c to cross connect";
		public static final String DESCRIPTION_AU4_2c = "Structure down to AU-4-2c.";

		public static final String LABEL_TU12x21 = "TU-12 to cross connect";
		public static final String DESCRIPTION_TU12x21 = "Structure down to TU-12.";

		public static final String LABEL_AU4 = "AU-4 to cross connect";
		public static final String DESCRIPTION_AU4 = "Structure down to AU-4.";

		public static final String LABEL_TU3 = "TU-3 to cross connect";
		public static final String DESCRIPTION_TU3 = "Structure down to TU-3.";

		private StructureAtt struct;

		public TargetStructAtt(String name, String ctx, StructureAtt struct) {
			super(name, ctx, null);
			this.struct = struct;
		}

		@Override
		public Object getValue() {
			AxxEnum rc = (AxxEnum) super.getValue();
			// Once a non-custom target has been stored, it is returned as is and nothing is
			// rebuilt.
			if (null == rc || 4 == rc.value()) {
				Structure structure = (Structure) struct.getValue();
				boolean supportUnstructuring = true;
				boolean supportCiscoProperitaryVCLevels = true;
				boolean excludeAUG4_16C = false;
				// Without a structure, unstructuring and the proprietary levels stay enabled and
				// AU-4-16c is kept. With a structure, each is decided by a suffix of the network
				// element's class name.
				if (null != structure) {
					MOID root = structure.getOriginatingMoid();
					MOID ne = IMLookup.getNeMoid(root);
					supportUnstructuring = !ne.getClassname().endsWith(
							"AXX155E");

					supportCiscoProperitaryVCLevels = ne.getClassname()
							.endsWith("AXXMETRO");
					excludeAUG4_16C = ne.getClassname().endsWith("OMS1410");
				}
				rc = new AxxEnum();
				AxxEnumConstraint constr = new InOrderAxxEnumConstraint();
				// Options are added in a fixed order: custom, then unstructured, then the level
				// options, then TU-12 last.
				constr.addValue(4, LABEL_CUSTOM, DESCRIPTION_CUSTOM);

				Structure str = (Structure) struct.getValue();
				if (null != str) {
					// Only the first structure point is examined. If it has neither a CBKLM nor a
					// DCBKLM, the first child's values are used instead.
					List children = str.getStructurePointList();
					CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) children
							.get(0);
					CBKLM cb = sp.getCbklm();
					DCBKLM dcb = sp.getDcbklm();
					if (null == cb && null == dcb) {
						// Try the first child
						CommonAbstractStructurePoint child = sp.getChildAt(0);
						cb = child.getCbklm();

						dcb = child.getDcbklm();
					}
					if (supportUnstructuring) {
						constr.addValue(1, LABEL_UNSTRUCTURED,
								DESCRIPTION_UNSTRUCTURED);
					}
					// When a CBKLM is present, it decides the options and any DCBKLM is ignored.
					if (null != cb) {
						appendConstraintsByCbklm(constr, cb);
					} else {
						appendConstraintsByDcbklm(constr, dcb,
								supportCiscoProperitaryVCLevels, excludeAUG4_16C);
					}
					constr.addValue(3,LABEL_TU12x21 ,DESCRIPTION_TU12x21 );
				}

				rc.setDynamicConstraint(constr);

				// This stores value 4 through this class's setValue. When rebuilding from null,
				// the stored value is null, so no reset happens. When rebuilding from 4, the old
				// and new values are both 4, so again no reset happens.
				rc.setValue(4);

				setValue(rc);
			}
			return rc;
		}

		/**
		 * Each zero byte at index 1 to 4 unlocks options. For example, a zero at index 2 with
		 * proprietary levels allowed adds 6 (AU-4-4c) and 10 (AU-4-2c). The array must hold at
		 * least five bytes.
		 */
		private void appendConstraintsByDcbklm(AxxEnumConstraint constr,
				DCBKLM dcb, boolean supportProperitaryVCLevels,
				boolean excludeAUG4_16C) {
			byte[] bytes = dcb.byteValue();
			if (0 == bytes[1]) {
				if (!excludeAUG4_16C)
					constr.addValue(8, LABEL_AU4_16c, DESCRIPTION_AU4_16c);
				if (supportProperitaryVCLevels)
					constr.addValue(9, LABEL_AU4_8c, DESCRIPTION_AU4_8c);
			}
			if (0 == bytes[2]) {
				constr.addValue(6, LABEL_AU4_4c, DESCRIPTION_AU4_4c);
				if (supportProperitaryVCLevels)
					constr.addValue(10, LABEL_AU4_2c, DESCRIPTION_AU4_2c);
			}
			if (0 == bytes[3]) {
				constr.addValue(5, LABEL_AU4, DESCRIPTION_AU4);
			}
			if (0 == bytes[4]) {
				constr.addValue(2, LABEL_TU3, DESCRIPTION_TU3);
			}

		}

		/**
		 * Reads only indices 1 to 3, so AU-4-4c hangs on index 1 here, whereas the DCBKLM path
		 * uses index 2. It reads "StructureRoot" from the outer model to exclude AU-4-4c for one
		 * network element class and AU-4 for one network element type.
		 */
		private void appendConstraintsByCbklm(AxxEnumConstraint constr, CBKLM cb) {
			byte[] bytes = cb.byteValue();
			MOID m = (MOID) StructuringModel.this.getValue( "StructureRoot");
			MOID eqroot = IMLookup.getNeMoid(m);
			if (0 == bytes[1] && !(eqroot.getClassname().equals("no.dravivio.im.AXXCONNECT.AXXCONNECT")))
			 {
				constr.addValue(6, LABEL_AU4_4c, DESCRIPTION_AU4_4c);
			}
			if (0 == bytes[2] && !("AXX155E_3_0".equals(IMUtil.getInstance().getNeType(eqroot))))
				{
				constr.addValue(5, LABEL_AU4, DESCRIPTION_AU4);
			}
			if (0 == bytes[3]) {
				constr.addValue(2, LABEL_TU3, DESCRIPTION_TU3);
			}
		}

		@Override
		public void setValue(Object value) {
			AxxEnum newValue = (AxxEnum) value;
			// A non-custom target is applied to the root structure point. The structure is then
			// stored back into StructureAtt as a modification.
			if (4 != newValue.value()) {
				// getStructure returns null until StructureAtt has loaded or received a structure,
				// which TargetStructAtt.getValue triggers.
				Structure _struct = struct.getStructure();
				CommonAbstractStructurePoint rootPt = (CommonAbstractStructurePoint) _struct
						.getStructurePointList().get(0);
				rootPt.applyValue(newValue);
				struct.setValue(_struct);
			} else {
				Structure _struct = struct.getStructure();
				if (null != _struct) {
					AxxEnum cur = (AxxEnum) super.getValue();
					// A reset happens only when moving to custom from a different stored value.
					if (null != cur && cur.value() != newValue.value()) {

						// The user changed from a structure != custom to
						// custom
						// so reset the structure tree to not confuse the
						// structure-mgr
						_struct.reset();
					}
				}
			}
			super.setValue(newValue.clone());
		}

	}

	/**
	 * Accepts only a MOID, so null or any other type throws IllegalArgumentException. The MSP
	 * check runs before storing, so a rejected root leaves the previous value in place.
	 */
	private class StructureRootAtt extends ModelAttribute {

		public StructureRootAtt(String name, String act, Object val) {
			super(name, act, val);
		}

		@Override
		public void setValue(Object data) {
			if (data instanceof MOID) {
				checkMsp((MOID) data);
				super.setValue(data);
			} else
				throw new IllegalArgumentException("Argument must be "
						+ MOID.class.getName());
		}

		/**
		 * Skipped for one network element type. For the others, it throws OperationException when
		 * the manager reports MSP protection on the point.
		 */
		private void checkMsp(MOID obj) {
			String type = IMUtil.getInstance().getNeType(IMLookup.getNeMoid(obj));
			if (!("AXX155E_3_0".equals(type))) {
				StructureManagerMBean mgr = (StructureManagerMBean) IMLookup
						.getSdhStructureManager(IMLookup.getNeMoid(obj));
				Boolean flag = mgr.getHasMspProtection(obj);
				if (flag)
					throw new OperationException(
							"Port is used as MSP protection! Remove the MSP usage in the management tree and try again.",
							obj);
			}
		}

	}

	/**
	 * Prints the structure tree only when the target is custom (4). It returns null otherwise, and
	 * also when the tree prints nothing.
	 */
	private class DetailedStructSummaryAtt extends ModelAttribute {
		private TargetStructAtt target;
		private StructureAtt struct;

		public DetailedStructSummaryAtt(String name, String act,
				StructureAtt struct, TargetStructAtt target) {
			super(name, act, null);
			this.struct = struct;
			this.target = target;
		}

		@Override
		public Object getValue() {
			StringBuffer rc = new StringBuffer();
			AxxEnum _target = (AxxEnum) target.getValue();
			if (4 == _target.value()) {
				List children = ((Structure) struct.getValue())
						.getStructurePointList();
				print(rc, children, 0);
			}
			return 0 == rc.length() ? null : rc.toString();
		}

		/**
		 * Walks depth first. Children are rendered into their own buffer and appended after the
		 * parent's line, so each point's line precedes its subtree. A point in state 'u' shows
		 * "(unchanged)" instead of its label, and a point without a structure value shows only its
		 * hint.
		 */
		private void print(StringBuffer sb, List pts, int lvl) {
			Iterator iter = pts.iterator();
			while (iter.hasNext()) {
				CommonAbstractStructurePoint pt = (CommonAbstractStructurePoint) iter
						.next();
				List children = pt.getChildren();

				StringBuffer childrenBuf = new StringBuffer();
				if (!children.isEmpty())
					print(childrenBuf, children, lvl + 1);

				AxxEnum struct = pt.getStructureValue();
				padTabs(sb, lvl);
				sb.append(pt.getDisplayHint());
				if (null != struct) {
					sb.append(": ");
					if (pt.getState() == 'u')
						sb.append("(unchanged)");
					else
						sb.append(struct.getLabel());
				}
				sb.append(childrenBuf);
			}
		}

		/**
		 * Level 2, for example, yields "\n\t\t". Because of this, the output begins with a
		 * newline.
		 */
		private void padTabs(StringBuffer sb, int tabs) {
			char[] chs = new char[tabs];
			Arrays.fill(chs, '\t');
			sb.append("\n");
			sb.append(chs);
		}
	}

	/**
	 * The order matters because each constructor takes attributes created earlier. The second
	 * argument groups the attributes under step names such as "WELCOME" and "SUMMARY".
	 */
	protected void initAttributes() throws MBeanException {

		StructureRootAtt root = new StructureRootAtt("StructureRoot",
				"WELCOME", null);
		add(root);

		ModelAttribute remove = new ModelAttribute(
				"RemoveCrossconnectsAndNims", "SUMMARY", Boolean.FALSE);
		add(remove);

		StructureAtt struct = new StructureAtt("Structure",
				"SHOW_EXISTING_STRUCTURE", root, remove);
		add(struct);

		MspPresentAtt msp = new MspPresentAtt("UsedInMSP",
				"SHOW_EXISTING_STRUCTURE", struct);
		add(msp);

		TargetStructAtt target = new TargetStructAtt("StructureTarget",
				"SELECT_STRUCTURE", struct);
		add(target);

		StructSummaryAtt structSummary = new StructSummaryAtt(
				"Summary_Structure", "SUMMARY", root, target);
		add(structSummary);

		DetailedStructSummaryAtt detailSummary = new DetailedStructSummaryAtt(
				"Summary_DetailedStruct", "SUMMARY", struct, target);
		add(detailSummary);

		XcSummaryAtt xcSummary = new XcSummaryAtt("Summary_Xcs", "SUMMARY",
				struct);
		add(xcSummary);

		// Starts false and is overwritten whenever Summary_Xcs is read, as "HasNims" is by
		// Summary_Nim.
		ModelAttribute hasXc = new ModelAttribute("HasXc", "SUMMARY",
				Boolean.FALSE);
		add(hasXc);

		ModelAttribute hasNims = new ModelAttribute("HasNims", "SUMMARY",
				Boolean.FALSE);
		add(hasNims);

		NimSummaryAtt nimSummary = new NimSummaryAtt("Summary_Nim", "SUMMARY",
				struct);
		add(nimSummary);

	}

}
