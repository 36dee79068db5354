package no.dravivio.mgt;

/**
 * Gives the MBeanContext it works in.
 */
public interface MBeanContextProvider {

    MBeanContext getMBeanContext();
}
