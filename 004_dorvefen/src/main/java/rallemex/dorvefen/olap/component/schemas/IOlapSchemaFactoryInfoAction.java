package rallemex.dorvefen.olap.component.schemas;

/**
 * Called for each deployed schema definition; false stops the iteration.
 */
@FunctionalInterface
public interface IOlapSchemaFactoryInfoAction {

	/**
	 * Return false to skip the remaining definitions.
	 */
	boolean apply(OlapSchemaFactoryInfo info);
}
