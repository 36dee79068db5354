/*
 * Serves cross-connect and free termination point queries and cross-connect create, modify and
 * delete for one network element as a managed bean. The query method reads the XcType bit mask and
 * the Slot, Port or SPFilter terms from the where list and turns them into a list of filter
 * strings. Those filters are sent either to the bulk transfer table or to per-layer loaders held
 * in three arrays, and the resulting iterators are chained. Writes pick a loader from the layer
 * and class of the cross-connect identifier and apply auto-structure handling around the change.
 * The loader arrays, counter-cache flag and bulk state are shared by the synchronized entry
 * points.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.MultiKeySet;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.cache.CacheMap;
import no.dravivio.common.cache.ValidityStamp;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPFilter;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.XcTable;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.InvalidRoleValueException;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RelationTypeNotFoundException;
import no.dravivio.mgt.relation.RoleNotFoundException;
import no.dravivio.mgt.relation.RoleTypeNotFoundException;
import no.dravivio.mgt.util.ColumnNameFilter;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Category;

public class XCFabric extends DefaultDynamicMBean implements XCFabricMBean {

	/**
	 * Shared logger for every instance of this bean.
	 */
	protected static Category cat = Category.getInstance("im.AXXEDGE.xc.XCFabric");

	/**
	 * Attribute metadata for point-to-point requests; getAttTypes picks this or wanAttTypes from
	 * the XcType bits.
	 */
	protected XcConstants.AttTypes attTypes = new XcConstants.AttTypes();
	protected XcConstants.AttTypes wanAttTypes = new XcConstants.AttTypes();


	/**
	 * Indexed by the cross-connect type codes, so only slots 65 and 72 hold class names;
	 * getXcLoader compares MOID class names against these two entries.
	 */
	protected static String[] xc_classes = new String[73];
	static {
		xc_classes[65]=PPXC.class.getName();
		xc_classes[72]=WANXC.class.getName();
	}

	/**
	 * Indexed by termination point type 0 to 8; slot 6 stays null, and addTpIterator skips null
	 * slots.
	 */
	protected TpLoader[] tpLoaders = new TpLoader[9];

	/**
	 * Indexed by layer 1 to 4 as used by getXcLoader; slot 0 is never filled.
	 */
	protected XcLoader[] xcLoaders = new XcLoader[5];
	/**
	 * Indexed by layer minus one, so layer 1 uses slot 0 and layer 4 uses slot 3.
	 */
	protected WanXcLoader[] wanLoaders = new WanXcLoader[4];
	/**
	 * Refreshed at the start of every query from the axxedge_2_0 feature; it widens the WAN
	 * loaders used and, in bulk mode, enables termination points above layer 1.
	 */
	protected boolean hasWanX = false;
	/**
	 * Mirrors the counter-cache setting last pushed to the loaders, so setLoaderCache runs only
	 * when the server setting changes.
	 */
	protected boolean useCounters = false;

	// Auto Structure
	private AutoStructureHandler ash = new AutoStructureHandler();
	// Attributes that trigger link expansion
	private Set<String> linkRelatedAtts = new HashSet<>();

	/**
	 * Table last taken from the bulk transfer bean; reset to null when that table is not
	 * initialised.
	 */
	private XcTable bulkXcTable;
	/**
	 * Eight counter values recorded by isXcBulkStampValid, in the order of its attribute names.
	 */
	private Long[] bulkStamp;

	/**
	 * Bulk-mode row filter for point-to-point results when the ecc_xc feature is defined.
	 */
	private Predicate eccTpFilter;


	/**
	 * Registers the attribute names that trigger link expansion, builds the ECC row filter, then
	 * fills the loader arrays.
	 */
	public XCFabric(MBeanInfo info) {
		super(info);
		linkRelatedAtts.add("ANE");
		linkRelatedAtts.add("ANE");
		linkRelatedAtts.add("BNE");
		linkRelatedAtts.add("PNE");

		bulkXcTable = null;
		bulkStamp = null;

		// Rejects a row only when its Id is a MOID whose integer index at position 2 is 33 or 34;
		// rows without a MOID Id pass.
		eccTpFilter = new Predicate() {
			public boolean evaluate(Object obj) {
				AttributeList list = (AttributeList)obj;
				Object attVal = list.getValue("Id");
				if (attVal instanceof MOID) {
					switch (MOIDUtil.parseIntIndexAt((MOID)attVal, 2)) {
						case 33: // Eccf
						case 34: // Eccs
							return false;
						default:
							break;
					}
				}
				return true;
			}
		};
		// Loaders must exist before onCreate, which may clear the layer-4 entries again.
		initLoaders();
	}

	/**
	 * With the vc4-4c feature off, the layer-4 point-to-point and WAN loaders are cleared, so
	 * getXcLoader returns null for layer 4.
	 */
	public void onCreate() {
		super.onCreate();
		FeatureList flist = context.getResource().getFeatures(false);
		if (!flist.isEnabled("vc4-4c")) {
			// Disable 4-4c
			wanLoaders[3] = null;
			xcLoaders[4] = null;
		}
	}


	public void onDelete() {
		super.onDelete();
	}

	/**
	 * Stores the flag and pushes it to every non-null loader in all three arrays so that all
	 * loaders use the same caching mode.
	 */
	private void setLoaderCache(boolean useCounters) {
		this.useCounters = useCounters;
		if (cat.isDebugEnabled()) {
			cat.debug("Inited factory " + getId() + " with cache=" + useCounters);
		}
		for (int i=0; i<xcLoaders.length; i++) {
			XcLoader loader = xcLoaders[i];
			if (loader != null) loader.useCache(useCounters);
		}

		for (int i=0; i<tpLoaders.length; i++) {
			TpLoader loader = tpLoaders[i];
			if (loader != null) loader.useCache(useCounters);
		}

		for (int i=0; i<wanLoaders.length; i++) {
			WanXcLoader loader = wanLoaders[i];
			if (loader != null) loader.useCache(useCounters);
		}
	}

	/**
	 * getAttTypes(8) has bit 8 set and bit 1 clear, so these edits change wanAttTypes and leave
	 * the point-to-point metadata untouched.
	 */
	protected void initLoaders() {
		// Handle different atttypes for WAN cross connections
		XcConstants.AttTypes attTypes = getAttTypes(8);
		// Port filter values for WAN requests are checked against the WanPort constraint instead.
		attTypes.setConstraint("Port", "WanPort");
		// WantXc does not have AdminStatuse
		attTypes.removeAttribute("AdminStatus");

		// One termination point loader per type; type 6 is not created.
		tpLoaders[0] = TpLoader.createLoader(0);
		tpLoaders[1] = TpLoader.createLoader(1);
		tpLoaders[2] = TpLoader.createLoader(2);
		tpLoaders[3] = TpLoader.createLoader(3);
		tpLoaders[4] = TpLoader.createLoader(4);
		tpLoaders[5] = TpLoader.createLoader(5);
		tpLoaders[7] = TpLoader.createLoader(7);
		tpLoaders[8] = TpLoader.createLoader(8);

		// Layers 1 to 4 only; slot 0 is left empty to match getXcLoader.
		xcLoaders[1] = XcLoader.createLoader(XcLoader.prefix, 1);
		xcLoaders[2] = XcLoader.createLoader(XcLoader.prefix, 2);
		xcLoaders[3] = XcLoader.createLoader(XcLoader.prefix, 3);
		xcLoaders[4] = XcLoader.createLoader(XcLoader.prefix, 4);

		// WAN loader for layer n goes into slot n minus one.
		wanLoaders[0]=WanXcLoader.createLoader(1);
		wanLoaders[1]=WanXcLoader.createLoader(2);
		wanLoaders[2]=WanXcLoader.createLoader(3);
		wanLoaders[3]=WanXcLoader.createLoader(4);
	}

	/**
	 * Only Slot and Port are offered as filter attributes, and getFilters folds them into one
	 * SPFilter.
	 */
	public MBeanAttributeInfo[] getWhereInfo(int xcType) {
		XcConstants.AttTypes attTypes = getAttTypes(xcType);
		MBeanAttributeInfo[] result = { attTypes.getInfo("Slot"), attTypes.getInfo("Port") };
		return result;
	}

	/**
	 * Column metadata comes from the attribute set chosen by the XcType bits.
	 */
	public MBeanAttributeInfo[] getSelectInfo(int xcType) {
		MBeanAttributeInfo[] result = null;

		result = getAttTypes(xcType).getInfo(xcType);
		return result;
	}

	/**
	 * Builds a lazy chained iterator of matching rows. A select array limits the returned columns,
	 * and the where list is edited in place as its terms are consumed. Any failure is logged and
	 * rethrown as RuntimeException.
	 */
	public synchronized AxxIterator query(int xcType, final String[] select, final IWhere _where) {
		// Recomputed on every call so that feature changes on the resource take effect without
		// recreating the bean.
		hasWanX = resource.getFeatures(true).get("axxedge_2_0") != null;
		// Test for use of counter caches
		boolean useCounters = context.getManagementServer().isEnabled(getId(), "axxedge_1_1_02");
		if (this.useCounters != useCounters) {
			setLoaderCache(useCounters);
		}

		// Fallback value; it is replaced by the action result or an exception is thrown.
		AxxIterator rc = new EmptyIterator();

		// The action runs through SubjectUtil.doSystemAction; the select column filter is added
		// after it returns.
		PrivilegedExceptionAction<AxxIterator> action = new PrivilegedExceptionAction<AxxIterator>() {
			public AxxIterator run() throws Exception {

        AttributeList where = (AttributeList)_where;

        FeatureList flist = resource.getFeatures(false);
        // The feature flag alone is not enough; the bulk bean must also exist and report enabled,
        // or the loader path is used.
        boolean BULKTRANSFER = flist.isEnabled("bulktransfer");
        // Double check that BulkTransfer is really enabled.
        if (BULKTRANSFER) {
          // Looked up by this bean's moid, once here to decide and again in xcBulkQuery to read
          // the table.
          BulkTransferMBean bulkBean = (BulkTransferMBean) IMLookup.getBulkTransfer(moid);
          if ((bulkBean == null) || !bulkBean.isEnabled()) BULKTRANSFER = false;
        }
        // Default mask 0x5f sets bits 0x01, 0x08, 0x10 and 0x40, so with no XcType term
        // point-to-point cross-connects and termination points are included, and neither only-SDH
        // nor only-PDH applies.
        int xctype = 0x5f;
        String[] filters = {null};
        // Without a where list, filters stays a single null entry, so each loader is called once
        // with a null filter.
        if (where!=null) {
          Object o_xctype = getValue(where, "XcType", false);
          if (o_xctype != null) {
            where.removeAttribute("XcType");

            xctype = ((Integer)o_xctype).intValue();
          }
          SPFilter spFilters = getFilters(where);
          // getFilters also removes the Slot, Port and SPFilter terms, so ensureIntegers never
          // sees them.
          filters = toArray(spFilters);
          // An empty filter array becomes one null filter, or, with counter caches on, the four
          // filters 1 to 4 so that each per-slot cache is queried separately.
          if (filters.length==0) {
            if (!useCounters) {
              filters = new String[]{null};
            } else {
              // without filters we get all 4 sets of counters
              filters = new String[]{"1","2","3","4"};
            }
          }
        }
        // Each bit of the mask switches on one result family; for example 0x88 sets includeWAN and
        // onlySdh, and onlySdh later forces the WAN path.
        boolean includePP = (xctype & 0x01) > 0;
        boolean includeWAN = (xctype & 0x08) > 0;
        boolean includeTP = (xctype & 0x10) > 0;
        boolean includeXC = (xctype & 0x40) > 0;
        boolean onlySdh = (xctype & 0x80) > 0;
        boolean onlyPdh = (xctype & 0x100) > 0;
        if (where != null) {
          // Runs after XcType, Slot, Port and SPFilter are removed, so only the remaining terms
          // are converted into Integer or negated Integer values.
          ensureIntegers(where, xctype);
        }

        // Layer -1 means all layers; an explicit Layer term limits both the cross-connect and the
        // termination point loaders.
        Integer layerObj = where == null ? null : (Integer)getValue(where, "Layer", false);

        int layer = (layerObj == null ? -1 : layerObj.intValue());
        // WAN-only requests default to layer 1 and drop termination points; for example mask 0x48
        // gives layer 1 with cross-connects only.
        if (includeWAN && !includePP) {
          if (layer == -1) layer = 1;
          // No way of finding WANTPs, so ignore them!
          if (includeTP) includeTP = false;
        }
        // Exclude PPXc from results
        if (onlySdh) {
          // Setting both flags this way routes the request to the WAN branch below rather than the
          // point-to-point branch.
          includeWAN = true;
          includePP = false;
        }

				// Created for both paths so the bulk query can fill the same chain type.
				ChainedAxxIterator chain = createChainedIterator();
        // On any bulk failure the error is logged and the loader path below runs instead of
        // failing the query.
        if (BULKTRANSFER){
          try {
            return xcBulkQuery(chain, xctype, filters, includeXC, includePP, layer, includeWAN,
                includeTP, onlyPdh, onlySdh, select);
          } catch (Exception ex){
            cat.error("BulkTransfer failed!. Switch to SNMP!", ex);
            //fall through to SNMP query
          }
        }

        // Point-to-point takes precedence: when both includePP and includeWAN are set, WAN loaders
        // are not read in this branch.
        if (includeXC) {
          if (includePP) {
            // Chained fo all XC-types
            ChainedAxxIterator ppChain = new ChainedAxxIterator();
            // One iterator is added per filter for each selected layer whose loader is present.
            if (layer == -1 || layer ==1) addXcIterator(ppChain, context, filters, 1);
            if (layer == -1 || layer ==2) addXcIterator(ppChain, context, filters, 2);
            if (layer == -1 || layer ==3) addXcIterator(ppChain, context, filters, 3);
            if (layer == -1 || layer ==4) addXcIterator(ppChain, context, filters, 4);

            Predicate removeUnidirWan = null;
            // Without axxedge_2_0, a predicate that always returns true is used, so every
            // point-to-point row passes.
            if (flist.isEnabled("axxedge_2_0")) {
              // Keep only PPXcs whose both ends are on SDH or PDH ports
              Map<String, Integer> validPPs = new HashMap<String, Integer>();
              MOIDList ports = context.getResource().queryMBeans(new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", null, null));
              ports.addAll(context.getResource().queryMBeans(new MOID("no.dravivio.im.AXXEDGE.pdh.PDHPort", null, null)));
              for (int i=0; i<ports.size(); i++) {
                // Each port contributes its MOID index part as a key; the value is only a presence
                // marker.
                validPPs.put(MOIDUtil.getIndexPart((MOID) ports.get(i)), new Integer(0));
              }
              removeUnidirWan = new Predicate() {
                public boolean evaluate(Object item) {
                  AttributeList xcAtts = (AttributeList) item;
                  SPCBKLM atp = (SPCBKLM) xcAtts.getAttribute("A").getValue();
                  SPCBKLM btp = (SPCBKLM) xcAtts.getAttribute("B").getValue();
                  // Keys are built as slot, dot, port from each end, so an end matches only when
                  // the same text is an index part of an SDH or PDH port MOID.
                  String keyA = atp.getSlot() + "." + atp.getPort();
                  String keyB = btp.getSlot() + "." + btp.getPort();
                  return (validPPs.get(keyA) != null) && (validPPs.get(keyB) != null);
                }
              };
            } else {
              removeUnidirWan = new Predicate() {
                public boolean evaluate(Object item) {
                  return true;
                }
              };
            }

            // The predicate wraps the whole point-to-point chain, so it filters rows from all four
            // layers.
            chain.add(new AxxIteratorWrapper(ppChain, removeUnidirWan));
          } else if (includeWAN) {
            // Chained fo all XC-types
            for (int i=0; i<filters.length; i++) {
              // Without hasWanX only the first WAN loader is read; otherwise every non-null WAN
              // loader is called for each filter.
              int wanLoaderLength = wanLoaders.length;
              if (!hasWanX) wanLoaderLength = 1; // Only WAN  XCs
              for (int w=0; w<wanLoaderLength; w++) {
                String filter = filters[i];
                if (wanLoaders[w] != null) {
                  AxxIterator iter = wanLoaders[w].readXcs(context, filter);
                  chain.add(iter);
                }
              }
            }
          }
        }
        // Mask 512 asks every WAN loader for mapped entries only, one iterator per filter and
        // loader.
        if (xctype == 512) { // Used to return mapped TPs
          for (int i=0; i<filters.length; i++) {
            for (int w=0; w<wanLoaders.length; w++) {
              if (wanLoaders[w] != null) {
                String filter = filters[i];
                AxxIterator iter = wanLoaders[w].readMappedOnly(context, filter);
                chain.add(iter);
              }
            }
          }
        }
        // Layer to termination point type mapping: layer 1 uses types 4 and 5, layer 2 uses 2 and
        // 3, layer 3 uses 0 and 1, and layer 4 uses 7 and 8.
        if (includeTP) {
          // onlyPdh drops type 4 and onlySdh drops type 5.
          if (layer == -1 || layer ==1) {
            if (!onlyPdh) addTpIterator(chain, context, filters, 4);
            if (!onlySdh) addTpIterator(chain, context, filters, 5);
          }
          // With WAN included and no layer given, only layer-1 types are added; for example the
          // default mask 0x5f yields just types 4 and 5.
          if ((!includeWAN && layer == -1) || layer == 2) {
            addTpIterator(chain, context, filters, 2);
            addTpIterator(chain, context, filters, 3);
          }
          if ((!includeWAN && layer == -1) || layer == 3) {
            addTpIterator(chain, context, filters, 0);
            addTpIterator(chain, context, filters, 1);
          }
          if ((!includeWAN && layer == -1) || layer == 4) {
            addTpIterator(chain, context, filters, 7);
            addTpIterator(chain, context, filters, 8);
          }
        }
        AxxIterator result = chain;
        // Expand link related attbutes, if selected
        Collection<String> selectCol = linkRelatedAtts;
        // With no select array, selectCol is linkRelatedAtts itself, so containsAny is true and
        // link expansion always runs.
        if (select != null) {
          selectCol = Arrays.asList(select);
        }
        // Expansion wraps the chain, so each row gets the network element link data as it is
        // iterated.
        if (CollectionUtils.containsAny(linkRelatedAtts, selectCol)) {
          MOID neMoid = IMLookup.getNeMoid(getId());
          Closure appendLink = new LinkExpansionClosure(neMoid);
          result = new AxxIteratorWrapper(chain, appendLink);
        }
        return result;
      }
    };

    // Any failure is logged and then rethrown as an unchecked exception.
    try {
			// The action result is the chain, possibly wrapped for link expansion or built from
			// the bulk table.
			rc = (AxxIterator) SubjectUtil.doSystemAction(action);
      // Remove unwanted attributes
      if (select != null) {
        // Applied after link expansion so that expanded attributes are also removed unless
        // selected.
        rc = new AxxIteratorWrapper(rc, new ColumnNameFilter(select));
      }
    } catch (Throwable t) {
      cat.error("Exception during query.", t);
      throw new RuntimeException("Exception during query.", t);
    }
		return rc;
	}

	/**
	 * Create iterator based on bulktransfer data.
	 * @param xcType
	 * @param filters
	 * @param includeXC PPXcs, WanXcs or ALL XcS
   * @param layer -1 for ALL layers
	 * @param includeWAN IncludeWans
	 * @param includeTP
	 */
	protected AxxIterator xcBulkQuery(ChainedAxxIterator chain, int xcType, final String[] filters,
      final boolean includeXC, boolean includePP, int layer, boolean includeWAN, boolean includeTP,
      boolean onlyPdh, boolean onlySdh, final String[] select)
      throws Exception
  {
    // Returned unwrapped when no link attribute is selected, with iterators added to the caller's
    // chain.
    AxxIterator result = chain;

    BulkTransferMBean bulkBean = (BulkTransferMBean) IMLookup.getBulkTransfer(moid);
    if (bulkBean == null){
      throw new Exception("Unable to get BulkTransferMBean");
    }

    // Re-read on every bulk query; an uninitialised table clears the stored table and stamps and
    // raises an exception so the caller falls back to the loaders.
    bulkXcTable = bulkBean.bulkXcData();
    // Any exception thrown from here on makes query use the per-layer loaders instead.
    if (!bulkXcTable.tableInited()) {
      bulkXcTable = null;
      bulkStamp = null;
      throw new Exception("BulkTransfer: XcTable not inited!!");
    }

    // Point-to-point rows come from table type 1 and WAN rows from type 8, with the same
    // precedence as the loader path; each row is turned into a managed bean by MBeanCreateClosure.
    if (includeXC && includePP) {
      AxxIterator iter = bulkXcTable.queryXC(filters, 1, layer);
      iter = new AxxIteratorWrapper(iter, new MBeanCreateClosure(context));
      FeatureList features = getContext().getResource().getFeatures(false);
      // remove entries with ECC tp
      if (features.isDefined("ecc_xc"))
        iter = new AxxIteratorWrapper(iter, eccTpFilter);
      chain.add(iter);
    } else if (includeXC && includeWAN) {
      AxxIterator iter = bulkXcTable.queryXC(filters, 8, layer);
      iter = new AxxIteratorWrapper(iter, new MBeanCreateClosure(context));
      chain.add(iter);
    }

    // Mapped-only rows come from table type 64 when the mask is exactly 512.
    if (xcType == 512) { // Used to return mapped TPs
      AxxIterator iter = bulkXcTable.queryXC(filters, 64, layer);
      iter = new AxxIteratorWrapper(iter, new MBeanCreateClosure(context));
      chain.add(iter);
    }

    // Termination point layer to type mapping matches the loader path, but layers 2 to 4 are read
    // only when hasWanX is set.
    if (includeTP) {
      if (layer == -1 || layer ==1) {
        if (!onlyPdh) chain.add(bulkXcTable.queryTP(filters, 4));
        if (!onlySdh) chain.add( bulkXcTable.queryTP(filters, 5));
      }
      if (hasWanX) {
        if ((!includeWAN && layer == -1) || layer == 2) {
          chain.add(bulkXcTable.queryTP(filters, 2));
          chain.add(bulkXcTable.queryTP(filters, 3));
        }
        if ((!includeWAN && layer == -1) || layer == 3) {
          chain.add(bulkXcTable.queryTP(filters, 0));
          chain.add(bulkXcTable.queryTP(filters, 1));
        }
        if ((!includeWAN && layer == -1) || layer == 4) {
          chain.add(bulkXcTable.queryTP(filters, 7));
          chain.add(bulkXcTable.queryTP(filters, 8));
        }
      }
    }

    // Expand link related attbutes, if selected
    Collection<String> selectCol = linkRelatedAtts;
    // Same link expansion rule as the loader path: no select array means expansion always runs.
    if (select != null) {
      selectCol = Arrays.asList(select);
    }
    if (CollectionUtils.containsAny(linkRelatedAtts, selectCol)) {
      MOID neMoid = IMLookup.getNeMoid(getId());
      Closure appendLink = new LinkExpansionClosure(neMoid);
      result = new AxxIteratorWrapper(chain, appendLink);
    }

    return result;
  }

  /**
   * Compares the eight slot and structure counters on the resource with the values stored in
   * bulkStamp. The first call only records them and returns false. Later calls return false and
   * store the new values when any counter differs.
   */
  private boolean isXcBulkStampValid(){
    boolean isValid = true;
    String[] atts = {"Slot1Counter", "Slot2Counter", "Slot3Counter", "Slot4Counter",
                     "Slot1StructCounter", "Slot2StructCounter", "Slot3StructCounter", "Slot4StructCounter"};
    AttributeList attList = resource.getAttributes(moid, atts);
    // init
    if (bulkStamp == null) {
      // Array size matches the eight names above, and stamps are stored in the same order.
      bulkStamp = new Long[8];
      for (int i = 0; i < atts.length; i++) {
        String name = atts[i];
        bulkStamp[i] = (Long)attList.getValue(name);
      }
      return false;
    }

    // Every counter is checked and updated even after a mismatch, so all stored values are current
    // on return.
    for (int i = 0; i < atts.length; i++) {
      Long val = (Long)attList.getValue(atts[i]);
      if (val.longValue() != bulkStamp[i].longValue()) {
        bulkStamp[i] = val;
        isValid = false;
      }
    }
    return isValid;
  }

	/**
	 * Hook for subclasses to supply a different chain type; both query paths use it.
	 */
	protected ChainedAxxIterator createChainedIterator() {
		return new ChainedXcIterator();
	}

	/**
	 * The loader is taken from the layer index, and one iterator is added per filter string.
	 */
	private void addXcIterator(ChainedAxxIterator chain, MBeanContext context, String[] filters, int layer) {
		XcLoader loader = xcLoaders[layer];
		if (loader != null) {
			for (int i=0; i<filters.length; i++) {
				String filter = filters[i];
				AxxIterator iter = xcLoaders[layer].readXcs(context, filter);
				chain.add(iter);
			}
		}
	}

	/**
	 * Adds one free termination point iterator per filter. With counter caches on, filters that
	 * map to the same slot key share one validity stamp within this call, so the cache stamp is
	 * fetched and the counter factory given the context only once per slot.
	 */
	private void addTpIterator(ChainedAxxIterator chain, MBeanContext context, String[] filters, int tptype) {
		TpLoader loader = tpLoaders[tptype];
		if (loader != null) {
			Map<String, ValidityStamp> stamps = new HashMap<String, ValidityStamp>();
			for (int i=0; i<filters.length; i++) {
				String filter = filters[i];
				// Keep stamps for equipment so that only one "evict" is performed
				ValidityStamp slotStamp = null;
				// A null filter or caching turned off passes a null stamp to queryFree.
				if (this.useCounters && filter != null) {
					// Filters without a dot are used whole as the slot key; otherwise
					// StringUtil.substring derives the key.
					String slotFilter = filter.indexOf('.') == -1 ? filter : StringUtil.substring(filter, '.', 1);
					slotStamp = stamps.get(slotFilter);
					if (slotStamp == null) {
						CacheMap<?> cache = loader.getCache();
						TpLoader.CounterFactory cf =
							    ((TpLoader.CounterFactory)cache.getStampFactory());
						cf.setContext(context);
						slotStamp = cache.getCurrentStamp(slotFilter);
						stamps.put(slotFilter, slotStamp);
					}
				}
				// queryFree receives the stamp, or null, together with the filter.
				AxxIterator iterSdh = loader.queryFree(context, filter, slotStamp);
				chain.add(iterSdh);
			}
		}
	}

	/**
	 * Builds one SPFilter from the where list and removes the three terms it consumes. An explicit
	 * SPFilter value wins; its text form is parsed unless it is already an SPFilter.
	 */
	protected SPFilter getFilters(AttributeList where) {
		SPFilter spFilter = null;
		Object filter = getValue(where, "SPFilter", false);
		Object slot = getValue(where, "Slot", false);
		Object port = getValue(where, "Port", false);
		where.removeAttribute("SPFilter");
		where.removeAttribute("Slot");
		where.removeAttribute("Port");

		if (filter == null) {
			filter = (slot != null ? slot.toString() : "*");
			if (port != null) filter = filter + "/" + port;
		}

		if (filter != null) {
			if (filter instanceof SPFilter) {
				spFilter = (SPFilter)filter;
			} else {
				try {
					spFilter = new SPFilter(filter.toString());
				} catch (ParseException e) {
					// A parse failure is logged and reported as an IllegalArgumentException.
					cat.warn("Failed parsing filter "+filter, e);
					throw new IllegalArgumentException("Failed parsing filter "+filter, e);
				}
			}
		}

		return spFilter;
	}

	protected String[] toArray(SPFilter filter) {
		// Expands the filter into concrete filter strings with fixed numeric bounds passed to
		// SPFilter; query treats an empty result as no filter.
		return filter.createFilterArray(1, 4, 1, 63);
	}

	/**
	 * The order matters: validation, then auto-structure of the new settings, then reading the old
	 * protection point, then the modify, then unstructuring that point, then reading back the
	 * result.
	 */
	public synchronized AttributeList setAttributes(MOID xc, AttributeList atts) throws MBeanException {
		// Validate
		validateSNCP(xc, atts);

		// Process any autostructure- settings
		ash.ensureStructured(context, 65, atts);

		// Auto unstructure handling
		AxxEnum protTp = (AxxEnum)atts.getValue("ProtectedTp");
		SPCBKLM protTpToUnstructure = null;
		AttributeList result = null;

		// The loader is chosen from the MOID context and class name; an unknown class raises
		// IllegalArgumentException.
		XcLoader loader = getXcLoader(xc);
		// The protection point is read before modifyXc because after the change the cross-connect
		// no longer reports the old one.
		if (protTp != null && protTp.value() == 1
			&& ash.autoUnstructureEnabled(getContext())) {
			// Read protection tp from NE
			AttributeList xcData = loader.readXc(context, xc);
			protTpToUnstructure = (SPCBKLM)xcData.getValue("Protection");
		}
		// modifyXc runs before unstructureFree so the old protection point is no longer in use
		// when it is released.
		loader.modifyXc(context, xc, atts);
		if (protTpToUnstructure != null && !protTpToUnstructure.isEmpty()) {
			ash.unstructureFree(context, protTpToUnstructure);
		}
		
		// Read back after the change so the caller sees the values the network element now holds,
		// not the requested ones.
		result = loader.readXc(context, xc);
		
		sendAVC(xc, atts);
		
		return result;
	}

	/**
	 * Returns null for MOIDs that are not PPXC or WANXC and when the read fails; a read failure is
	 * only logged.
	 */
	public synchronized AttributeList getAttributes(MOID moid, String[] attributes) {
		AttributeList list = null;
		if (isXc(moid)) {
			try {
				XcLoader loader = getXcLoader(moid);
				list = loader.readXc(context, moid);
			} catch (MBeanException e) {
				cat.error("Failed getting atts for "+moid, e);
			}
		}

		// A null attributes array returns every attribute read, with no link expansion.
		if (list != null && attributes != null) {
			Collection<String> selectCol = Arrays.asList(attributes);
			if (CollectionUtils.containsAny(linkRelatedAtts, selectCol)) {
				MOID neMoid = IMLookup.getNeMoid(getId());
				Closure appendLink = new LinkExpansionClosure(neMoid);
				appendLink.execute(list);
			}
			// Remove unwanted attributes
			ColumnNameFilter trans = new ColumnNameFilter(attributes);
			list = (AttributeList) trans.transform(list);
		}

		return list;
	}

	/**
	 * Rejects setting ProtectedTp to a value other than 1 on a unidirectional cross-connect unless
	 * the server enables sncp_unidirectional for this network element.
	 */
	private void validateSNCP(MOID moid, AttributeList atts) throws MBeanException {
		Attribute protTpAtt = atts.getAttribute("ProtectedTp");
		if (protTpAtt != null) {
			AxxEnum protTp = (AxxEnum)protTpAtt.getValue();
			// ProtectedTp value 1 never needs the direction check.
			if (protTp.value() != 1 && isUnidirectional(moid, atts)) {
				ManagementServer server = context.getManagementServer();
				if (!server.isEnabled(getId(), "sncp_unidirectional")) {
					throw new AttributesOperationException("SNCP on unidirectional cross connects are not supported for this NE");
				}
			}
		}
	}

	/**
	 * A Direction value of 1 means unidirectional; a missing Direction counts as bidirectional.
	 */
	private boolean isUnidirectional(MOID moid, AttributeList atts) {
		boolean unidir = false;
		// A null MOID means a create request, so the direction comes from the supplied attributes;
		// otherwise it is read from the network element through getAttributes.
		if (moid == null) {
			Attribute dirAtt = atts.getAttribute("Direction");
			if (dirAtt != null) {
				AxxEnum dir = (AxxEnum)dirAtt.getValue();
				if (dir.value() == 1) unidir = true;
			}
		} else {
			AttributeList xcAtts = getAttributes(moid, new String[] {"Direction"});
			if (xcAtts != null && xcAtts.size() > 0) {
				AxxEnum dir = (AxxEnum)xcAtts.getValue("Direction");
				if (dir.value() == 1) unidir = true;
			}
		}

		return unidir;
	}

	/**
	 * Returns the MOID created by the chosen loader. A: is required and fixes the layer through
	 * getLayer, which throws for unknown layouts.
	 */
	public synchronized MOID createXC(int xctype, AttributeList list) throws MBeanException {
		validateSNCP(null, list);
		SPCBKLM spcbklmA = (SPCBKLM)getValue(list, "A", true);
		int layer = getLayer(spcbklmA);

		// XcType -1 asks for automatic selection: type 65 by default, or 72 when the chosen
		// termination point loader reports A: as a WAN channel.
		if (xctype == -1) {
			xctype = 65;
			TpLoader tpLoader = tpLoaders[layer];
			if (tpLoader == null) {
				// No loader for this layer, use the first available one
				int tpLIdx = 0;
				// Scans from index 0 and takes the first non-null loader, so index 0 is used while
				// it is set.
				while (tpLoader == null && tpLoaders.length > tpLIdx) {
					tpLoader = tpLoaders[tpLIdx++];
				}
			}
			// With no loader at all, type 65 is kept.
			if (tpLoader != null && tpLoader.isWanChannel(context, spcbklmA)) {
				xctype = 72;
			}
		}

		ash.ensureStructured(context, xctype, list);
		XcLoader loader = getXcLoader(layer, xctype);
		return loader.createXc(context, list);
	}

	/**
	 * Reads the protection attributes before deletion, because unstructureFree needs them after
	 * the cross-connect is gone.
	 */
	public synchronized AttributeList deleteXC(MOID moid) throws MBeanException {
		AttributeList result = null;
		AttributeList autoData = null;
		// With auto-unstructure off, autoData stays null and nothing is unstructured.
		boolean doUnstruct = ash.autoUnstructureEnabled(context);
		if (doUnstruct) {
			autoData = context.getResource().getAttributes(moid, new String[]{
				"SlotProtection", "PortProtection", "CBKLMProtection"});
		}

		XcLoader loader = getXcLoader(moid);
		result = loader.deleteXc(context, moid);

		// With topology enabled, BNE and, for protected cross-connects, PNE are added with null
		// values to the result.
		if (result != null && context.getManagementServer().isEnabled(moid, "topology")) {
			result.add("BNE", null);
			if (result.getAttribute("ProtectedTp") != null) {
				result.add("PNE", null);
			}
		}
		// Removes the managed object after the network element delete succeeded, then releases
		// auto-structured points.
		delete(moid);

		if (doUnstruct) {
			ash.unstructureFree(context, moid, autoData);
		}
		
		return result;
	}

	/**
	 * Maps the MOID context to a layer, with unknown contexts treated as layer 1, and the class
	 * name to type 65 or 72, then delegates to the layer and type overload.
	 */
	protected XcLoader getXcLoader(MOID xc) throws MBeanException {
		String moidContext = xc.getContext();
		int layer = 0;
		// For example context <Au4Vc4> gives layer 3, and with class PPXC the result is
		// xcLoaders[3].
		if (moidContext.equals("<Tu12Vc12>")) {
			layer = 1;
		} else if (moidContext.equals("<Tu3Vc3>")) {
			layer = 2;
		} else if (moidContext.equals("<Au4Vc4>")) {
			layer = 3;
		} else if (moidContext.equals("<Au44cVc44c>")) {
			layer = 4;
		} else {
			layer = 1;
		}

		int xctype;
		String clname = xc.getClassname();

		// Any other class name raises IllegalArgumentException rather than returning null.
		if (clname.equals(xc_classes[65])) {
			// NO WAN
			xctype = 65;
		} else if (clname.equals(xc_classes[72])) {
			xctype = 72;
		} else {
			throw new IllegalArgumentException("Unknown XC class clname: "+clname);
		}

		return getXcLoader(layer, xctype);
	}

	/**
	 * Types 65 and 71 use xcLoaders indexed by layer, and type 72 uses wanLoaders at layer minus
	 * one; other types and layers outside 1 to 4 return null.
	 */
	protected XcLoader getXcLoader(int layer, int xctype) {
		switch (xctype) {
		case 65 :
		  // fall throug, not implemented, use PPXC as default
		case 71 :
			switch (layer) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
				return xcLoaders[layer];
			default:
				break;
			}
			break;
		// For example layer 4 with type 72 returns wanLoaders[3], which onCreate clears when
		// vc4-4c is disabled.
		case 72 :
			switch (layer) {
			case 1 :
				return wanLoaders[0];
			case 2 :
				return wanLoaders[1];
			case 3 :
				return wanLoaders[2];
			case 4 :
				return wanLoaders[3];
			}
			break;
		default:
			return null;
		}
		return null;
	}

	/**
	 * Creates a relation through the relation service; relation and role errors are logged and not
	 * rethrown, so callers cannot tell if the relation exists.
	 */
	protected final void createRelation(String relId, String relType, String roleA, MOID moidA, String roleB, MOID moidB) {
		try {
			RelationService relService = context.getRelationService();
			relService.createRelation(relId, relType, roleA, moidA, roleB, moidB);
		} catch (InvalidRelationIdException irie) {
			cat.warn("The relation "+relId+" already exists", irie);
		} catch (InvalidRoleValueException irve) {
			cat.warn("The roles "+roleA+", "+roleB+" invalid", irve);
		} catch (RelationTypeNotFoundException rtnfe) {
			cat.error(rtnfe);
		} catch (RoleNotFoundException rnfe) {
			cat.error(rnfe);
		} catch (RoleTypeNotFoundException rtnfe) {
			cat.error(rtnfe);
		}
	}


	/**
	 * Converts where values that are not Integer into Integer using the attribute type, keeping
	 * the list position. A leading not followed by a value wraps the result in MultiKeySet.Not;
	 * for example not 3 on an integer attribute becomes Not(3).
	 */
	private void ensureIntegers(AttributeList where, int xctype) {
		Iterator<Attribute> atts = where.iterator();
		while (atts.hasNext()) {
			Attribute att = atts.next();
			String name = att.getName();
			MBeanAttributeInfo ainfo = getAttTypes(xctype).getInfo(name);
			if (ainfo != null) {
				String type = ainfo.getType();
				String conid = ainfo.getConstraintId();
				Object val = att.getValue();
				Object newVal = null;
				boolean negation = false;
				// Integer values are left as they are, so they cannot carry a negation.
				if (!(val instanceof Integer)) {
					String str = val.toString();
					StringTokenizer st = new StringTokenizer(str, " ");
					// The word not must be followed by another token, so a value that is just not
					// stays as it is.
					if (st.hasMoreTokens() && "not".equalsIgnoreCase(st.nextToken()) && st.hasMoreTokens()) {
						negation = true;
						val = st.nextToken();
					}
					// Enum values are resolved through their constraint id, and plain and Axx
					// integer types are parsed; other types produce no newVal and the term is left
					// unchanged.
					if (type.equals(CLASSNAME_ENUM)) {
						AxxEnum _enum;
						if (!(val instanceof AxxEnum)) {
							_enum = new AxxEnum(conid, getContainerId());
							_enum.setValue(val.toString());
						} else {
							_enum = (AxxEnum)val;
						}
						newVal = (Integer)_enum.getValue();
					} else if (type.equals(CLASSNAME_INT)) {
						newVal = new Integer(Integer.parseInt(val.toString()));
					} else if (type.equals(CLASSNAME_AXXINT)) {
						newVal = new Integer(Integer.parseInt(val.toString()));
					}
				}
				// The term is replaced at its own index, so the order of the where list is kept
				// while iterating.
				if (newVal != null) {
					if (negation) newVal = new MultiKeySet.Not(newVal);
					where.set(where.indexOf(att), new Attribute(name, newVal));
				}
			} else {
				cat.warn("Unknown filter attribute "+name);
			}
		}
	}

	/**
	 * Counts zero bytes from index 4 down, stopping at the first non-zero byte. For example bytes
	 * 5,1,0,0,0 give three zeros and layer 3; one or five zeros raise IllegalArgumentException.
	 */
	private static final int getLayer(SPCBKLM spcbklm) {
		int layer = -1;
		CBKLM cbklm = spcbklm.getCbklm();
		byte[] array = cbklm.byteValue();
		int zeros = 0;
		// A non-zero last byte gives zero zeros and layer 1.
		for (int i=4; i>=0 && array[i] == 0; i--) zeros++;
		switch (zeros) {
		case 0 :
			layer = 1; break;
		case 2 :
			layer = 2; break;
		case 3 :
			layer = 3; break;
		case 4 :
			layer = 4; break;
		default :
			throw new IllegalArgumentException("Unknown layer for "+spcbklm);
		}

		return layer;
	}

	/**
	 * Returns null when the attribute is missing or holds a Throwable; warnings are logged only
	 * when errorIfNotFound is set.
	 */
	protected final static Object getValue(AttributeList list, String attName, boolean errorIfNotFound) {
		Object result = null;
		Attribute att = list.getAttribute(attName);
		if (att == null) {
			if (errorIfNotFound) cat.warn("Att "+attName+" not found in "+list);
		} else {
			Object value = att.getValue();
			// A Throwable value is treated as missing rather than returned.
			if (value instanceof Throwable) {
				if (errorIfNotFound)
					cat.error("Could not get att "+attName+" from "+list, (Throwable)value);
			} else {
				result = value;
			}
		}
		return result;
	}


	/**
	 * WAN metadata is used only when bit 8 is set and bit 1 is clear; for example 0x08 selects
	 * wanAttTypes and 0x5f selects attTypes.
	 */
	protected XcConstants.AttTypes getAttTypes(int xctype) {
		XcConstants.AttTypes attTypes = null;
		if ((xctype & 8) > 0 && (xctype & 1) == 0) {
			attTypes = wanAttTypes;
		} else {
			attTypes = this.attTypes;
		}
		return attTypes;
	}


	/**
	 * Only PPXC and WANXC class names count as cross-connects; getAttributes returns null for any
	 * other.
	 */
	protected boolean isXc(MOID moid) {
		String clname = moid.getClassname();
		return clname.equals(PPXC.class.getName()) || clname.equals(WANXC.class.getName());
	}

	/**
	 * The XcType parameter is required and passed on to createXC, where -1 means automatic
	 * selection.
	 */
	public MOID create(int type, AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		MOID rc = null;
		Integer xcType = (Integer)parameters.getValue("XcType");
		if (null != xcType) {
			rc = createXC(xcType.intValue(), parameters);
			return rc;
		} else throw new IllegalArgumentException("Must specify attribute XcType");
	}

	/**
	 * Both delete variants call deleteXC and return null, ignoring cascade and feedback.
	 */
	public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		deleteXC(victim);
		return null;
	}

	public AttributeList delete(IMultiStatusFeedback fb, MOID victim, Boolean cascade) throws MBeanException, IllegalArgumentException {
		deleteXC(victim);
		return null;
	}

	/**
	 * Returns -1 for the preferred batch size.
	 */
	public Integer getPreferredBatchSize() {
		return new Integer(-1);
	}

	public AxxIterator batchCreate(int type, AttributeList[] parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		throw new RuntimeException("Not implemented");
	}

	public AxxIterator batchDelete(MOIDList victims, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		throw new RuntimeException("Not implemented");
	}

	public AxxIterator batchSet(MoAttributeList[] atts, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		throw new RuntimeException("Not implemented");
	}

}
