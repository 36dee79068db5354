package no.dravivio.im.common.struct;

/**
 * Marks the structure point of an SDH port (the root of a port's structure).
 */
public interface PortPoint extends StructurePoint {
}
