package rallemex.dorvefen.pub.olap;

/**
 * A numeric value of an MDX evaluation.
 */
public interface IOlapNumeric extends IOlapScalar {
}
