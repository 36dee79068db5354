package no.dravivio.client.gui.spinner;

/**
 * A number spinner model that keeps a value outside its range (e.g. one the equipment reports);
 * stepping brings it back into the range.
 */
public class AxxSpinnerNumberOutOfRangeModel extends AxxSpinnerNumberModel
{
    public AxxSpinnerNumberOutOfRangeModel(Number value, Comparable min, Comparable max, Number step)
    {
        super(inRange(value, min, max), min, max, step);
        setInternalValue(value);
    }

    private static Number inRange(Number value, Comparable min, Comparable max)
    {
        if (min != null && min.compareTo(value) > 0)
        {
            return (Number) min;
        }
        if (max != null && max.compareTo(value) < 0)
        {
            return (Number) max;
        }
        return value;
    }

    /**
     * Sets the value as it is, even outside the range.
     */
    public void setInternalValue(Number value)
    {
        super.setValue(value);
    }
}
