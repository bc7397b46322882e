/*
 * Singleton JSON value for NaN, encoded as the single tag byte 6 with no payload, so reading it
 * just returns the shared instance.
 */
package rallemex.common.gvi.json;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Json NaN value.
 */
public class JsonNaN extends JsonValue
{

    /**
     * The parser and read both return this instance, so every NaN value in a tree is the same
     * object.
     */
    static final JsonNaN INSTANCE = new JsonNaN();

    private JsonNaN()
    {

    }

    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(6);
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        return INSTANCE;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "NaN";
    }

    public double getValue()
    {
        return Double.NaN;
    }

    @Override
    public Object getJavaNativeValue()
    {
        return Double.NaN;
    }

    @Override
    public String toString()
    {
        return String.valueOf(Double.NaN);
    }

}
