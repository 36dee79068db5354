/*
 * Builds the newer cross-connect fabric for this node: when created, it registers one handler per
 * numeric key. Node-specific handlers from this package (point-to-point, DAD, TP, TP status, SNC
 * info, all-cross-connect and point-to-point port) sit alongside shared ones. Each registration
 * builds its own handler instance.
 */
package no.dravivio.im.OMS846.xc;

import no.dravivio.im.AXXEDGE.xc.BcPortHandler;
import no.dravivio.im.AXXEDGE.xc.BcXcHandler;
import no.dravivio.im.AXXEDGE.xc.DadPortHandler;
import no.dravivio.im.AXXEDGE.xc.DcPortHandler;
import no.dravivio.im.AXXEDGE.xc.DcXcHandler;
import no.dravivio.im.AXXEDGE.xc.ECCPortHandler;
import no.dravivio.im.AXXEDGE.xc.ECCXcHandler;
import no.dravivio.im.AXXEDGE.xc.MetaDataHandler;
import no.dravivio.im.AXXEDGE.xc.TpPortHandler;
import no.dravivio.im.AXXEDGE.xc.UnidirDcXcHandler;
import no.dravivio.im.AXXEDGE.xc.WanChHandler;
import no.dravivio.im.AXXEDGE.xc.WanPortHandler;
import no.dravivio.im.AXXEDGE.xc.WanXcHandler;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanInfo;

public class NewXCFabric extends no.dravivio.im.AXXEDGE.xc.NewXCFabric {
    public NewXCFabric(MBeanInfo info) {
        super(info);
    }

    public void onCreate() {
        // Read once and passed to the handlers built with ctx below.
        MBeanContext ctx = getMBeanContext();
        registerHandler(100,
                new WanPortHandler(ctx));
        registerHandler(0,
                new WanXcHandler(ctx));
        // This package's PpXcHandler, which reads back the PDHSlotId that this package's
        // PpPortHandler adds.
        registerHandler(1,
                new PpXcHandler(ctx));
        registerHandler(5,
                new DadXcHandler(ctx));
        registerHandler(3,
                new DcXcHandler(ctx));
        registerHandler(12,
                new BcXcHandler(ctx));
        registerHandler(8,
                new UnidirDcXcHandler(ctx));
        registerHandler(7,
                new ECCXcHandler(context));
        registerHandler(10000,
                new TpHandler(ctx));
        registerHandler(101,
                new PpPortHandler(ctx));
        registerHandler(105,
                new DadPortHandler(ctx));
        registerHandler(103,
                new DcPortHandler(ctx));
        // A second PpPortHandler, built separately from the one under key 101.
        registerHandler(108,
                new PpPortHandler(ctx));
        registerHandler(112,
                new BcPortHandler(ctx));
        registerHandler(107,
                new ECCPortHandler(ctx));
        registerHandler(30000,
                new TpPortHandler(ctx));
        // A second TpPortHandler, separate from the one under key 30000.
        registerHandler(60000,
                new TpPortHandler(ctx));
        registerHandler(20000,
                new MetaDataHandler(ctx));
        // Its constructor writes this node's slot class into the inherited CONFIG_MAP before it is
        // registered.
        registerHandler(10,
                new AllXcHandler(ctx));
        registerHandler(10001,
                new TpStatusHandler(ctx));
        registerHandler(6,
                new SncInfoHandler(ctx));
        registerHandler(11,
                new WanChHandler(ctx));
    }
}
