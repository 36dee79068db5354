package no.dravivio.mgt;

/**
 * Creates MBean instances.
 */
public interface MBeanFactory {

    /**
     * @param params the constructor arguments, or null
     * @param sigs the constructor parameter types, or null
     */
    Mo create(MOID moid, Object[] params, Class<? extends Object>[] sigs) throws ReflectionException,
            MBeanException;
}
