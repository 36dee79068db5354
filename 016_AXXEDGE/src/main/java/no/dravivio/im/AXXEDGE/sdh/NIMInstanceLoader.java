package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

/**
 * Loads NIM rows from the NE for the four structure layers, limited to the layer chosen by the
 * CBKLMO in the index filter.
 */
public class NIMInstanceLoader extends GenericInstanceLoader {

	private static final String AU44c = "<AU44c>";
	private static final String AU4 = "<AU4>";
	private static final String TU3 = "<TU3>";
	private static final String TU12 = "<TU12>";

	/**
	 * retrieve the children for au44c, au4, tu3 and tu12 and filter on the
	 * CBKLMO if the NE is in one of the 'compound structures'
	 */
	protected MOIDList readFromNE(String cn, QueryPath qp) {
		MOIDList rc = new MOIDList();

		// If features are not ok, the result is an empty list.
		if (isFeaturesOk()) {
			IWhere where = createWhereStatement(qp);
			String ctxfilter = ((ManagedResourceWhere) where).getIndexFilter();
			rc.add(readFromNE(AU44c, ctxfilter, cn, where));
			rc.add(readFromNE(AU4, ctxfilter, cn, where));
			rc.add(readFromNE(TU3, ctxfilter, cn, where));
			rc.add(readFromNE(TU12, ctxfilter, cn, where));
		}

		return rc;
	}

	private MOIDList readFromNE(String layer, String filter, String cn, IWhere where) {
		MOIDList rc = new MOIDList();

		// look for the compound structure in CBKLM (if at all)
		String cbklm = extractCbklm(filter);
		// no cbklm - nothing to select
		if (cbklm != null) {
			// if ok - see if it contains compund structure - if it does, check
			// special if this layer applies
			if (includeLayer(cbklm, layer)) {
				AxxIterator iter = getManagedResource().getIterator(cn, layer, where, new String[0]);
				while (iter.hasNext()) {
					// Rows are fetched from the NE iterator in batches of up to 25.
					Object[] next_n = iter.next_n(25);
					for (int i = 0; i < next_n.length; i++) {
						MOID next = (((MoAttributeList) next_n[i]).getMOID());
						rc.add(next);
					}
				}
			}
		}

		return rc;
	}

	private boolean includeLayer(String cbklm, String layer) {
		// The index of the first '0' picks the layer: 2 gives AU44c, 4 gives AU4, 6 gives TU3, and
		// no '0' gives TU12. Any other index selects no layer.
		int zero = cbklm.indexOf("0");

		if (zero == 2 && layer.equals(AU44c)) {
			return true;
		} else if (zero == 4 && layer.equals(AU4)) {
			return true;
		} else if (zero == 6 && layer.equals(TU3)) {
			return true;
		} else {
			if (zero == -1 && layer.equals(TU12)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Extract the CBKLMO for the current resource. Check that we can in fact
	 * have a compound structure before trying to do the real job.
	 */
	private String extractCbklm(String filter) {
		// Drops everything through the first two dots. For "a.b.ABCDEFGHI" the result is
		// "ABCDEFGHI". With no dot, indexOf is -1 and substring(0) keeps the string unchanged. A
		// null filter throws, and that is caught, giving null.
		try {
			// extract cbklm, go straight to the filter (...NM.CBKLMO.M=0):
			filter = filter.substring(filter.indexOf(".") + 1); // remove NM
																// id
			filter = filter.substring(filter.indexOf(".") + 1); // remove MO_NAME

			// Only a 9-character remainder is accepted; otherwise no layer is read.
			if (filter.length() != 9) {
				return null; // unknown cbklmo!
			}
			return filter;
		} catch (Exception ex) {
		}

		return null; // something is wrong with the filter string, can't apply
	}
}
