package no.dravivio.mgt.notification;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Layer rate of a transport entity, as the layer rate enumeration of the EMS links
 * ("no.dravivio.im.AXXCOMMON.LayerRate") numbers them.
 */
public final class LayerRate implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final LayerRate LR_Not_Applicable = new LayerRate(1, "LR_Not_Applicable");
    public static final LayerRate LR_MS_STM1 = new LayerRate(25, "LR_MS_STM1");
    public static final LayerRate LR_MS_STM4 = new LayerRate(26, "LR_MS_STM4");
    public static final LayerRate LR_MS_STM16 = new LayerRate(27, "LR_MS_STM16");

    private static final LayerRate[] VALUES = {LR_Not_Applicable, LR_MS_STM1, LR_MS_STM4, LR_MS_STM16};

    private final int value;
    private final String name;

    private LayerRate(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @throws IllegalArgumentException for a value that is no known layer rate
     */
    public static LayerRate from_short(short value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].value == value) {
                return VALUES[i];
            }
        }
        throw new IllegalArgumentException("No layer rate " + value);
    }

    public int value() {
        return value;
    }

    private Object readResolve() throws ObjectStreamException {
        return from_short((short) value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LayerRate && ((LayerRate) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
