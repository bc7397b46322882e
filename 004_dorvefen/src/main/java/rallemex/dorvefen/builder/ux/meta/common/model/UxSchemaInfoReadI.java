package rallemex.dorvefen.builder.ux.meta.common.model;

import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;

/**
 * Read access to the schema being edited in the builder UX.
 */
public interface UxSchemaInfoReadI
{
	/**
	 * The definition of the schema open in the builder UX.
	 */
	IOlapBuilderSchemaDef getSchemaDef();
}
