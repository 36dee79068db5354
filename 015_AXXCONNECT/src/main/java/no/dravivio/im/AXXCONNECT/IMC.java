/*
 * Adds the stm4 and connect_pdh feature keys and the E1 module class name to the base IMC
 * constants.
 */
package no.dravivio.im.AXXCONNECT;

public interface IMC extends no.dravivio.im.AXXEDGE.IMC{

    public static final String FEATURE_STM4 = "stm4";
    public static final String FEATURE_CONNECT_PDH = "connect_pdh";

    public static final String CN_E1MODULE = "no.dravivio.im.AXXCONNECT.slot.E1Module";

}
