/*
 * Scanner token for a number read as a double, keeping both the source lexeme and its parsed
 * value.
 */
package rallemex.common.gvi.json;

public class JsonDoubleToken extends JsonToken
{

    private final double value;

    public JsonDoubleToken(String lexeme, double value)
    {
        super(JsonTokenKind.DOUBLE, lexeme);
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }
}
