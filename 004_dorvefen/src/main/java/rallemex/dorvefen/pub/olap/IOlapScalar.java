package rallemex.dorvefen.pub.olap;

/**
 * A scalar value of an MDX evaluation (as seen by user Java functions).
 */
public interface IOlapScalar {
}
