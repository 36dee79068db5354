package no.dravivio.im.common.struct;

import no.dravivio.mgt.MOID;

/**
 * A structure cannot be applied to the target it was given.
 */
public class StructureTargetMismatchException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MOID target;
    private final transient Structure structure;

    public StructureTargetMismatchException(String message) {
        this(null, message, null);
    }

    /**
     * @param target the MO the structure was to be applied to
     * @param message what does not match
     * @param structure the structure
     */
    public StructureTargetMismatchException(MOID target, String message, Structure structure) {
        super(message);
        this.target = target;
        this.structure = structure;
    }

    /**
     * @return the MO the structure was to be applied to, null if not given
     */
    public MOID getTarget() {
        return target;
    }

    /**
     * @return the structure, null if not given
     */
    public Structure getStructure() {
        return structure;
    }
}
