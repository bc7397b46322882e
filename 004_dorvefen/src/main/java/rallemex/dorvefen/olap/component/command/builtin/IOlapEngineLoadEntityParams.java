package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.apache.log4j.Logger;

/**
 * Parameters of a load command adding facts to an already loaded schema; they create the state
 * of the command while the loaded facts are adopted by the schema.
 */
public interface IOlapEngineLoadEntityParams<E extends OlapBuilderLoadEntityContext> extends IOlapEngineLoadSchemaParams {

	String getStatement();

	String getSchemaName();

	/**
	 * Called with the schema already loaded and its logger. The returned context holds the state
	 * of this one load.
	 */
	E createLoadEntityContext(OlapSchema loadedSchema, Logger schemaLogger);
}
