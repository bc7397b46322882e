package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Json boolean value.
 */
public class JsonBoolean extends JsonValue
{
    private final boolean value;

    public JsonBoolean(boolean value)
    {
        this.value = value;
    }

    /**
     * Binary layout is tag byte 7 followed by one boolean byte.
     */
    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(BOOLEAN);
        stream.writeBoolean(value);
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        // Reads the value byte only; the stream must be positioned just past the tag.
        DataInputStream stream = context.getStream();
        return new JsonBoolean(stream.readBoolean());
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "Boolean";
    }

    public boolean getValue()
    {
        return value;
    }

    @Override
    public Object getJavaNativeValue()
    {
        // Boxed to a Boolean.
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only to a JsonBoolean of exactly this class with the same value.
        return this == o || (o != null && getClass() == o.getClass() && value == ((JsonBoolean) o).value);
    }

    @Override
    public int hashCode()
    {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString()
    {
        // Prints "true" or "false", the same text as the JSON literals.
        return String.valueOf(value);
    }
}
