package no.dravivio.im.common.struct;

/**
 * Marks the structure point of a TUG-3.
 */
public interface TUG3Point extends StructurePoint {
}
