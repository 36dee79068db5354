/*
 * Management interface of the local fabric; it adds nothing to its parent interface.
 */
package no.dravivio.im.AXXCONNECT.xc;

public interface NewXCFabricMBean
    extends no.dravivio.im.AXXEDGE.xc.NewXCFabricMBean {

}
