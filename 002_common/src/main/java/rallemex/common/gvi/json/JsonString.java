package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Json string value.
 */
public class JsonString extends JsonValue
{
    private final String value;

    public JsonString(String value)
    {
        this.value = value;
    }

    /**
     * Binary layout is tag byte 4, an int byte count then the UTF-8 bytes (no 64K limit).
     */
    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(STRING);
        // The count is in bytes, not characters, e.g. "é" is one char but two UTF-8 bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        DataInputStream stream = context.getStream();
        // Expects the tag already consumed; the int prefix sizes the array and readFully throws
        // EOFException when fewer bytes remain.
        byte[] bytes = new byte[stream.readInt()];
        stream.readFully(bytes);
        return new JsonString(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "String";
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public Object getJavaNativeValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o != null && getClass() == o.getClass() && value.equals(((JsonString) o).value));
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        // The raw text, without the quotes or escapes of JSON text.
        return value;
    }
}
