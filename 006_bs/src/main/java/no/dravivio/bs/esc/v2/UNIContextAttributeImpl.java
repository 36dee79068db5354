package no.dravivio.bs.esc.v2;

/**
 * A value kept per UNI of the service (second generation model); it works as the first
 * generation one, keyed by the UNI currently selected in the model.
 */
public class UNIContextAttributeImpl extends no.dravivio.bs.esc.v1.UNIContextAttributeImpl {

    public UNIContextAttributeImpl(String name, String act, Object def) {
        super(name, act, def);
    }
}
