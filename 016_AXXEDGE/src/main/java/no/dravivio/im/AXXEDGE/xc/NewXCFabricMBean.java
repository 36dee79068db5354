package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.im.common.xc.XCFabricMBean;

/**
 * Management interface.
 */
public interface NewXCFabricMBean extends XCFabricMBean {

}
