/*
 * Singleton JSON null, written as tag byte 9 with no payload and returned unchanged by read.
 */
package rallemex.common.gvi.json;

import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Json null value representation.
 */
public class JsonNull extends JsonValue
{

    public static final JsonValue INSTANCE = new JsonNull();

    private JsonNull()
    {

    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        return INSTANCE;
    }

    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(9);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "Null";
    }

    @Override
    public boolean isNull()
    {
        return true;
    }

    @Override
    public JsonValue getValue(String key)
    {
        // Returning itself lets lookups chain through absent parts:
        // obj.getValue("a").getValue("b") yields this null instead of failing when "a" is missing.
        return this;
    }

    @Override
    public String getStringValue(String key)
    {
        // The typed getters give the same defaults, null, 0 and false, that JsonObject returns for
        // a null member.
        return null;
    }

    @Override
    public int getIntValue(String name)
    {
        return 0;
    }

    @Override
    public boolean getBooleanValue(String name)
    {
        return false;
    }

    @Nullable
    @Override
    public Object getJavaNativeValue()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "null";
    }

}
