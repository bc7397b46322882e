package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

/**
 * Loads a schema from one of its backups instead of its data sources (a backup licence is
 * required; without it the schema is built from the data sources).
 */
public class OlapRestoreSchemaHelper extends OlapLoadSchemaHelper {

	public OlapRestoreSchemaHelper(OlapEngineRequestContext olapEngineRequestContext) {
		super(olapEngineRequestContext);
	}

	public OlapSchemaLifeCycleStatus restoreSchema(OlapEngineRestoreSchemaParams params) {
		// A restore never passes an offline snapshot. The definition is always read from the file
		// of the params.
		return load(params.getSchemaFactoryFile(), params, null);
	}
}
