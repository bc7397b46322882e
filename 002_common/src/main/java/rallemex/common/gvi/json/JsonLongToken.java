/*
 * Scanner token for an integer literal, keeping its source lexeme and its parsed long value.
 */
package rallemex.common.gvi.json;

public class JsonLongToken extends JsonToken
{

    private final long value;

    public JsonLongToken(String lexeme, long value)
    {
        super(JsonTokenKind.LONG, lexeme);
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }
}
