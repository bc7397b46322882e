/*
 * STRING token keeping the scanned text with its quotes and, apart, the text between them.
 */
package rallemex.common.gvi.json;

public class JsonStringToken extends JsonToken {

	private final String value;

	public JsonStringToken(final String lexeme, final String value) {
		super(JsonTokenKind.STRING, lexeme);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
