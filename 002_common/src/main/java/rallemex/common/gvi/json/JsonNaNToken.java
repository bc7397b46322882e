package rallemex.common.gvi.json;

/**
 * Token for a NaN literal; its value is always Double.NaN.
 */
public class JsonNaNToken extends JsonToken
{

    private final double value;

    public JsonNaNToken(String lexeme)
    {
        super(JsonTokenKind.NAN, lexeme);
        this.value = Double.NaN;
    }

    public double getValue()
    {
        return value;
    }
}
