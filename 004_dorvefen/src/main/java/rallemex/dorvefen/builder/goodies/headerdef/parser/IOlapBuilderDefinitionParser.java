package rallemex.dorvefen.builder.goodies.headerdef.parser;

/**
 * Parses a definition written in a header (column names...) into its model.
 */
public interface IOlapBuilderDefinitionParser<DEFINITION, RESULT>
{
	/**
	 * Turns one definition, such as a column, into its result.
	 */
	RESULT parse( DEFINITION definition );
}
