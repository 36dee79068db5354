package no.dravivio.im.common.struct;

/**
 * Marks the structure point of an AUG-1.
 */
public interface AUG1Point extends StructurePoint {
}
