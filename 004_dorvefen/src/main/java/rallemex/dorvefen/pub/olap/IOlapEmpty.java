package rallemex.dorvefen.pub.olap;

/**
 * The empty value of an MDX evaluation.
 */
public interface IOlapEmpty extends IOlapScalar {
}
