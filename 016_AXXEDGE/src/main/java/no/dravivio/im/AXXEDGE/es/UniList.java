package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class UniList extends DefaultDynamicMBean {

    /**
     * Last layer read for the UNI.
     */
    private int layer = 1;

    public UniList(MBeanInfo model) {
        super(model);
    }

    /**
     * This returns the key attribute (UNI) in the form of an Axx MO ID label that references a UNI instance
     */
    public AxxMOIDEnum getUni() {
        // Reading the key also refreshes the cached layer as a side effect.
        AttributeList atts = resourceGetAttributes(moid, new String[] { "UniSlot", "UniPort" });

        Integer sn = (Integer) atts.getValue("UniSlot");
        Integer pn = (Integer) atts.getValue("UniPort");

        // Go get layer
        layer = readLayer(sn, pn);

        // create the oid
        String idx = "axxMefConfigUniEntry:" + sn + "." + pn;

        return new AxxMOIDEnum(idx, "UNI_INSTANCES_LIST", getContainerId());
    }

    public Object getLayer() {
        AttributeList atts = resourceGetAttributes(moid, new String[] { "UniSlot", "UniPort", "ServiceId" });
        Integer sn = (Integer) atts.getValue("UniSlot");
        Integer pn = (Integer) atts.getValue("UniPort");
        return readLayer(sn, pn);
    }

    private Integer readLayer(Integer sn, Integer pn) {
        // axxMefConfiguration Layer table oid
        String layerRateoid = "axxMefConfigUniLayer:" + sn + "." + pn;
        MOID layerMoid = new MOID(moid.getClassname(), layerRateoid, moid.getResourceId());
        AttributeList atts = resourceGetAttributes(layerMoid, new String[] { "Layer" });
        Integer value = (Integer) atts.getValue("Layer");
        // Unboxing into the int field means a missing Layer value throws NullPointerException
        // here.
        layer = value;

        return value;

    }

    public Object getPushQTag() {
        // PushQTag is always 0 if the UNI layer is set to 2.
        if (layer == 2) {
            return new AxxEnum(0, "PUSH_QTAG_TYPE");
        }
        AttributeList atts = resourceGetAttributes(moid, new String[] { "UniSlot", "UniPort", "ServiceId" });
        Integer sn = (Integer) atts.getValue("UniSlot");
        Integer pn = (Integer) atts.getValue("UniPort");
        Integer si = (Integer) atts.getValue("ServiceId");
        // mgt MO - pushQTag
        String pushQTagoid = "axxMefConfigFcpQTagPushMode:" + sn + "." + pn + "." + si;
        MOID pushQTagMoid = new MOID(moid.getClassname(), pushQTagoid, moid.getResourceId());
        // mgt MO Query
        atts = resourceGetAttributes(pushQTagMoid, new String[] { "PushQTag" });
        Integer value = (Integer) atts.getValue("PushQTag");
        // A missing PushQTag value throws NullPointerException.
        AxxEnum pq = new AxxEnum(value.intValue(), "PUSH_QTAG_TYPE");
        return pq;
    }

    /**
     * pq must be an AxxEnum, otherwise the cast below throws ClassCastException. With layer 2 the
     * write is skipped silently.
     */
    public void setPushQTag(Object pq) {
        // Do not set the value if the UNI layer is set to 2.
        if (layer == 2) {
            return;
        }

        AttributeList atts = resourceGetAttributes(moid, new String[] { "UniSlot", "UniPort",
                "ServiceId" });
        Integer sn = (Integer) atts.getValue("UniSlot");
        Integer pn = (Integer) atts.getValue("UniPort");
        Integer si = (Integer) atts.getValue("ServiceId");
        String oid = "axxMefConfigFcpQTagPushMode:" + sn + "." + pn + "." + si;
        AxxEnum value = (AxxEnum) pq;
        MOID mi = new MOID(moid.getClassname(), oid, moid.getResourceId());
        resourceSetAttribute(mi, "PushQTag", new Integer(value.value()));
    }

}
