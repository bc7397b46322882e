package rallemex.common.gvi.json;

/**
 * Kinds of tokens JsonScanner produces; the last three cover non-standard numeric literals.
 */
public enum JsonTokenKind {
	/*
	 * Literals
	 */
	TRUE, FALSE, NULL,
	/*
	 * Support for strings.
	 */
	STRING,

	LONG, DOUBLE,

	COMMA, COLON,

	OPEN_CURLY_BRACE, CLOSE_CURLY_BRACE,

	OPEN_SQUARE, CLOSE_SQUARE,

	/**
	 * Any unquoted word that is not one of the known keywords.
	 */
	IDENTIFIER,

	INFINITY, NEGATIVE_INFINITY, NAN;
}
