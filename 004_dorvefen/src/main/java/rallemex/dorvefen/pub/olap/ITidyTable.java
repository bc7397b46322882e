package rallemex.dorvefen.pub.olap;

/**
 * A table value (rows of columns), e.g. as a parameter type of a user Java function.
 */
public interface ITidyTable {
}
