package no.dravivio.mgt.customatt;

import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * Carries out an operation of an MBean (named by the operation's "impl" in the mbeans
 * configuration).
 */
public interface CustomOperation {

    /**
     * @param moid          the MBean
     * @param operationName the operation invoked
     * @param params        the arguments
     * @param context       the MBean's context
     * @return the operation's result
     */
    Object invoke(MOID moid, String operationName, Object[] params, MBeanContext context) throws MBeanException;
}
