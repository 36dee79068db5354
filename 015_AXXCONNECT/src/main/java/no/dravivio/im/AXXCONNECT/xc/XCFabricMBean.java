/*
 * Management interface for the fabric; it adds nothing to the inherited interface.
 */
package no.dravivio.im.AXXCONNECT.xc;

public interface XCFabricMBean extends no.dravivio.im.AXXEDGE.xc.XCFabricMBean {
    
}
