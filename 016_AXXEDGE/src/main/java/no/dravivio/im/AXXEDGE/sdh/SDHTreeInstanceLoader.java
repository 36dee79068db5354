/*
 * Narrows the index filter built by the inherited loader, so instances match on a shorter index
 * prefix. handleAttributesHook reads the IgnoreDCBKLM attribute into ignoreMatch.
 * createWhereStatement then cuts two characters from the end of the filter for each level.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.OverrideOIDInstanceLoader;

public class SDHTreeInstanceLoader extends OverrideOIDInstanceLoader {

	private static Logger log = Logger.getLogger();
		
	/**
	 * Each level equals the number of letters in its name and half the number of filter characters
	 * removed; e.g. KLM is 3 and removes 6.
	 */
	private static final int IGNORE_CBKLM  = 5;
	private static final int IGNORE_BKLM  = 4;
	private static final int IGNORE_KLM  = 3;
	private static final int IGNORE_LM  = 2;
	private static final int IGNORE_M  = 1;
	private static final int IGNORE_NONE  = 0;
	
	/**
	 * The default of 0 leaves the filter unchanged, and the setting is kept per loader instance.
	 */
	private int ignoreMatch= IGNORE_NONE;
	
	protected void handleAttributesHook() {		
		super.handleAttributesHook();
		String ignoreVal = null;
		try {
			ignoreVal = (String)getAttributes().getValue("IgnoreDCBKLM");
			if (ignoreVal != null) {
				// Unrecognised values, "DCBKLM" included, leave ignoreMatch as it was; only ""
				// resets it to 0.
				if (ignoreVal.equals("CBKLM"))
					ignoreMatch = IGNORE_CBKLM;
				else if (ignoreVal.equals("BKLM"))
					ignoreMatch= IGNORE_BKLM;
				else if (ignoreVal.equals("KLM"))
					ignoreMatch= IGNORE_KLM;
				else if (ignoreVal.equals("LM"))
					ignoreMatch= IGNORE_LM;
				else if (ignoreVal.equals("M"))
					ignoreMatch= IGNORE_M;
				else if (ignoreVal.equals(""))
					ignoreMatch = IGNORE_NONE;
			}
		} catch (Exception ex) {
			String ignore = (ignoreVal != null ? " IgnoreDCBKLM:'"+ignoreVal+"'" : "");
			log.error("Unable to resolve parameters :"+ignore,ex);
		}
		
	}


	/**
	 * Overridden to insert filter criteria
	 */
	protected IWhere createWhereStatement( QueryPath qp ) {

		IWhere where = super.createWhereStatement(qp);
		// Only a ManagedResourceWhere is altered; any other result is returned as built.
		if(where != null && where instanceof ManagedResourceWhere) {
            ManagedResourceWhere mrw = (ManagedResourceWhere)where;
			String old_filter = mrw.getIndexFilter();
			if (old_filter != null) {
				String new_filter = old_filter.substring(0,old_filter.length()-(ignoreMatch*2));
				mrw.setIndexFilter( new_filter );
			}
        }
		return where;
	}
}
