/*
 * Queries the cross-connect fabric lazily and turns each returned row into an XcInfo, keeping only
 * rows where at least one termination point matches an include filter. On the first hasNext or
 * size call, ensureOpen runs the query with the stored where clause, or with the port Id from
 * getQueryAttributes. next_n relies on that iterator already being open. Each row's A, B and
 * Protection values are tested by the subclass's tpMatch into a bit mask, and that mask also picks
 * the label from tpInfo. Matching rows then pass through the optional transformer and then the
 * optional predicate before being returned.
 */
package no.dravivio.im.common.xc;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.StringUtil;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.XcInfo;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

abstract public class FilteredXcIterator extends AbstractAxxIterator {

	private Transformer transformer      = null;

	/**
	 * The position in this array is the bit position in the mask built by matches: A is bit 0
	 * (value 1), B is bit 1 (value 2) and Protection is bit 2 (value 4).
	 */
	protected String[]  tpAtts           = {"A", "B", "Protection" };

	/**
	 * Indexed by the match mask; for example, A and Protection matching gives 1|4 = 5, which is
	 * "A&P". Index 0 is never used because next_n only keeps rows whose mask is positive.
	 */
	protected String[]  tpInfo           = { "Dummy", 		// 0
											 "A", "B", "A&B", "P", 
											 "A&P", "B&P", "A,B&P" };

	protected AxxIterator xcIter             = null;
	private IWhere     xcWhere          = null;
	private XCFabricMBean fabric             = null;
	/**
	 * Columns requested from the fabric; next_n and matches read A, A2, B, B2, Legs, Protection
	 * and Id from each returned row.
	 */
	protected String[] select           = { "A", "A2", "B", "B2", "Legs", "Type", "ProtectedTp", "Protection", "Id", "Direction" };

	/**
	 * With the default empty array, matches always returns 0, so next_n keeps no rows.
	 */
	protected String[] includeFilters    = {};

	private int        type             = XCFabricMBean.TYPE_PPXC;
	private Predicate  predicate;
	private MOID port = null;

	/**
	 * Used by ensureOpen only when no where clause was built; it gives an empty list when no port
	 * is set, otherwise the single condition Id = port.
	 */
	public AttributeList  getQueryAttributes(){
		AttributeList rc = new AttributeList();
		if(null != port) rc.add("Id", port);
		return rc;
	}

	/**
	 * The fabric is always stored; the include filters only when include is non-null.
	 */
	public FilteredXcIterator(String[] include, 
							  XCFabricMBean   fabric) {
		this.fabric = fabric;
		if (include != null) {
			includeFilters = include;
		}
	}

	/**
	 * The where clause stays null here, so ensureOpen later queries by Id = port through
	 * getQueryAttributes.
	 */
	public FilteredXcIterator(MOID port, int type, String[] include, XCFabricMBean fabric) {
		this.port = port;
		this.type = type;
		this.fabric = fabric;
		if (include != null) {
			includeFilters = include;
		}
	}

	/**
	 * When include is non-null, the where clause is made of the port's Groups attribute plus every
	 * indexed attribute of the PortInfo. Otherwise it stays null and the query falls back to the
	 * port Id.
	 */
	public FilteredXcIterator(int type, String[] include, PortInfo pi, 
							  XCFabricMBean fabric) {
		this.type = type;
		this.port = pi.getPortId();
		if (include != null) {
			includeFilters = include;
			AttributeList queryAtts = new AttributeList();
			queryAtts.add(pi.getGroups());
			for (int i = 0, length = pi.getNames().length; i < length; i++) {
				queryAtts.add( pi.getAttribute(i));

			}
			this.xcWhere = queryAtts;
		}
		this.fabric  = fabric;
	}

	public void setTransformer(Transformer trans) {
		transformer = trans;
	}

	protected void setPredicate(Predicate pred) {
		predicate = pred;
	}
	/**
	 * Builds a container id from the row's Id: the part after the first ':' is cut down by
	 * StringUtil.substring at the seventh '.', and its first two dots become slashes, so "a.b.c.d"
	 * becomes "a/b/c.d".
	 */
	protected SPContainerId makeSPContainerIdFromMoid(MOID moid) {
		SPCBKLM rc = null;
		String xcOidString = moid.getObjectId().toString();
		// remove the Moid specific part
		xcOidString = xcOidString.substring(xcOidString.indexOf(':') +1);
	    String wanXcSPCBKLM = StringUtil.substring(xcOidString, '.', 7);
		// The first two dots become slashes to form the spcbklm notation
		char [] chars =  wanXcSPCBKLM.toCharArray();
		int toChange = 2;
		for(int i = 0; i < chars.length && 0 < toChange; i++){
			char c = chars[i];
			if('.' == c){
				chars[i]= '/';
				toChange--;
			}
		}
		wanXcSPCBKLM = new  String(chars);
		rc = new SPCBKLM( wanXcSPCBKLM );
		return rc;
	}

	/**
	 * Reads the source one row at a time until n rows are kept or the source runs out, so fewer
	 * than n come back at the end. Rows with no matching termination point, or that fail the
	 * predicate, do not count toward n.
	 */
	public Object[] next_n(int n) {
		int      cnt  = n;
		List<XcInfo> buffer = new ArrayList<XcInfo>();

		// Match cnt. objects
		while (cnt > 0 && xcIter.hasNext()) {
			Object[] arr = xcIter.next_n(1);

			// Get the attribute list
			if (0 < arr.length) {

				AttributeList xcValues = (AttributeList) arr[0];

				// Match this against filter criterior
				int match = matches(xcValues);
				// A mask of 0 means no termination point matched any filter, and the row is
				// skipped.
				if (match > 0) {
					Attribute xcMoid = xcValues.getAttribute("Id");
					MOID theXcMoid = (MOID) xcMoid.getValue();	

					SPContainerId aSpc = null;
					SPContainerId bSpc = null;
					SPContainerId a2Spc = null;
					SPContainerId b2Spc = null;
					SPContainerId pSpc = null;
					// When the row has no A attribute, the A container is derived from the
					// cross-connect Id.
					Attribute attASpc = xcValues.getAttribute("A");
					if (null != attASpc) {
						aSpc = (SPContainerId) attASpc.getValue();
					}
					else {
						aSpc = makeSPContainerIdFromMoid(theXcMoid);
					}
					Attribute attBSpc = xcValues.getAttribute("B");
					Attribute attPSpc = xcValues.getAttribute("Protection");

					if (null != attBSpc) {
						pSpc = (SPContainerId) attPSpc.getValue();
					}
					else {
						pSpc = makeSPContainerIdFromMoid(theXcMoid);
					}
					XcInfo        xcInfo  = null;
					// BC is a special case because it returns an array of leg B spcs.
					if (theXcMoid.toString().contains("BCXC"))
					{
						if (null != attBSpc) {
							SPContainerId [] bSpcs = (SPContainerId [])attBSpc.getValue();
							xcInfo  = new XcInfo(theXcMoid, tpInfo[match], aSpc,  bSpcs, pSpc, match);
						}
						else {
							bSpc = makeSPContainerIdFromMoid(theXcMoid);
						}
							
					}
					else {
						if (null != attBSpc) {
							bSpc = (SPContainerId) attBSpc.getValue();
						}
						else {
							bSpc = makeSPContainerIdFromMoid(theXcMoid);
						}
						xcInfo  = new XcInfo(theXcMoid, tpInfo[match], aSpc,  bSpc, pSpc, match);
					}
					
					// A non-empty A2 turns A into the pair {A, A2}.
					Attribute attA2Spc = xcValues.getAttribute("A2");
					if (null != attA2Spc) {
						a2Spc = (SPContainerId) attA2Spc.getValue();
						if (a2Spc != null && (!a2Spc.isEmpty()) ) {
							xcInfo.setA(new SPContainerId[] {aSpc, a2Spc});
						}
					}
					Attribute attB2Spc = xcValues.getAttribute("B2");
					if (null != attB2Spc) {
						b2Spc = (SPContainerId) attB2Spc.getValue();
						// In the BCXC branch with a B attribute, bSpc stays null, so B2 is not
						// merged there.
						if (bSpc != null && b2Spc != null && (!b2Spc.isEmpty()) ) {
							xcInfo.setB(new SPContainerId[] {bSpc, b2Spc});
						}
					}
					
					// Setting 'queriedXcType'.
					xcInfo.setQueriedXcType(type);
					xcInfo.setOriginalData(xcValues); // May be used when parsing broadcast xc-ports.
					xcInfo.setWhereData(xcWhere);
					
					// Optionally transform.
					if (null != transformer) {
						// The transformer must return an XcInfo, or the cast throws
						// ClassCastException.
						xcInfo = (XcInfo) transformer.transform(xcInfo);
					}

					// Predicate test on the resulting xcinfo.
					boolean add = (null != predicate && predicate.evaluate(xcInfo) )|| null == predicate;
					if (add) {
						buffer.add(xcInfo);
						cnt--;
					}
				}
			}
		}

		// The array length equals the number of rows kept, which can be anywhere from 0 to n.
		Object[] retval = new Object[buffer.size()];
		buffer.toArray(retval);

		return retval;
	}

	protected int getXcType() {
		return type;
	}
	/**
	 * Decides whether one include filter matches one termination-point value. For BCXC rows the
	 * value may be an array of leg B values.
	 */
	public abstract boolean tpMatch(String filter, Object value);

	// Returns a bit mask with bit tpCnt set when that termination point matches an include filter
	protected int matches(AttributeList xcValues) {
		int retval = 0;

		// Each termination point sets its bit at most once, however many filters match it; for
		// example, B and Protection matching gives 2|4 = 6, which is "B&P".
		for (int tpCnt = 0; tpCnt < tpAtts.length; tpCnt++) {
			Object value    = xcValues.getAttribute(tpAtts[tpCnt]).getValue();
			// Only BCXC rows get this handling: a null value is rebuilt from the B attribute of
			// each broadcast leg.
			if(value == null && (((MOID) xcValues.getAttribute("Id").getValue()).toString().contains("BCXC"))){
				// B could be null in some cases
				ArrayList<BroadcastLeg> legs = (ArrayList<BroadcastLeg>)xcValues.getAttribute("Legs").getValue();
				if(legs != null){
					SPCBKLM [] bcLegs = new SPCBKLM[legs.size()];
					int i = 0;
					for(BroadcastLeg leg: legs){
						Object legValue = leg.getAttribute("B").getValue();
						bcLegs[i] = (SPCBKLM)legValue;
						i++;
					}
					value = bcLegs;
				}
				
				// If value is still null, fall back to a dummy B value.
				if(value == null)
				{
					value = new SPContainerId [] { new SPCBKLM("0/0/0.0.0.0.0") };
		
				}
				// Replace B attribute.
				xcValues.set("B", value);
			}
			for (int filterCnt = 0; filterCnt < includeFilters.length; filterCnt++) {
				if (tpMatch(includeFilters[filterCnt], value)) {
					retval |= (1 << tpCnt);
				}
			}
		}

		return retval;
	}

	/**
	 * Does nothing if the query was never opened.
	 */
	public void close() {
		if (null != xcIter) {
			xcIter.close();
		}
	}

	public boolean hasNext() {
		ensureOpen();

		return xcIter.hasNext();
	}

	public int size() {
		ensureOpen();

		return xcIter.size();
	}

	/**
	 * Opens the query only once. The where clause chosen here is kept in xcWhere, and next_n
	 * copies it into each XcInfo.
	 */
	protected void ensureOpen() {
		if (null == xcIter) {
			if(null == xcWhere) xcWhere = getQueryAttributes();
			xcIter = fabric.query(type, select, xcWhere);
		}
	}
}
