package no.dravivio.im.AXXEDGE.sdh;

/**
<p>
<b>Fault management WaveConductor:</b>
The WaveConductor MBeanInfo interface for NIMContainers
*/
public interface NIMContainersMBean extends no.dravivio.im.tech.sdh.NIMContainersMBean {
}
