/*
 * Scanner token for an infinity literal, keeping its lexeme and the matching double.
 */
package rallemex.common.gvi.json;

public class JsonInfinityToken extends JsonToken
{

    private final double value;

    public JsonInfinityToken(JsonTokenKind kind, String lexeme)
    {
        super(kind, lexeme);
        // Any kind other than INFINITY yields negative infinity.
        this.value = kind == JsonTokenKind.INFINITY ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }

    public double getValue()
    {
        return value;
    }
}
