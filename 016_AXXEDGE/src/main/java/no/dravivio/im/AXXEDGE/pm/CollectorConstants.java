/*
 * Constants for AXXEDGE performance collection, adding the SDH port class name, slot object ids 1
 * to 4, and index suffixes to the common collector constants.
 */
package no.dravivio.im.AXXEDGE.pm;

public interface CollectorConstants extends no.dravivio.im.common.pm.CollectorConstants
{
	public static final String SDHPORT_CLASS                     = "no.dravivio.im.AXXEDGE.sdh.SDHPort";

	public static final String SLOT1_OID                         = "slot:1";
	public static final String SLOT2_OID                         = "slot:2";
	public static final String SLOT3_OID                         = "slot:3";
	public static final String SLOT4_OID                         = "slot:4";
	/**
	 * VC3_CBKLM and VC12_CBKLM match the suffixes the VC3 and VC12 instance loaders append to a
	 * slot.port index.
	 */
	public static final String	VC3_CBKLM                	 		= ".1.1.1.0.0";
	public static final String	VC12_CBKLM                	 		= ".1.1.1.1.1";
	public static final String	VC12C_CB                 			= ".1.1.";
	public static final String	A1_KLM                   			= ".0.0.0";
	public static final String	A4_BKLM                  			= ".0.0.0.0";

}
