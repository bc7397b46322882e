package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Json integer value.
 */
public class JsonLong extends JsonValue
{
    private final long value;

    public JsonLong(long value)
    {
        this.value = value;
    }

    /**
     * Binary layout is tag byte 5 followed by the eight-byte value.
     */
    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(LONG);
        stream.writeLong(value);
    }

    /**
     * Expects the tag byte already consumed by the caller and reads only the eight bytes that
     * write puts after it.
     */
    public static JsonValue read(JsonInputContext context) throws IOException
    {
        DataInputStream stream = context.getStream();
        return new JsonLong(stream.readLong());
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "Long";
    }

    public long getValue()
    {
        return value;
    }

    @Override
    public Object getJavaNativeValue()
    {
        // Boxed as a Long.
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        // Exact class match, so an instance of a subclass never equals a JsonLong holding the same
        // number.
        return this == o || (o != null && getClass() == o.getClass() && value == ((JsonLong) o).value);
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(value);
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
