/*
 * Filters the relations read from the network element, keeping only those whose index matches the
 * starting object's index, apart from a configurable number of trailing two-character pieces.
 * handleAttributesHook sets that number from IgnoreDCBKLM, and readFromNE passes the inherited
 * result through applyDCBKLMFilter.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericRelationLoader;

public class SDHTreeRelationLoader extends GenericRelationLoader {

	private static Logger log = Logger.getLogger();
		
	/**
	 * Each level equals the number of letters in its name, and DCBKLM (6) is accepted here as
	 * well.
	 */
	public static final int IGNORE_DCBKLM  = 6;
	public static final int IGNORE_CBKLM  = 5;
	public static final int IGNORE_BKLM  = 4;
	public static final int IGNORE_KLM  = 3;
	public static final int IGNORE_LM  = 2;
	public static final int IGNORE_M  = 1;
	public static final int IGNORE_NONE  = 0;
	
	/**
	 * The default of 0 keeps only results whose index equals the starting object's index exactly.
	 */
	private int ignoreMatch= IGNORE_NONE;

	
	protected void handleAttributesHook() {		
		super.handleAttributesHook();
		String ignoreVal = null;
		try {
			ignoreVal = (String)getAttributes().getValue("IgnoreDCBKLM");
			if (ignoreVal != null) {
				if (ignoreVal.equals("DCBKLM"))
					ignoreMatch = IGNORE_DCBKLM;
				else if (ignoreVal.equals("CBKLM"))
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
	 * If ignore parameter is set, the original result is filtered before returning.
	 */
	protected MOIDList readFromNE( MOID fci , QueryPathElement[] qp_elems ) {
		MOIDList rc = super.readFromNE(fci,qp_elems);
		return applyDCBKLMFilter(rc,fci,ignoreMatch);
	}
	
	
	/**
	 * Applies filter on key.
	 */
	protected MOIDList applyDCBKLMFilter( MOIDList ne_res , MOID fci , int ignore) {
		
		int actial_ignore = ignore*2;
		 
		String match = MOIDUtil.getIndexPart(fci);
		match = match.substring(0,match.length()-actial_ignore);

		MOIDList filtered = new MOIDList();
		for (int i=0; i<ne_res.size() ; i++) {
			MOID next = ne_res.getMOID(i);
			String match_to = MOIDUtil.getIndexPart(next);
			// Any index shorter than ignore*2 characters, whether here or for fci, makes substring
			// throw. An empty input list gives an empty output list.
			match_to = match_to.substring(0,match_to.length()-actial_ignore);
			
			if (match.equals(match_to))
				filtered.add(next);
				
		}
		return filtered;
		
	}
}
