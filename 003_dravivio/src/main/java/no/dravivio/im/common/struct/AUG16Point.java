package no.dravivio.im.common.struct;

/**
 * Marks the structure point of an AUG-16.
 */
public interface AUG16Point extends StructurePoint {
}
