package no.dravivio.im.common.struct;

/**
 * Marks the structure point of an AUG-4.
 */
public interface AUG4Point extends StructurePoint {
}
