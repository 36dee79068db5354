package no.dravivio.im.common;

/**
 * A termination point that also names the container it is structured from (the "internal TP"
 * of a WAN cross-connection).
 */
public interface StructureContextedTp {

    /**
     * @return the container id of the structure the TP lies in
     */
    ContainerId getStructureContext();
}
