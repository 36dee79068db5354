package no.dravivio.mgt;

/**
 * Base of the descriptions of the parts of an MBean (attributes, operations, parameters,
 * notifications): a name and a description.
 */
public abstract class MBeanFeatureInfo extends MBeanMetaEntity {

    private static final long serialVersionUID = 1L;

    protected String name;

    protected MBeanFeatureInfo(String name, String description) {
        this.name = name;
        setDescription(description);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + name + "]";
    }
}
