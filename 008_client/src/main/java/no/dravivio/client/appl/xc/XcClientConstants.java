/*
 * Holds the message keys the cross-connection client uses for its title, search, preview, loading,
 * commands and panel descriptions; every value is a string beginning with "$XcClient.". Command
 * keys come in families that share a stem, such as STR_SWAP, STR_SWAP_DESCR and STR_SWAP_MNEMONIC.
 * Interface fields are implicitly public, static and final, so the written modifiers add nothing.
 */
package no.dravivio.client.appl.xc;

/**
 * Interface with string literals for the {@link no.dravivio.client.appl.xc.XcClient}
 * application.
 * <p>
 * @see no.dravivio.client.appl.xc.XcClient
 */
public interface XcClientConstants {

	public final static String STR_TITLE = "$XcClient.TITLE";

	/**
	 * Error message keys for the swap command: a general one and one for unmet preconditions.
	 */
	public final static String STR_SWAP_ERROR_MSG = "$XcClient.SWAP_ERROR_MSG";

	public final static String STR_SWAP_PRECONDITIONS_ERROR_MSG = "$XcClient.SWAP_PRECONDITIONS_ERROR_MSG";

	public final static String STR_SEARCH_DESCR = "$XcClient.SEARCH_DESCR";

	public final static String STR_SEARCH_TITLE = "$XcClient.SEARCH_TITLE";

	public final static String STR_SEARCH_BUTTON = "$XcClient.SEARCH_BUTTON";

	/**
	 * Constant name and key differ here: the key is SEARCH_AVAILABLE_TPS.
	 */
	public final static String STR_AVAILABLE_TPS = "$XcClient.SEARCH_AVAILABLE_TPS";

	public final static String STR_PREVIEW_TITLE = "$XcClient.PREVIEW_TITLE";

	public final static String STR_PREVIEW_UNAVAIL = "$XcClient.PREVIEW_UNAVAIL";

	/**
	 * Key is spelled PREVIEW_FILTER_TXT, with an underscore the constant name lacks.
	 */
	public final static String STR_PREVIEW_FILTERTXT = "$XcClient.PREVIEW_FILTER_TXT";

	/**
	 * Keys used around loading; LOAD_XR_FAILED is the failure case, the others name what is being
	 * loaded.
	 */
	public final static String STR_LOAD_XR_FAILED = "$XcClient.LOAD_XR_FAILED";

	public final static String STR_LOAD_FILTER = "$XcClient.LOAD_FILTER";

	public final static String STR_LOAD_XR = "$XcClient.LOAD_XR";

	public final static String STR_LOAD_FREE_TPS = "$XcClient.LOAD_FREE_TPS";

	/**
	 * Command label keys; the _DESCR keys follow in the same order, and the _MNEMONIC keys also
	 * follow it but have no entry for SETINTERNALTP.
	 */
	public final static String STR_SETB = "$XcClient.SETB";

	public final static String STR_SETA = "$XcClient.SETA";

	public final static String STR_SETPROT = "$XcClient.SETPROT";

	public final static String STR_UNPROTECT = "$XcClient.UNPROTECT";

	public final static String STR_SNCP = "$XcClient.SNCP";

	public final static String STR_ADDLEG = "$XcClient.ADDLEG";

	public final static String STR_SETA1 = "$XcClient.SETA1";

	public final static String STR_SETA2 = "$XcClient.SETA2";

	public final static String STR_SETB1 = "$XcClient.SETB1";

	public final static String STR_SETB2 = "$XcClient.SETB2";

	public final static String STR_SETINTERNALTP = "$XcClient.SETINTERNALTP";

	public final static String STR_EOS = "$XcClient.EOS";

	public final static String STR_BACKPLANE = "$XcClient.BACKPLANE";

	public final static String STR_SWAP = "$XcClient.SWAP";

	/**
	 * Description keys, one per command label above.
	 */
	public final static String STR_SETB_DESCR = "$XcClient.SETB_DESCR";

	public final static String STR_SETA_DESCR = "$XcClient.SETA_DESCR";

	public final static String STR_SETPROT_DESCR = "$XcClient.SETPROT_DESCR";

	public final static String STR_UNPROTECT_DESCR = "$XcClient.UNPROTECT_DESCR";

	public final static String STR_SNCP_DESCR = "$XcClient.SNCP_DESCR";

	public final static String STR_ADDLEG_DESCR = "$XcClient.ADDLEG_DESCR";

	public final static String STR_SETA1_DESCR = "$XcClient.SETA1_DESCR";

	public final static String STR_SETA2_DESCR = "$XcClient.SETA2_DESCR";

	public final static String STR_SETB1_DESCR = "$XcClient.SETB1_DESCR";

	public final static String STR_SETB2_DESCR = "$XcClient.SETB2_DESCR";

	public final static String STR_SETINTERNALTP_DESCR = "$XcClient.SETINTERNALTP_DESCR";

	public final static String STR_EOS_DESCR = "$XcClient.EOS_DESCR";

	public final static String STR_BACKPLANE_DESCR = "$XcClient.BACKPLANE_DESCR";

	public final static String STR_SWAP_DESCR = "$XcClient.SWAP_DESCR";

	/**
	 * Mnemonic keys, matched to the command labels by stem.
	 */
	public final static String STR_SETB_MNEMONIC = "$XcClient.SETB_MNEMONIC";

	public final static String STR_SETA_MNEMONIC = "$XcClient.SETA_MNEMONIC";

	public final static String STR_SETPROT_MNEMONIC = "$XcClient.SETPROT_MNEMONIC";

	public final static String STR_UNPROTECT_MNEMONIC = "$XcClient.UNPROTECT_MNEMONIC";

	public final static String STR_SNCP_MNEMONIC = "$XcClient.SNCP_MNEMONIC";

	public final static String STR_ADDLEG_MNEMONIC = "$XcClient.ADDLEG_MNEMONIC";

	public final static String STR_SETA1_MNEMONIC = "$XcClient.SETA1_MNEMONIC";

	public final static String STR_SETA2_MNEMONIC = "$XcClient.SETA2_MNEMONIC";

	public final static String STR_SETB1_MNEMONIC = "$XcClient.SETB1_MNEMONIC";

	public final static String STR_SETB2_MNEMONIC = "$XcClient.SETB2_MNEMONIC";

	public final static String STR_EOS_MNEMONIC = "$XcClient.EOS_MNEMONIC";

	public final static String STR_BACKPLANE_MNEMONIC = "$XcClient.BACKPLANE_MNEMONIC";

	public final static String STR_SWAP_MNEMONIC = "$XcClient.SWAP_MNEMONIC";

	/**
	 * Description keys for the cross-connection kinds; STR_BROADCAST_XR_DESCR is the same string
	 * XcBroadcastPanel and XcBroadcastProtectedPanel pass as their title.
	 */
	public final static String STR_ETHERN_OVER_SDH_DESCR = "$XcClient.ETHERN_OVER_SDH_DESCR";

	public final static String STR_POINT_TO_POINT_XR_DESCR = "$XcClient.POINT_TO_POINT_XR_DESCR";

	public final static String STR_MPLS_POINT_TO_POINT_XR_DESCR = "$XcClient.MPLS_POINT_TO_POINT_XR_DESCR";

	public final static String STR_WAN_CHANNELS_DESCR = "$XcClient.WAN_CHANNELS_DESCR";

	public final static String STR_DOUBLE_ADD_DROP_XR_DESCR = "$XcClient.DOUBLE_ADD_DROP_XR_DESCR";

	public final static String STR_DROP_CONT_XR_DESCR = "$XcClient.DROP_CONT_XR_DESCR";

	public final static String STR_UNIDIR_DROP_CONT_XR_DESCR = "$XcClient.UNIDIR_DROP_CONT_XR_DESCR";

	public final static String STR_BROADCAST_XR_DESCR = "$XcClient.BROADCAST_XR_DESCR";

	public final static String STR_DCC_OVER_VC12_DESCR = "$XcClient.DCC_OVER_VC12_DESCR";

}
