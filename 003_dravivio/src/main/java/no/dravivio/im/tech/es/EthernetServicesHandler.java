package no.dravivio.im.tech.es;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * Base of the Ethernet services handlers of the NE types. The operations the NE type does not
 * support throw UnsupportedOperationException; the subclass of an NE type overrides the ones it
 * has. Optional features are bits of {@link #features}, set by {@link #initFeatures()}.
 */
public class EthernetServicesHandler extends DefaultDynamicMBean implements EthernetServicesHandlerMBean {

    private static final long serialVersionUID = 1L;

    /** Bit set of the optional features of the NE type (see {@link #hasFeature(int)}). */
    protected int features;

    public EthernetServicesHandler(MBeanInfo info) {
        super(info);
        initFeatures();
    }

    /**
     * Sets {@link #features}; here none.
     */
    protected void initFeatures() {
        features = 0;
    }

    /**
     * @param feature a feature bit (1, 2, 4, ...)
     * @return true if the bit is set in {@link #features}
     */
    protected boolean hasFeature(int feature) {
        return (features & feature) != 0;
    }

    /**
     * Whether a port's LAG membership is checked before a UNI is put on it; true here.
     */
    protected boolean checkLAG() {
        return true;
    }

    public boolean prepareUNISource(MOID uniSrc, AttributeList prepAtts) {
        return true;
    }

    public MOID createUNI(AttributeList createAtts) {
        throw unsupported("createUNI");
    }

    public MOID createEthernetService(AxxEnum serviceType, String serviceDescr) {
        throw unsupported("createEthernetService");
    }

    public AxxIterator queryAllUNIs() {
        throw unsupported("queryAllUNIs");
    }

    public AttributeList resolvePortSettings(MOID lanxport) {
        return new AttributeList();
    }

    public AxxIterator resolvePortTypes(MOID[] lanxports) {
        throw unsupported("resolvePortTypes");
    }

    public AxxEnum resolveCurrentFCPEncapsulation(MOID uni) {
        throw unsupported("resolveCurrentFCPEncapsulation");
    }

    public Integer resolveFreeRateLimiters(MOID uni) {
        return new Integer(0);
    }

    public AttributeList resolveSystemSettings(String[] sysatts) {
        return new AttributeList();
    }

    public void deleteUnUsedPrivateProfiles() {
        throw unsupported("deleteUnUsedPrivateProfiles");
    }

    public AxxEnum getClearCounters() {
        return null;
    }

    public void setClearCounters(AxxEnum val) {
        throw unsupported("setClearCounters");
    }

    private UnsupportedOperationException unsupported(String op) {
        return new UnsupportedOperationException(op + " is not supported by " + getClass().getName());
    }
}
