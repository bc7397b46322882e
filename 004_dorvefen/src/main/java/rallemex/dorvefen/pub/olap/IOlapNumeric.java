package rallemex.dorvefen.pub.olap;

/**
 * A numeric value of an MDX evaluation.
 */
public interface IOlapNumeric extends IOlapScalar {

    double value();

    boolean isDecimal();

    boolean isDouble();

    /**
     * Narrowing accessors; how they round or truncate is up to the implementation.
     */
    int intValue();

    long longValue();

    float floatValue();

    double doubleValue();
}
