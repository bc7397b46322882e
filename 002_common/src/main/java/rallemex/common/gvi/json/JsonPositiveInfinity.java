/*
 * Singleton JSON value for positive infinity, written as tag byte 2 alone; read has nothing
 * further to consume and returns the shared instance.
 */
package rallemex.common.gvi.json;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Json +Infinity value.
 */
public class JsonPositiveInfinity extends JsonInfinity
{

    /**
     * The parser and read both hand out this object, so every positive infinity in a tree is the
     * same instance.
     */
    static final JsonPositiveInfinity INSTANCE = new JsonPositiveInfinity();

    private JsonPositiveInfinity()
    {

    }

    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(2);
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        return INSTANCE;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "+Infinity";
    }

    public double getValue()
    {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public Object getJavaNativeValue()
    {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public String toString()
    {
        return String.valueOf(Double.POSITIVE_INFINITY);
    }

}
