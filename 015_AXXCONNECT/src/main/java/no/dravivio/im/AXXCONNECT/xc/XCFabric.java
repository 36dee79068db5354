/*
 * Builds the fabric's loader set during construction. After the parent constructor runs,
 * initLoaders narrows attribute type 8 and then fills the inherited arrays with termination-point
 * loaders, cross-connect loaders for layers 1 to 4, and one WAN loader per VC size.
 */
package no.dravivio.im.AXXCONNECT.xc;

import no.dravivio.im.AXXEDGE.xc.XcConstants;
import no.dravivio.mgt.MBeanInfo;

public class XCFabric extends
    no.dravivio.im.AXXEDGE.xc.XCFabric implements XCFabricMBean {

    private static final String xcPrefix = "axxConnectSdhXc";

    public XCFabric(MBeanInfo info) {
        super(info);
        initLoaders();
    }

    protected void initLoaders() {        
        // The Port attribute of type 8 is constrained to WanPort and AdminStatus is removed before
        // any loader is created.
        XcConstants.AttTypes attTypes = getAttTypes(8); 
        attTypes.setConstraint(
            "Port",                            
            "WanPort");
        attTypes.removeAttribute("AdminStatus"); 
       
        tpLoaders[0] = TpLoader.createLoader(0); 
        tpLoaders[1] = TpLoader.createLoader(1); 
        tpLoaders[2] = TpLoader.createLoader(2); 
        tpLoaders[3] = TpLoader.createLoader(3); 
        tpLoaders[4] = TpLoader.createLoader(4); 
        tpLoaders[5] = TpLoader.createLoader(5);
        tpLoaders[7] = TpLoader.createLoader(7); 
        tpLoaders[8] = TpLoader.createLoader(8); 
        
        // XcLoader here resolves to this package's subclass, so XcLoader.prefix is its own value,
        // while createLoader is the static method it inherits.
        xcLoaders[1] = XcLoader.createLoader(XcLoader.prefix,1);
        xcLoaders[2] = XcLoader.createLoader(XcLoader.prefix,2);
        xcLoaders[3] = XcLoader.createLoader(XcLoader.prefix,3);
        xcLoaders[4] = XcLoader.createLoader(XcLoader.prefix,4);

        // The wanLoaders index is one below the layer passed, so wanLoaders[1] serves layer 2
        // (Tu3Vc3).
        wanLoaders[0] = new WanXcLoader(xcPrefix,"Tu12Vc12",1);
        wanLoaders[1] = new WanXcLoader(xcPrefix,"Tu3Vc3",2);
        wanLoaders[2] = new WanXcLoader(xcPrefix,"Au4Vc4",3);
        wanLoaders[3] = new WanXcLoader(xcPrefix,"Au44cVc44c",4);

    }
}
