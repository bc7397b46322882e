/*
 * Singleton JSON value for negative infinity, written as tag byte 3 alone; read has nothing left
 * to consume and returns the shared instance.
 */
package rallemex.common.gvi.json;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Json -Infinity value.
 */
public class JsonNegativeInfinity extends JsonInfinity
{

    /**
     * The parser and read both hand out this object, so every negative infinity value in a tree is
     * this same instance.
     */
    static final JsonNegativeInfinity INSTANCE = new JsonNegativeInfinity();

    private JsonNegativeInfinity()
    {

    }

    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(3);
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        return INSTANCE;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "-Infinity";
    }

    public double getValue()
    {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public Object getJavaNativeValue()
    {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public String toString()
    {
        return String.valueOf(Double.NEGATIVE_INFINITY);
    }

}
