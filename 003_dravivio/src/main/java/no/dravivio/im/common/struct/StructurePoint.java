package no.dravivio.im.common.struct;

import java.io.Serializable;
import java.util.List;

import no.dravivio.common.val.AxxEnum;

/**
 * A point of an SDH multiplex structure (port, AUG-4, AUG-1, TUG-3 ...) with its structure value
 * and its state: 'u' unchanged, 'c' changed, 'n' new, 'd' deleted.
 */
public interface StructurePoint extends Serializable, Comparable {

    /** @return the text that names the point, e.g. "aug1:1.2.1.1.0.0.0" */
    String getDisplayHint();

    /** @return the structure value, or null for a point that has none */
    AxxEnum getStructureValue();

    char getState();

    /** @return the points below this one that are not unchanged, deepest first */
    List getAltredStructurePoints();
}
