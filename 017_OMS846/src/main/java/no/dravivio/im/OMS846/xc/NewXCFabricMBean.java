/*
 * Management interface for the newer fabric, adding nothing to the shared one.
 */
package no.dravivio.im.OMS846.xc;

public interface NewXCFabricMBean extends no.dravivio.im.AXXEDGE.xc.NewXCFabricMBean {

}
