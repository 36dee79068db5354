/*
 * Presents a WANXC with its sides reversed: getA returns the stored B side and getB returns the
 * stored A side. ProtectedTp is translated in both directions, reading stored 3 as 2 and storing a
 * given 2 as 3. The sink and source usage values come from the WAN VC object and default to 1 when
 * unavailable. Direction is always reported as 1.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * AXXEDGE XC object class for WAN xconnects
 *
 * @see WANXC
 */
public class DownWANXC extends WANXC {
    public DownWANXC(MBeanInfo info) {
        super(info);
    }

    @Override
    public SPCBKLM getA() {
        return this.sideB;
    }

    @Override
    public SPCBKLM getB() {
        return this.sideA;
    }

    /**
     * A stored 3 is returned as 2, and other values pass through; this is the reverse of the
     * mapping in setProtectedTp and setAttributes.
     */
    public AxxEnum getProtectedTp() {
        AxxEnum protTp = (AxxEnum)super.defaultGetObject("ProtectedTp");
        if(protTp.value() == 3) {
            protTp.setValue(2);
        }
        return protTp;
    }


    /**
     * Starts from 1 and replaces it with the WAN VC's SinkXcUsage when that MOID exists and the
     * read succeeds; a RemoteException keeps 1.
     */
    @Override
    public AxxEnum getSinkXcUsage() {
        int free = 1;
        Integer sink = null;
        AxxEnum sinkUsage =new AxxEnum(free, "GuiXcUsage", getContainerId());
        MOID m = null;

        m = getWANVCMOID();
        if (m != null && m instanceof MOID) {
            try {
                sink = (Integer)resource.getAttribute(m, "SinkXcUsage", true);
            } catch(RemoteException re) {
                // ok do nothing
            }
        }

        if(sink != null) {
            sinkUsage = new AxxEnum(sink.intValue(), "GuiXcUsage", getContainerId());
        }

        return sinkUsage;
    }

    /**
     * Same rule as getSinkXcUsage, but reads SourceXcUsage.
     */
    @Override
    public AxxEnum getSourceXcUsage() {
        int free = 1;
        Integer source = null;
        AxxEnum sourceUsage =new AxxEnum(free, "GuiXcUsage", getContainerId());
        MOID m = null;
        m = getWANVCMOID();

        if (m != null && m instanceof MOID) {
            try {
                source = (Integer)resource.getAttribute(m, "SourceXcUsage", true);
            } catch(RemoteException re) {                
                // ok do nothing
            }
        }

        if(source != null) {
            sourceUsage = new AxxEnum(source.intValue(), "GuiXcUsage", getContainerId());
        }
        
        return sourceUsage; 
    }

    /**
     * A given 2 is stored as 3 on a clone, so the caller's enum keeps 2.
     */
    public void setProtectedTp(AxxEnum protTp) {
        if (protTp.value() == 2) {
            protTp = (AxxEnum)protTp.clone();
            protTp.setValue(3);
        }
        super.defaultSetObject("ProtectedTp", protTp);
    }

    @Override
    public AttributeList setAttributes(AttributeList list) throws OperationException, MBeanException {
        AxxEnum protTp = (AxxEnum)list.getValue("ProtectedTp");
        if (protTp != null && protTp.value() == 2) {
            protTp = (AxxEnum)protTp.clone();
            protTp.setValue(3);
            list.set("ProtectedTp", protTp);
        }
        return super.setAttributes(list);
    }

    @Override
    public AxxEnum getDirection() {
        return new AxxEnum(1,"Direction");
    }
}
