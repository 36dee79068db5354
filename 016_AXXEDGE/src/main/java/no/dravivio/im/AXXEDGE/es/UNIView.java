/*
 * Wraps a UNI view object and ties it to a companion UNI object whose id is "unilink:" plus this
 * object's index part. getDetails creates that companion and returns a reference to it, and
 * onDelete deletes it again, so both must build the same MOID. Failures in either container call
 * are ignored.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class UNIView extends DefaultDynamicMBean {
    public UNIView(MBeanInfo model) {
        super(model);
    }

    @Override
    public void onDelete() {
        super.onDelete();
        try {
            // the UNI object getDetails makes (none made: nothing to delete)
            MOID details = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "unilink:" + MOIDUtil.getIndexPart(moid), resource.getRID());
            context.getResource().getContainerDB().delete(details);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns this object's own index part as a value of the UNI_ALL_LANX_PORTS enum.
     */
    public AxxMOIDEnum getLANXPort() {
        String idx = MOIDUtil.getIndexPart(moid);
        return new AxxMOIDEnum(idx, "UNI_ALL_LANX_PORTS", getContainerId());
    }

    public AttRef getDetails() {
        String idx = MOIDUtil.getIndexPart(moid);
        MOID uni_moid = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "unilink:" + idx, resource.getRID());
        try {
            // Create errors are ignored, so the reference is returned even when creation fails.
            context.getResource().getContainerDB().create(uni_moid);
        } catch (Exception e) {
            // ignore
        }
        return new AttRef(uni_moid);
    }
}
