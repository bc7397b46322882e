/*
 * Immutable pair of a token kind and its scanned text, which toString also returns.
 */
package rallemex.common.gvi.json;

public class JsonToken {

	private final JsonTokenKind kind;
	private final String lexeme;

	public JsonToken(final JsonTokenKind kind, final String lexeme) {
		this.kind = kind;
		this.lexeme = lexeme;
	}

	public JsonTokenKind getKind() {
		return kind;
	}

	public String getLexeme() {
		return lexeme;
	}

	@Override
	public String toString() {
		return lexeme;
	}
}
