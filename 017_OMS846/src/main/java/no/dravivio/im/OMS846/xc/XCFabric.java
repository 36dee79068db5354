/*
 * Builds the older cross-connect fabric for this node by filling the inherited loader arrays with
 * this package's TP, cross-connect and WAN loaders right after the base constructor returns.
 */
package no.dravivio.im.OMS846.xc;

import no.dravivio.im.AXXEDGE.xc.XcConstants;
import no.dravivio.mgt.MBeanInfo;

public class XCFabric extends no.dravivio.im.AXXEDGE.xc.XCFabric
{
    private static final String xcPrefix = "oms846SdhXc";

    public XCFabric(MBeanInfo info) {
        super(info);
        initLoaders();
    }
    protected void initLoaders() {
        // Attribute types for key 8 get their Port constrained to WanPort and lose AdminStatus.
        XcConstants.AttTypes attTypes =
            getAttTypes(8);
        attTypes.setConstraint("Port", "WanPort");
        attTypes.removeAttribute("AdminStatus");

        // Index 6 gets no loader; TpLoader.createLoader would reject type 6.
        tpLoaders[0] = TpLoader.createLoader( 0);
        tpLoaders[1] = TpLoader.createLoader( 1);
        tpLoaders[2] = TpLoader.createLoader( 2);
        tpLoaders[3] = TpLoader.createLoader( 3);
        tpLoaders[4] = TpLoader.createLoader( 4);
        tpLoaders[5] = TpLoader.createLoader( 5);
        tpLoaders[7] = TpLoader.createLoader( 7);
        tpLoaders[8] = TpLoader.createLoader( 8);

        xcLoaders[1] = XcLoader.createLoader( XcLoader.prefix, 1);
        xcLoaders[2] = XcLoader.createLoader( XcLoader.prefix, 2);
        xcLoaders[3] = XcLoader.createLoader( XcLoader.prefix, 3);
        xcLoaders[4] = XcLoader.createLoader( XcLoader.prefix, 4);

        // Each WAN loader sits one index below its layer, so indexes 0 to 3 hold layers 1 to 4.
        wanLoaders[0] =
            new WanXcLoader(xcPrefix, "Tu12Vc12", 1);
        wanLoaders[1] =
            new WanXcLoader(xcPrefix, "Tu3Vc3", 2);
        wanLoaders[2] =
            new WanXcLoader(xcPrefix, "Au4Vc4", 3);
        wanLoaders[3] =
            new WanXcLoader(xcPrefix, "Au44cVc44c", 4);
    }
}
