package unnamed;

/**
 * Holds a single double value.
 */
public final class DoubleBox
{
    /**
     * A mutable double, for passing a value that a callee can change.
     */
    public double value;

    public DoubleBox(double value)
    {
        this.value = value;
    }
}
