/*
 * onCreate fills the inherited fabric's table of numbered handlers. It mixes subclasses from this
 * package (PpXcHandler, DadXcHandler, TpHandler, PpPortHandler, AllXcHandler, TpStatusHandler,
 * SncInfoHandler) with base-package handlers. Keys 0 to 12 hold cross-connect, SNC info and WAN
 * channel handlers, keys 100 to 112 hold port handlers, and keys of 10000 and up hold TP, TP
 * status, metadata and TP port handlers. For most xc types, the port handler sits at the xc key
 * plus 100; for example, DadXcHandler is at 5 and DadPortHandler at 105. PpXcHandler forwards its
 * own queries to key 0 of its fabric.
 */
package no.dravivio.im.AXXCONNECT.xc;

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

/**
 * Cross connect fabric for AXXCONNECT; registers the handlers for each
 * xc and port type.
 */
public class NewXCFabric
	extends no.dravivio.im.AXXEDGE.xc.NewXCFabric
	implements NewXCFabricMBean {

      public NewXCFabric(MBeanInfo info) {
        super(info);
      }
      
      /**
       * Each key gets its own new handler instance, all built from this fabric's MBean context.
       */
      public void onCreate() {
        MBeanContext ctx = getMBeanContext();
        registerHandler(100, new WanPortHandler(ctx));
        registerHandler(0, new WanXcHandler(ctx));

        registerHandler(1, new PpXcHandler(ctx));

        registerHandler(5, new DadXcHandler(ctx));
        registerHandler(3, new DcXcHandler(ctx));
        registerHandler(12, new BcXcHandler(ctx));
        registerHandler(8, new UnidirDcXcHandler(ctx));
        registerHandler(7, new ECCXcHandler(context));

        registerHandler(10000, new TpHandler(ctx));

        registerHandler(101, new PpPortHandler(ctx));
        registerHandler(105, new DadPortHandler(ctx));
        registerHandler(103, new DcPortHandler(ctx));
        // Key 108 uses a second PpPortHandler instance, while its xc key 8 holds
        // UnidirDcXcHandler.
        registerHandler(108, new PpPortHandler(ctx));
        registerHandler(112, new BcPortHandler(ctx));
        registerHandler(107, new ECCPortHandler(ctx));

        // Keys 30000 and 60000 each get their own TpPortHandler instance.
        registerHandler(30000, new TpPortHandler(ctx));
        registerHandler(60000, new TpPortHandler(ctx));

        registerHandler(20000, new MetaDataHandler(ctx));
        
        registerHandler(10, new AllXcHandler(ctx));
        
        registerHandler(10001, new TpStatusHandler(ctx));
        
        // This SncInfoHandler reads the local SDH cross-connect circuit table.
        registerHandler(6, new SncInfoHandler(ctx));
        
        registerHandler(11, new WanChHandler(ctx));
      }

}
