/*
 * Keeps the table of UNIs selected for an Ethernet service, one attribute-list row per UNI, each
 * keyed by a MOID built from the service's resource id. Adding a row offers every UNI from the
 * service's queryAllUNIs result that still has room for another EVC. Choosing a UNI reads that
 * UNI's attributes from the management server and builds the row's selectable enumerations:
 * rate-limitation target, CoS, bandwidth and colour-to-priority profiles, encapsulation and Q-tag
 * push. Later edits to the target or CoS fields rebuild only the dependent choices. Reading the
 * value re-runs the edit logic on each row, so rows flagged dirty are refreshed first. The two
 * validate methods then walk those rows and store their first error message in the model.
 */
package no.dravivio.bs.esc.v1;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.esc.UNISelectionTable;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Transformer;

public class UNISelectionTableImpl extends ModelAttribute implements TableView, WFTable, UNISelectionTable {
	public static final String ATT_UNI="UNI";
	public static final String ATT_ENCAP="Encapsulation";
	public static final String ATT_PUSHQTAG="PushQTag";
	public static final String ATT_ENCAP_LBL="EncapsulationLabel";
	public static final String ATT_TARGET_RL="TargetRateLimitation";
	public static final String ATT_COS_TYPE="CosType";
	public static final String ATT_COS_PROF="CosProfile";
	public static final String ATT_IN_BWP="IngressBandwidthProfile";
	public static final String ATT_EG_BWP="EgressBandwidthProfile";
	public static final String ATT_IN_CTP="IngressColourToPriorityMapping";
	public static final String ATT_EG_CTP="EgressColourToPriorityMapping";
	public static final String ATT_NOF_EVCS="NoOfConfiguredEVCs";
	public static final String ATT_IN_PPD="IngressPPData";
	public static final String ATT_EG_PPD="EgressPPData";
	public static final String ATT_ROW_DIRTY="RowDirty";
	/**
	 * Read only inside this class: the CIR already used on the UNI, copied into the row so
	 * checkProfileLimits can work out the remaining CIR.
	 */
	private static final String ATT_USED_IN_CIR="UsedIngressCir";
	private static final String ATT_USED_EG_CIR="UsedEgressCir";
	public static final String UNI_ATT_LAYER="Layer";
	
	public static final String PP_KEY_NAME="Name";
	public static final String PP_KEY_CBS="Cbs";
	public static final String PP_KEY_CIR="Cir";
	public static final String PP_KEY_EBS="Ebs";
	public static final String PP_KEY_EIR="Eir";
	public static final String PP_KEY_CM="ColourMode";
	public static final String PP_KEY_CF="CouplingFlag";
	public static final String PP_KEY_RA="RedAdmission";
	
	/**
	 * Values of the target-rate-limitation enum that the transform and validation logic branch on.
	 */
	public static final int TRL_UNI=1;
	public static final int TRL_UNI_COS=2;
	public static final int TRL_UNI_EVC=3;
	public static final int TRL_UNI_EVC_COS=4;
	
	/**
	 * Encapsulation value written into a row whose UNI conflicts with an existing encapsulation;
	 * validateForUNI rejects rows carrying it.
	 */
	public static final int ILLEGAL_ENCAPSULATION=100;

	/**
	 * Column names reported by getAllColumnNames. The rows also hold profile, usage and dirty-flag
	 * attributes that are not listed here.
	 */
	private String[] columns = {"Id", ATT_UNI, ATT_ENCAP, ATT_ENCAP_LBL, ATT_PUSHQTAG, ATT_TARGET_RL, ATT_COS_TYPE, ATT_COS_PROF};

	private MOID ethServ=null;
	/**
	 * Suffix for the next generated row id. It only grows, so an id is never reused after a row is
	 * deleted.
	 */
	private int idSeqNum=0;

	/**
	 * Row MOID to row AttributeList. This is the table's only row store, and getAddMap hands it
	 * out directly.
	 */
	private HashMap dataMap=new HashMap();

	/**
	 * Runs editRow on each row as getValue's iterator hands it out. The row is also the one stored
	 * in dataMap, so a row whose RowDirty flag is set has its UNI data re-read before the caller
	 * sees it.
	 */
	public class GetRowsTransformer implements Transformer{
		public Object transform(Object object) {
			AttributeList row=(AttributeList)object;
			editRow(row);
			return row;
		}
	}
	
	public UNISelectionTableImpl(MOID ethServ, String name, String act) {
		super(name, act, null);
		this.ethServ=ethServ;
	}

	public List getAllColumnNames() {
		return Arrays.asList(columns);
	}

	/**
	 * Every row is reported as an addition, while the delete set and edit map are always new,
	 * empty collections.
	 */
	public Map getAddMap() {
		return dataMap;
	}

	public Set getDeleteSet() {
		return new HashSet();
	}

	public Map getEditMap() {
		return new HashMap();
	}

	public String getLabel() {
		return "Selected UNIs";
	}

	public Object getValue() {
		// The iterator is lazy: the transformer, and with it any management-server reads for dirty
		// rows, runs only as the caller advances it.
		return new AxxIteratorWrapper(dataMap.values().iterator(), new GetRowsTransformer());
	}

	public MOID addRow(AttributeList newRow) {
		// The id is assigned before initRowAttributes runs, because editRow and later transforms
		// look the row up by its Id attribute.
		MOID rowId=createMoid();
		newRow.set("Id", rowId);
		initRowAttributes(newRow);
		dataMap.put(rowId, newRow);
		return rowId;
	}

	private MOID createMoid() {
		// Example: the first three rows get the index parts "#0", "#1" and "#2" under the
		// service's resource id.
		MOID moid=new MOID("SELECTED_UNI_CLASS", "#"+idSeqNum, ethServ.getResourceId());
		idSeqNum++;
		return moid;
	}

	/**
	 * Ignores both arguments and just takes the next id from the sequence.
	 */
	public MOID createRowId(AttributeList row, int seqNum) {
		return createMoid();
	}

	public void deleteRow(MOID rowId) {
		dataMap.remove(rowId);
	}

	/**
	 * Applies a partial or full row to the stored row with the same Id. It throws when the Id
	 * attribute or its MOID is missing, and silently ignores ids not in dataMap. The incoming row
	 * is first passed through transformRowAtts, which may add derived attributes to it. Each
	 * attribute it then carries replaces the stored attribute of the same name.
	 */
	public void editRow(AttributeList newRow) {
		Attribute id=newRow.getAttribute("Id");
		if(id==null) throw new RuntimeException("No ID in Attribute List");
		MOID rowId=(MOID)id.getValue();
		if(rowId==null) throw new RuntimeException("No MOID value in ID attribute");
		AttributeList currentRow=(AttributeList)dataMap.get(rowId);
		if(currentRow==null) return;

		transformRowAtts(newRow, currentRow);
		
		if(currentRow!=null){
			for(int i=0;i<newRow.size();i++){
				Attribute newAtt=newRow.get(i);
				currentRow.removeAttribute(newAtt.getName());
				currentRow.add(newAtt);
			}
		}
	}

	public void setValue(Object value) {
		AttributeList newList=(AttributeList)value;
		editRow(newList);
	}

	/**
	 * Marks every row so that its UNI data is read again the next time it passes through
	 * transformRowAtts, for example during getValue.
	 */
	protected void setRowsDirty() {
		Iterator iter=dataMap.values().iterator();
		while(iter.hasNext()) {
			AttributeList nxt=(AttributeList)iter.next();
			nxt.set(ATT_ROW_DIRTY, Boolean.TRUE);
		}
	}
	
	/**
	 * Lazily built list of selectable UNIs. It is created once, on the first addRow, and shared by
	 * all rows for the table's lifetime.
	 */
	private AxxAttributeListEnumConstraint enum_constr=null;
	
	/**
	 * Builds the UNI selector for a new row, then transforms it against an empty current row. The
	 * old UNI is therefore null, and the UNI data is read whenever a UNI is already selected.
	 */
	private void initRowAttributes(AttributeList newRow) {
		if(enum_constr==null){
			resolveAllUNIs();
		}
		AxxAttributeListEnum uni_enum=new AxxAttributeListEnum();
		uni_enum.setDynamicConstraint(enum_constr);
		uni_enum.getValue();
		newRow.set(ATT_UNI, uni_enum);
		
		//Set the RowDirty flag so the UNI data is read on the first transformation
		newRow.set(ATT_ROW_DIRTY, Boolean.TRUE);
		transformRowAtts(newRow, new AttributeList());
	}
	
	/**
	 * Fills enum_constr from the service's queryAllUNIs call. A failed call is only printed, which
	 * leaves the enum empty so that only the fallback entry is added.
	 */
	private void resolveAllUNIs() {
		enum_constr=new AxxAttributeListEnumConstraint();
		Object[] args = new Object[0];
		String[] sigs = new String[0];
		AxxIterator uniIter = null;
		try{
			uniIter=(AxxIterator)getManagementServer().invoke(ethServ, "queryAllUNIs", args, sigs);
		}catch (Exception e){
			e.printStackTrace();
		}
		if(uniIter!=null){
			while(uniIter.hasNext()){
				// UNIs are fetched in batches of up to 10 until the iterator is exhausted.
				Object[] next_n = uniIter.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					MoAttributeList next = (MoAttributeList)next_n[i];
					MOID pm = next.getMOID();
					String idx = MOIDUtil.getIndexPart(pm);
					String uniName = (String)next.getValue("UniName");
					Integer prt=(Integer)next.getValue("PortType");
					Integer lay=(Integer)next.getValue(UNI_ATT_LAYER);
					// Port type 1 is shown as "FE" and any other value as "GE". Layer 1 is shown
					// as "L1" and any other value as "L2".
					String portType=prt.intValue()==1 ? "FE" : "GE";
					String portMode=lay.intValue()==1 ? "L1" : "L2";
					
					Integer nof=(Integer)next.getValue(ATT_NOF_EVCS);
					Integer max=(Integer)next.getValue("MaxNumberOfEVCs");
					// UNIs that already carry their maximum number of EVCs are not offered at all.
					if(nof.intValue() >= max.intValue()){
						continue;
					}
					AttributeList next_enum=new AttributeList();
					next_enum.add("Id", pm);
					next_enum.add("PortType", portType);
					next_enum.add("Layer", portMode);
					// Example: 3 configured EVCs out of a maximum of 8 produces the usage text
					// "(3/8)".
					String nofEvcsText = new StringBuffer().append("(").append(nof).append("/").append(max).append(")").toString();
					next_enum.add("Usage", nofEvcsText);
					String uniNameField = new StringBuffer().append(" - '").append(uniName).append("'").toString();
					next_enum.add("UniName", uniNameField);
					// The entry key is the index part of the UNI MOID, and its label is the
					// attribute list. extractUNIMOID later reads the Id back from that label.
					enum_constr.addValue(idx, next_enum, "");
				}
			}
			uniIter.close();
		}
		// With no usable UNI, a single placeholder entry is added. Its label has no Id, so
		// extractUNIMOID yields null and validateForUNI reports that no UNI is selected.
		if(enum_constr.getAxxValueSet().length==0) {
			AttributeList defaultValue = new AttributeList();
			defaultValue.add("None", "No UNIs available");
			enum_constr.addValue("0000", defaultValue, "");
		}
	}
	
	/**
	 * Derives row attributes from whichever key attribute the incoming row carries, checked in
	 * this order: UNI, then target rate limitation, then CoS type, then CoS profile. Only the
	 * first one present is handled. Full rows always carry UNI, so the later branches apply to
	 * single-attribute edits.
	 */
	private void transformRowAtts(AttributeList newRow, AttributeList currentRow) {
		ContId contId=new ContId(ethServ.getResourceId().getId());
		
		//Find UNI
		//Read UNI data
		if(newRow.getAttribute(ATT_UNI)!=null){
			MOID oldUNI=extractUNIMOID(currentRow);
			MOID newUNI=extractUNIMOID(newRow);
			Boolean dirty=(Boolean)newRow.getValue(ATT_ROW_DIRTY);
			if(newUNI!=null){
				// The UNI's data is read when the selected UNI differs from the stored one or the
				// row is flagged dirty. Otherwise an unchanged UNI costs no server call.
				if(((oldUNI==null) || !oldUNI.equals(newUNI)) && newUNI!=null || (dirty!=null && dirty)){
					try{
						//Read data from UNI
						ArrayList attNameHolder=new ArrayList();
						attNameHolder.add(ATT_TARGET_RL);
						attNameHolder.add("IngressUniBandwidthProfile");
						attNameHolder.add(ATT_NOF_EVCS);
						attNameHolder.add(UNI_ATT_LAYER);
						attNameHolder.add("MultiplexingBundling");

						// Always requested. When egress is not supported, the egress CIR is absent
						// from the result and the later code falls back to 0.
						attNameHolder.add("CurrentTotalIngressCir");
						
						if(supportsPriorityColourMapping()) attNameHolder.add(ATT_IN_CTP);

						if(supportsCoS()) {
							attNameHolder.add(ATT_COS_TYPE);
							attNameHolder.add("UniCosProfile");
						}

						if(supportsEgressRL()) {
							attNameHolder.add("EgressUniBandwidthProfile");
							attNameHolder.add("CurrentTotalEgressCir");

							if(supportsPriorityColourMapping()) attNameHolder.add(ATT_EG_CTP);
						}
						String[] uniAttNames=new String[attNameHolder.size()];
						uniAttNames=(String[])attNameHolder.toArray(uniAttNames);
						AttributeList uniAtts = getManagementServer().getAttributes(newUNI, uniAttNames);
						//Add id to read attributes
						uniAtts.add("Id", newUNI);
						
						// Both values steer the transforms below: whether the UNI already carries
						// EVCs, and its current rate-limitation target.
						int nofEVCs=((AxxInteger)uniAtts.getValue(ATT_NOF_EVCS)).value();
						int trgt=((AxxEnum)uniAtts.getValue(ATT_TARGET_RL)).value();

						AxxEnum trgtVal=transformTragetRateLimitation(nofEVCs, trgt, uniAtts);
						AxxStringEnum ibwpVal=transformBWProfile(nofEVCs, trgt, "IngressUniBandwidthProfile", "INGRESS_BANDWIDTH_PROFILE_INSTANCES", uniAtts);
						
						AxxStringEnum ictpVal=null;
						if(supportsPriorityColourMapping()){
							ictpVal=transformCTPProfile(nofEVCs, trgt, ATT_IN_CTP, uniAtts);
						}
						
						AxxEnum encapVal=transformEncapsulation(uniAtts, currentRow);
						AxxEnum pushQTag=transformPushQTag(uniAtts, currentRow);

						AxxEnum costVal=null;
						AxxStringEnum cospVal=null;
						
						if(supportsCoS()){
							costVal=transformCosType(nofEVCs, trgt, uniAtts);
							cospVal=transformCosProfile(nofEVCs, trgt, uniAtts, contId);
						}else{
							// Without CoS support, the row gets CoS type 1 and an empty profile
							// enum.
							costVal=new AxxEnum(1);
							cospVal=new AxxStringEnum();
						}

						AxxStringEnum ebwpVal=null;
						AxxStringEnum ectpVal=null;
						if(supportsEgressRL()){
							ebwpVal=transformBWProfile(nofEVCs, trgt, "EgressUniBandwidthProfile", "BANDWIDTH_PROFILE_INSTANCES", uniAtts);
							ectpVal=transformCTPProfile(nofEVCs, trgt, ATT_EG_CTP, uniAtts);
						}else{
							ebwpVal=new AxxStringEnum();
							ectpVal=new AxxStringEnum();
						}
						
						InformationRate in_cir_val=(InformationRate)uniAtts.getValue("CurrentTotalIngressCir");
						// A missing CIR counts as 0, so the remaining-CIR check treats the whole
						// port rate as available.
						Integer in_cir=in_cir_val != null ? in_cir_val.getValue() : new Integer(0);

						InformationRate eg_cir_val=(InformationRate)uniAtts.getValue("CurrentTotalEgressCir");
						Integer eg_cir=eg_cir_val != null ? eg_cir_val.getValue() : new Integer(0);
						
						newRow.set(ATT_TARGET_RL, trgtVal);
						newRow.set(ATT_COS_TYPE, costVal);
						newRow.set(ATT_COS_PROF, cospVal);
						newRow.set(ATT_IN_BWP, ibwpVal);
						newRow.set(ATT_EG_BWP, ebwpVal);
						if(supportsPriorityColourMapping()){
							newRow.set(ATT_IN_CTP, ictpVal);
							newRow.set(ATT_EG_CTP, ectpVal);
						}
						newRow.set(ATT_ENCAP, encapVal);
						newRow.set(ATT_PUSHQTAG, pushQTag);
	
						newRow.set(ATT_NOF_EVCS, new Integer(nofEVCs));
						newRow.set(ATT_USED_IN_CIR, in_cir);
						newRow.set(ATT_USED_EG_CIR, eg_cir);
						
						// The private bandwidth-profile data is built for both directions. When
						// egress is unsupported, ebwpVal is an empty enum, so the egress map falls
						// back to defaults.
						newRow.set(ATT_IN_PPD, createPPDefaultValues(newUNI, ibwpVal, "IngressBWPLink"));
						newRow.set(ATT_EG_PPD, createPPDefaultValues(newUNI, ebwpVal, "EgressBWPLink"));
						
						//Reset the RowDirty flag now that the UNI data has been read
						newRow.set(ATT_ROW_DIRTY, Boolean.FALSE);
						
						// Publishes the UNI's bundling mode to a model attribute keyed by UNI
						// MOID, which transformEncapsulation reads for the setting here and
						// validateForUNI reads for the bundling check. Any exception in this block
						// is logged, and the row keeps whatever was set before the failure,
						// including a RowDirty flag still true.
						UNIContextAttributeImpl bundl=(UNIContextAttributeImpl)getModel().getAttribute("EsUniServiceMultiplexingBundling");
						bundl.setValue(newUNI, uniAtts.getValue("MultiplexingBundling"));
					}catch(Exception e){
						e.printStackTrace();
						log.error("transformRowAtts", e);
					}
				}
			}
		//IF THE TARGET RATE LIMITATION ATTRIBUTE IS CHANGED, UPDATE OTHER ATTRIBUTES
		}else if(newRow.getAttribute(ATT_TARGET_RL)!=null){
			AxxEnum trlValue=(AxxEnum)newRow.getValue(ATT_TARGET_RL);
			if(trlValue!=null){
				int trl=trlValue.value();
				// Per-CoS targets make the CoS fields selectable with 802.1p profiles. The
				// bandwidth and colour-mapping profiles are replaced by a not-applicable enum.
				if(trl==TRL_UNI_COS || trl==TRL_UNI_EVC_COS){
					AxxEnum uni_em_cos=new AxxEnum("COS_TYPE", contId);
					AxxStringEnum uni_es_cos=new AxxStringEnum("COS_PROFILE_INSTANCES_8021P", contId);
					newRow.set(ATT_COS_TYPE, uni_em_cos);
					newRow.set(ATT_COS_PROF, uni_es_cos);
	
					//Profiles are not selectable when rate limitation is per CoS
					AxxStringEnum noProfiles=new AxxStringEnum("SNAEnum");
					newRow.set(ATT_IN_BWP, noProfiles);
					newRow.set(ATT_EG_BWP, noProfiles);
					newRow.set(ATT_IN_CTP, noProfiles);
					newRow.set(ATT_EG_CTP, noProfiles);
				}else{
					//CoS is not used for this target: clear the CoS selections and offer the profiles
					AxxEnum uni_em_cos=new AxxEnum("NAEnum");
					AxxStringEnum uni_es_cos=new AxxStringEnum("SNAEnum");

					newRow.set(ATT_COS_TYPE, uni_em_cos);
					newRow.set(ATT_COS_PROF, uni_es_cos);

					newRow.set(ATT_IN_BWP, new AxxStringEnum("INGRESS_BANDWIDTH_PROFILE_INSTANCES", contId));
					newRow.set(ATT_EG_BWP, new AxxStringEnum("BANDWIDTH_PROFILE_INSTANCES", contId));
					newRow.set(ATT_IN_CTP, new AxxStringEnum("CTP_PROFILE_INSTANCES", contId));
					newRow.set(ATT_EG_CTP, new AxxStringEnum("CTP_PROFILE_INSTANCES", contId));
				}
			}
			// Changing the target invalidates the cached bandwidth/CoS settings for the row's
			// stored UNI. The incoming edit carries no UNI, so the UNI comes from currentRow.
			ES_BWPCosSettingsImpl bwpCos=(ES_BWPCosSettingsImpl)getModel().getAttribute("EsUNI_BWP_COS");
			MOID currentUNI = extractUNIMOID(currentRow);
			bwpCos.flushUNIData(currentUNI);
		}else if(newRow.getAttribute(ATT_COS_TYPE)!=null){
			AxxEnum cosTypeEnum=(AxxEnum)newRow.getValue(ATT_COS_TYPE);
			// The edit carries only the new type, so the profile to keep comes from the stored
			// row.
			AxxStringEnum current_profile=(AxxStringEnum)currentRow.getValue(ATT_COS_PROF);
			AxxStringEnum transformed = transformCosProfile(cosTypeEnum, current_profile, contId);
			newRow.set(ATT_COS_PROF, transformed);
		}else if(newRow.getAttribute(ATT_COS_PROF)!=null){
			ES_BWPCosSettingsImpl bwpCos=(ES_BWPCosSettingsImpl)getModel().getAttribute("EsUNI_BWP_COS");
			MOID currentUNI = extractUNIMOID(currentRow);
			bwpCos.flushUNIData(currentUNI);
		}
	}
	
	/**
	 * Egress rate limitation and CoS are both tied to the same "esrelx" feature flag, so they are
	 * always on or off together.
	 */
	private boolean supportsEgressRL() {
		return getModel().isFeatureEnabled("esrelx");
	}

	private boolean supportsCoS() {
			return getModel().isFeatureEnabled("esrelx");
	}
	
	/**
	 * Always true, so every colour-to-priority branch in this class is taken.
	 */
	private boolean supportsPriorityColourMapping() {
		return true;
	}
	
	/**
	 * Returns a map of private bandwidth-profile parameters keyed by the PP_KEY names. The
	 * parameters are loaded through the UNI's ref_att reference when bwp_val holds "zzzz", the
	 * same value checkProfileLimits tests. Any failure while loading falls back to the defaults:
	 * name "private", CIR and EIR of 0, and unset burst, colour, coupling and red-admission enums.
	 */
	private Map createPPDefaultValues(MOID uni_moid, AxxStringEnum bwp_val, String ref_att) {
		HashMap dataHolder=new HashMap();
		boolean data_added=false;

		if(bwp_val!=null && bwp_val.value()!=null && bwp_val.value().equals("zzzz")){
			try{
				String[] pbwp_atts={PP_KEY_NAME, PP_KEY_CBS, PP_KEY_CIR, PP_KEY_EBS, PP_KEY_EIR, PP_KEY_CM, PP_KEY_CF, PP_KEY_RA};
				AttRef bwp_data_ref=(AttRef)getManagementServer().getAttribute(uni_moid, ref_att);
				AttributeList pp_data=getManagementServer().getAttributes(bwp_data_ref.getMoid(), pbwp_atts);
				for(int i=0;i<pbwp_atts.length;i++){
					dataHolder.put(pbwp_atts[i], pp_data.getValue(pbwp_atts[i]));
				}
				data_added=true;
			}catch(Throwable t){
				log.warn("Unable to load current private BWP data for "+uni_moid, t);
			}
		}
		if(!data_added){
			dataHolder.put(PP_KEY_NAME, "private");
			dataHolder.put(PP_KEY_CIR, new InformationRate(new Integer(0)));
			dataHolder.put(PP_KEY_CBS, new AxxEnum("BURST_SIZE"));
			dataHolder.put(PP_KEY_EIR, new InformationRate(new Integer(0)));
			dataHolder.put(PP_KEY_EBS, new AxxEnum("BURST_SIZE"));
			dataHolder.put(PP_KEY_CM, new AxxEnum("COLOUR_MODE"));
			dataHolder.put(PP_KEY_CF, new AxxEnum("COUPLING_FLAG"));
			dataHolder.put(PP_KEY_RA, new AxxEnum("RED_ADMISSION"));
		}
		return dataHolder;
	}
	
	//Target Rate Limitation
	private AxxEnum transformTragetRateLimitation(int nofEVCs, int trgt, AttributeList uniAtts) {
		ContId contId=new ContId(ethServ.getResourceId().getId());
		// With no EVCs, any target may be chosen. With EVCs and a per-UNI-EVC target, the choice
		// is limited to the EVC-valid set. Otherwise the current target is locked as the only
		// option.
		if(nofEVCs==0) {
			return new AxxEnum(trgt, "RATE_LIMITATION_TARGETS", contId);
		}else if(trgt==TRL_UNI_EVC){
			return new AxxEnum(trgt, "RATE_LIMITATION_TARGETS_EVC_VALID", contId);
		}else{
			return createSingleEnum((AxxEnum)uniAtts.getValue(ATT_TARGET_RL));
		}
	}
	
	//COS Type
	private AxxEnum transformCosType(int nofEVCs, int trgt, AttributeList uniAtts) {
		AxxEnum uniEnum=(AxxEnum)uniAtts.getValue(ATT_COS_TYPE);

		// Locked to the UNI's current type only when EVCs exist and the target is per UNI-CoS.
		// Otherwise the UNI's own enum is returned as read.
		if(nofEVCs>0 && trgt==TRL_UNI_COS){
			return createSingleEnum(uniEnum);
		}else{
			return uniEnum;
		}
	}
	
	//COS Profile
	private AxxStringEnum transformCosProfile(int nofEVCs, int trgt, AttributeList uniAtts, ContId contId) {
		AxxStringEnum uniEnum=(AxxStringEnum)uniAtts.getValue("UniCosProfile");
		// Same locking rule as transformCosType. When not locked, the offered profile set follows
		// the UNI's CoS type.
		if(nofEVCs>0 && trgt==TRL_UNI_COS){
			return createSingleEnum(uniEnum);
		}else{
			AxxEnum cosTypeEnum=(AxxEnum)uniAtts.getValue(ATT_COS_TYPE);
			return transformCosProfile(cosTypeEnum, uniEnum, contId);
		}
	}
	
	//COS Profile
	private AxxStringEnum transformCosProfile(AxxEnum cosTypeEnum, AxxStringEnum currentCosp, ContId contId) {
		AxxStringEnum rc=null;
		if(currentCosp!=null && !"NA".equals(currentCosp.value())){
			if(cosTypeEnum!=null){
				switch(cosTypeEnum.value()){
					case 1: rc=new AxxStringEnum("COS_PROFILE_INSTANCES_8021P", contId); break;
					case 2: rc=new AxxStringEnum("COS_PROFILE_INSTANCES_TOS", contId); break;
					case 3: rc=new AxxStringEnum("COS_PROFILE_INSTANCES_EXP", contId); break;
					case 4: rc=new AxxStringEnum("COS_PROFILE_INSTANCES_DSCP", contId); break;
				}
			}
		}
		//Keep the same profile after COS type change if available for the new COS type
		if(rc!=null){
			String selected_value = currentCosp.value();
			AxxStringEnum[] all_enum_values = ((AxxStringEnumConstraint)rc.getConstraint()).getAxxValueSet();
			boolean value_found=false;
			for(int i=0;i<all_enum_values.length && !value_found;i++){
				value_found=selected_value.equals(all_enum_values[i].value());
			}
			if(value_found) rc.setValue(selected_value);
		}else{
			return currentCosp;
		}
		return rc;
	}
	
	//BWP
	private AxxStringEnum transformBWProfile(int nofEVCs, int trgt, String attName, String defEnumId, AttributeList uniAtts) {
		// The profile can be chosen when the target is per UNI with no EVCs yet, or per UNI-EVC.
		// It preselects the UNI's current profile unless that is "NA". In every other case the
		// UNI's profile is locked as the single option.
		if((trgt==TRL_UNI && nofEVCs==0) || trgt==TRL_UNI_EVC ){
			ContId contId=new ContId(ethServ.getResourceId().getId());
			AxxStringEnum rc=new AxxStringEnum(defEnumId, contId);
			AxxStringEnum currentValue = (AxxStringEnum)uniAtts.getValue(attName);
			if(currentValue!=null && !"NA".equals(currentValue.value())){
				rc.setValue(currentValue.value());
			}
			return rc;
		}
		return createSingleEnum((AxxStringEnum)uniAtts.getValue(attName));
	}
	
	//CTP
	private AxxStringEnum transformCTPProfile(int nofEVCs, int trgt, String attName, AttributeList uniAtts) {
		// Same editability rule as transformBWProfile, but always using the colour-to-priority
		// profile set.
		if((trgt==TRL_UNI && nofEVCs==0) || trgt==TRL_UNI_EVC ){
			ContId contId=new ContId(ethServ.getResourceId().getId());
			AxxStringEnum rc=new AxxStringEnum("CTP_PROFILE_INSTANCES", contId);
			AxxStringEnum currentValue = (AxxStringEnum)uniAtts.getValue(attName);
			if(currentValue!=null && !"NA".equals(currentValue.value())){
				rc.setValue(currentValue.value());
			}
			return rc;
		}
		return createSingleEnum((AxxStringEnum)uniAtts.getValue(attName));
	}
	
	//Push QTag
	private AxxEnum transformPushQTag(AttributeList uniAtts, AttributeList currentRow) {
		// Layer 2 UNIs get the L2 push-Q-tag set with value 0. Any other layer gets the plain set
		// with value 1. The currentRow argument is not read.
		int layer =((AxxEnum)uniAtts.getValue(UNI_ATT_LAYER)).value();

		if(layer==2){
			String enumId="PUSH_QTAG_TYPE_L2";
			int pushVal=0;
			ContId contId=new ContId(ethServ.getResourceId().getId());
			AxxEnum rc=new AxxEnum(pushVal, enumId, contId);

			return rc;
		}else{
			String enumId="PUSH_QTAG_TYPE";
			int pushVal=1;
			ContId contId=new ContId(ethServ.getResourceId().getId());
			return new AxxEnum(pushVal, enumId, contId);
		}
	}
	
	//Encapsulation
	private AxxEnum transformEncapsulation(AttributeList uniAtts, AttributeList currentRow) {
		int layer=((AxxEnum)uniAtts.getValue(UNI_ATT_LAYER)).value();
		int bndl=((AxxEnum)uniAtts.getValue("MultiplexingBundling")).value();
		MOID uni_moid=(MOID)uniAtts.getValue("Id");

		// Layer 1 starts from the basic encapsulation set with value 1. Any other layer starts
		// from the L2 set with value 2.
		String enumId=layer==1 ? "ENCAPSULATION_TYPE" : "ENCAPSULATION_TYPE_L2";
		int encap_val=layer==1 ? 1 : 2;

		ContId contId=new ContId(ethServ.getResourceId().getId());
		AxxEnum rc=new AxxEnum(encap_val, enumId, contId);
		
		Boolean ce_vlan_cos_preservation=(Boolean)getModel().getValue("EsCeCosPreservation");
		Boolean ce_vlan_id_preservation=(Boolean)getModel().getValue("EsCeVlanPreservation");
		
		// With CE CoS preservation on, layer 2 is locked to encapsulation 6 and layer 1 loses
		// values 1 and 2. The model's Boolean values are unboxed here, so both must be set.
		if(ce_vlan_cos_preservation){
			if(layer==2) {
				rc.setValue(6);
				rc=createSingleEnum(rc);
			} else {
				rc=excludeValuesFromEnum(rc, new int[]{1, 2});
			}
		//With CE-VLAN ID preservation on, bundling modes 1 and 4 cannot use encapsulation value 2
		} else if(ce_vlan_id_preservation) {
			if(bndl==1 || bndl==4) {
				rc=excludeValuesFromEnum(rc, new int[]{2});
			}
		}
		
		// An existing FCP encapsulation on the UNI, if it is anything other than 999, overrides
		// the choices above. It is locked if the current enum allows it, and otherwise the row
		// gets ILLEGAL_ENCAPSULATION.
		ES_FCPEncapsulationSettings current_fcp_settings_att=(ES_FCPEncapsulationSettings)getModel().getAttribute("EsUniExistingFcpEncapsulation");
		AxxEnum current_fcp_settings=(AxxEnum)current_fcp_settings_att.getValue(uni_moid);
		//If the UNI has existing FCP encapsulation settings, lock to that value or mark the row as illegal
		if(current_fcp_settings!=null && current_fcp_settings.value()!=999){
			if(valueInEnum(current_fcp_settings.value(), rc)){
				rc.setValue(current_fcp_settings.value());
				rc=createSingleEnum(rc);
			}else{
				AxxEnumConstraint illegal=new AxxEnumConstraint();
				illegal.addValue(ILLEGAL_ENCAPSULATION, "ILLEGAL", "Conflict with existing encapsulation");
				rc=new AxxEnum();
				rc.setDynamicConstraint(illegal);
				rc.setValue(ILLEGAL_ENCAPSULATION);
			}
		}
		return rc;
	}
	
	/**
	 * Linear scan of the enum's constraint values, stopping at the first match.
	 */
	private boolean valueInEnum(int val, AxxEnum rc) {
		boolean found=false;
		AxxEnum[] all_values = ((AxxEnumConstraint)rc.getConstraint()).getAxxValueSet();
		for(int j=0;j<all_values.length && !found;j++){
			found=val==all_values[j].value();
		}
		return found;
	}

	/**
	 * Builds a new enum whose constraint omits the excluded values. It keeps the original value if
	 * that survives, and otherwise defaults to the first remaining value. Example: values {1,2,3},
	 * excluding {1,2} with original value 1, gives the set {3} with value 3. If every value is
	 * excluded, the original enum is returned unchanged.
	 */
	private AxxEnum excludeValuesFromEnum(AxxEnum orig, int[] exclude_values){
		Integer default_value=null;
		int orig_value=orig.value();
		boolean orig_value_ok=false;
		AxxEnumConstraint reducedVal=new AxxEnumConstraint();
		AxxEnum[] all_values = ((AxxEnumConstraint)orig.getConstraint()).getAxxValueSet();
		for(int i=0;i<all_values.length;i++){
			boolean add=true;
			for(int j=0;j<exclude_values.length && add;j++){
				if(all_values[i].value()==exclude_values[j]) add=false;
			}
			if(add){
				if(default_value==null) {
					default_value=new Integer(all_values[i].value());
				}
				if(orig_value==all_values[i].value()) orig_value_ok=true;
				reducedVal.addValue(all_values[i].value(), all_values[i].getLabel(), all_values[i].getDescription());
			}
		}
		AxxEnum new_value=null;
		if(orig_value_ok){
			new_value=new AxxEnum();
			new_value.setDynamicConstraint(reducedVal);
			new_value.setValue(orig_value);
		}else if(default_value!=null){
			new_value=new AxxEnum();
			new_value.setDynamicConstraint(reducedVal);
			new_value.setValue(default_value);
		}else{
			log.error("No values in enumerator....Returning original");
			new_value=orig;
		}
		return new_value;
	}
	
	/**
	 * Wraps the current value as the enum's only allowed entry, with the same label and
	 * description, so the UI cannot change it.
	 */
	private AxxEnum createSingleEnum(AxxEnum orig){
		AxxEnumConstraint snglVal=new AxxEnumConstraint();
		snglVal.addValue(orig.value(), orig.getLabel(), orig.getDescription());
		AxxEnum rc=new AxxEnum();
		rc.setDynamicConstraint(snglVal);
		rc.setValue(orig.value());
		return rc;
	}

	private AxxStringEnum createSingleEnum(AxxStringEnum orig){
		AxxStringEnumConstraint snglVal=new AxxStringEnumConstraint();
		snglVal.addValue(orig.value(), orig.getLabel(), orig.getDescription());
		AxxStringEnum rc=new AxxStringEnum();
		rc.setDynamicConstraint(snglVal);
		rc.setValue(orig.value());
		return rc;
	}
	
	/**
	 * Returns null when the row has no UNI attribute or the selected entry's label has no Id, as
	 * with the placeholder entry.
	 */
	private MOID extractUNIMOID(AttributeList rowAtts) {
		AxxAttributeListEnum att=(AxxAttributeListEnum)rowAtts.getValue(ATT_UNI);
		if(att!=null){
			AttributeList enumAtts=(AttributeList)att.getLabel();
			return (MOID)enumAtts.getValue("Id");
		}
		return null;
	}

	/**
	 * Checks the rows in order and stops at the first error found. The checks are: a UNI is
	 * selected, no UNI appears twice, bundling modes 1, 2 and 4 are refused unless CE-VLAN ID
	 * preservation is on, the encapsulation is not illegal, the encapsulation label lies in
	 * 1..4094, and the CoS profile is not "0". The message, or null when every row passes, is
	 * stored as EsUniCeVlansError.
	 */
	public boolean validateForUNI() {
		// Going through getValue means dirty rows are re-read from their UNIs before being
		// checked.
		AxxIterator iter=(AxxIterator)getValue();
		String err_msg=null;
		Map checkMap=new HashMap();
		while(iter.hasNext() && err_msg==null){
			Object[] next_n = iter.next_n(100);
			for (int i = 0; i < next_n.length && err_msg==null; i++) {
				AttributeList next=(AttributeList)next_n[i];
				AxxAttributeListEnum uni_enum=(AxxAttributeListEnum)next.getValue("UNI");
				MOID uni_moid=(MOID)((AttributeList)uni_enum.getLabel()).getValue("Id");
				if(uni_moid==null){
					err_msg="No UNI selected.";
				}
				if(err_msg==null){
					if(checkMap.containsKey(uni_moid)){
						err_msg="The same UNI ("+Committable.prettyPrint(uni_moid)+") cannot be selected twice.";
					}else{
						checkMap.put(uni_moid,new Object());
					}
				}
				if(err_msg==null){
					Boolean ce_vlan_preservation=(Boolean)getModel().getValue("EsCeVlanPreservation");
					if(ce_vlan_preservation==false) {
						UNIContextAttributeImpl bundl=(UNIContextAttributeImpl)getModel().getAttribute("EsUniServiceMultiplexingBundling");
						Object bundl_val=bundl.getValue(uni_moid);
						if(bundl_val!=null && bundl_val instanceof AxxEnum){
							switch(((AxxEnum)bundl_val).value()){
								case 1:
								case 2:
								case 4:
									err_msg="Not allowed to use UNI with bundling enabled when CE-VLAN ID preservation is disabled for the service";
								break;
							}
						}						
					}
				}
				if(err_msg==null){
					AxxEnum encap_enum=(AxxEnum)next.getValue(ATT_ENCAP);
					if(encap_enum!=null && encap_enum.value()==ILLEGAL_ENCAPSULATION){
						err_msg="Not possible to use "+Committable.prettyPrint(uni_moid)+". Conflict with existing encapsulation settings.";
					}
				}
				if(err_msg==null){
					AxxInteger encap_lbl=(AxxInteger)next.getValue(ATT_ENCAP_LBL);
					if(encap_lbl!=null && (encap_lbl.longValue()<1 || encap_lbl.longValue()>4094) ){
						err_msg="Illegal encapsulation label for "+Committable.prettyPrint(uni_moid);
						err_msg+=". Outside legal range (1..4094)";
					}
				}
				
				if(err_msg==null){
					AxxStringEnum cosp_enum=(AxxStringEnum)next.getValue(ATT_COS_PROF);
					if(cosp_enum!=null && "0".equals(cosp_enum.value())){
						err_msg="CoS Profile for "+Committable.prettyPrint(uni_moid)+" is not set.";
					}
				}
			}
		}
		iter.close();
		getModel().set("EsUniCeVlansError", err_msg);
		return err_msg==null;
	}

	/**
	 * For each row, in order, it checks free RL functions, profile presence, and then rate limits,
	 * ingress always and egress only with egress support. The first message found, prefixed with
	 * the UNI name, is stored as EsUNI_BWP_Error, or null when every row passes.
	 */
	public boolean validateForBWP() {
		AxxIterator iter=(AxxIterator)getValue();

		String err_msg=null;
		
		while(iter.hasNext() && err_msg==null){
			Object[] next_n = iter.next_n(100);
			for (int i = 0; i < next_n.length && err_msg==null; i++) {
				AttributeList next=(AttributeList)next_n[i];
				AxxAttributeListEnum uni_enum=(AxxAttributeListEnum)next.getValue("UNI");
				AttributeList uni_atts=(AttributeList)uni_enum.getLabel();
				MOID uni_moid=(MOID)uni_atts.getValue("Id");
				
				AxxStringEnum in_bwp=(AxxStringEnum)next.getValue(ATT_IN_BWP);
				AxxStringEnum in_ctp=(AxxStringEnum)next.getValue(ATT_IN_CTP);
				AxxStringEnum eg_bwp=(AxxStringEnum)next.getValue(ATT_EG_BWP);
				AxxStringEnum eg_ctp=(AxxStringEnum)next.getValue(ATT_EG_CTP);
				
				if(err_msg==null) err_msg=checkFreeRLFs(uni_moid);

				String portType=(String)uni_atts.getValue("PortType"); 
				// The port speed in M is 100 for FE or an unknown port type and 1000 otherwise.
				// checkProfileLimits doubles it to get the limit in half-M units.
				int pt_val=(portType==null || "FE".equals(portType)) ? 100 : 1000;
				
				AxxEnum trl=(AxxEnum)next.getValue(ATT_TARGET_RL);
				if(err_msg==null){
					err_msg=checkProfilePresent(in_bwp, "Ingress");
				}
				if(err_msg==null && supportsEgressRL()){
					err_msg=checkProfilePresent(eg_bwp, "Egress");
				}
				if(err_msg==null){
					err_msg=checkProfileLimits(in_bwp, pt_val, next, "Ingress", trl);
				}
				if(err_msg==null  && supportsEgressRL()){
					err_msg=checkProfileLimits(eg_bwp, pt_val, next, "Egress", trl);
				}
				if(err_msg!=null){
					err_msg=Committable.prettyPrint(uni_moid)+" - "+err_msg;
				}
			}
		}
		iter.close();
		getModel().set("EsUNI_BWP_Error", err_msg);
		return err_msg==null;
	}

	/**
	 * Produces an error when the free count is unknown or below two.
	 */
	private String checkFreeRLFs(MOID uniMoid) {
		String err_msg=null;
		Integer free_rlfs=null;
		try{
			free_rlfs=new Integer(16);			
		}catch(Throwable t){
			log.error("Unexpected error when reading free RL functions for "+uniMoid, t);
		}
		if(free_rlfs==null){
			err_msg="Not able to detect any free RL functions.";

		}else if(free_rlfs.intValue()<2){
			err_msg="The selected UNI does not have two free RL functions. Cannot be assigned to the service.";
		}
		return err_msg;
	}

	/**
	 * A profile value of "0" counts as not selected.
	 */
	private String checkProfilePresent(AxxStringEnum bwp, String dir) {
		if("0".equals(bwp.value())) {
			return "Mandatory "+dir+" profile settings missing.";
		}
		return null;
	}

	/**
	 * Rates are compared in units of 0.5 M, so the limit is 200 for FE and 2000 for GE. For a
	 * per-UNI-EVC target, the CIR already used in this direction is subtracted to get the
	 * remaining CIR. Example: on GE with 1500 used, the remaining CIR is 500, and a profile CIR of
	 * 700 fails with "Total=350.0 M, remaining=250.0 M."
	 */
	private String checkProfileLimits(AxxStringEnum bwp, int port_type, AttributeList rowAtts, String dir, AxxEnum trl) {
		int limit=port_type*2;
		int remaining=limit;
		if(trl.value()==TRL_UNI_EVC){
			String used_cir_att=dir.equals("Ingress") ? ATT_USED_IN_CIR : ATT_USED_EG_CIR;
			Integer used_cir=(Integer)rowAtts.getValue(used_cir_att);
			remaining-=used_cir.intValue();
		}
		// These defaults stay in force only for "zzzz" when the row has no PP data map.
		InformationRate cir=new InformationRate(new Integer(2000));
		InformationRate eir=new InformationRate(new Integer(2000));
		
		String bwp_name=bwp.value();
		if("NA".equals(bwp_name)){
			return null;
		}else if("zzzz".equals(bwp_name)){
			Map pp_data = (Map)rowAtts.getValue(dir+"PPData");
			if(pp_data!=null){
				cir=(InformationRate)pp_data.get(PP_KEY_CIR);
				eir=(InformationRate)pp_data.get(PP_KEY_EIR);
			}
		}else{
			// The template must be set in the model before its data is read back under
			// EsBWPValidationTemplatesData.
			getModel().set("EsBWPValidationTemplates",bwp);
			Map bwp_data = (Map)getModel().getValue("EsBWPValidationTemplatesData");
			cir=(InformationRate)bwp_data.get(PP_KEY_CIR);
			eir=(InformationRate)bwp_data.get(PP_KEY_EIR);
		}
		
		String err_msg=null;
		if(cir!=null && eir!=null){
			// For a per-UNI target, CIR plus EIR must fit within the port rate. For other targets,
			// only ingress CIR is checked, against both the port rate and the remaining CIR.
			if(trl.value()==TRL_UNI){
				int total=cir.getValue().intValue() + eir.getValue().intValue();
				if(total>limit){
					err_msg="Sum of CIR and EIR is above the maximum rate of the port.";
				}
			}else if("Ingress".equals(dir)){
				int total=cir.getValue();
				if(total>limit){
					err_msg="CIR value is ablove the maximum rate of the port.";
				}else if(total>remaining){
					err_msg="The selected profile contains a CIR value greater than the remaining CIR of the UNI.";
					NumberFormat cir_format=new DecimalFormat("0.0' M'");
					String tot=cir_format.format(total/2.0);
					String rem=cir_format.format(remaining/2.0);
					err_msg+=" Total="+tot+", remaining="+rem+".";
				}
			}
		}
		// Example: a GE ingress CIR of 1001 gives "Invalid Ingress BWP parameters: CIR cannot be
		// set to x,5 M for GE ports."
		if(err_msg==null && limit==2000){
			//On GE ports CIR and EIR must be whole M values (rates are in units of 0.5 M)
			if(cir!=null && cir.getValue().intValue()%2!=0){
				err_msg="CIR";
			}else if(eir!=null && eir.getValue().intValue()%2!=0){
				err_msg="EIR";
			}
			if(err_msg!=null){
				err_msg+=" cannot be set to x,5 M for GE ports.";
			}
		}
		if(err_msg!=null){
			err_msg="Invalid "+dir+" BWP parameters: "+err_msg;
		}
		return err_msg;
	}

	/**
	 * Rebuilds every profile enum in all rows so that each picks up the current profile instances,
	 * while keeping each row's selected value.
	 */
	public void updateProfileEnumerators() {
		synchronized(dataMap){
			Iterator keyIter=dataMap.keySet().iterator();
			while(keyIter.hasNext()){
				Object key=keyIter.next();
				AttributeList val = (AttributeList) dataMap.get(key);
				refreshProfileEnum(val, ATT_EG_BWP);
				refreshProfileEnum(val, ATT_IN_BWP);
				refreshProfileEnum(val, ATT_EG_CTP);
				refreshProfileEnum(val, ATT_IN_CTP);
				refreshProfileEnum(val, ATT_COS_PROF);
			}
		}
	}
	
	/**
	 * Enums without a constraint id, such as the locked single-value ones, are left as they are.
	 * Replacing the attribute moves it to the end of the list.
	 */
	private void refreshProfileEnum(AttributeList attList, String att){
		AxxStringEnum enum_val=(AxxStringEnum)attList.getValue(att);
		String cnstr_id=enum_val.getConstraintId();
		if(cnstr_id!=null){
			AxxStringEnum new_val=new AxxStringEnum(enum_val.value(), cnstr_id, enum_val.getContainerId());
			attList.removeAttribute(att);
			attList.add(att, new_val);
		}
	}
}
