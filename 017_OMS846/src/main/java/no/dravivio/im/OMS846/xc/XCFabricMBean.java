/*
 * Management interface for the older fabric, declaring nothing of its own.
 */
package no.dravivio.im.OMS846.xc;

public interface XCFabricMBean extends no.dravivio.im.AXXEDGE.xc.XCFabricMBean {}
