package rallemex.dorvefen.olap.component.schemas;

import java.io.File;

/**
 * Called for each schema definition file; false stops the iteration.
 */
@FunctionalInterface
public interface IOlapSchemaFactoryFileAction {

	/**
	 * Return false to skip the remaining files.
	 */
	boolean apply(File schemaFactoryFile);
}
