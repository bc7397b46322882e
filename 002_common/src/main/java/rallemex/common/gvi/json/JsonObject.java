/*
 * Holds a JSON object as a map from names to values and offers typed field getters. The binary
 * form is tag byte 8, a four-byte member count, then for each member its name via writeUTF
 * followed by the value's own tagged encoding. read expects the tag to be consumed already and
 * rebuilds the members into a HashMap through JsonValue.read. Missing fields read as the shared
 * JsonNull, which the typed getters turn into null, 0 or false.
 */
package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Json object value representation.
 */
public class JsonObject extends JsonValue
{

    private final Map<String, JsonValue> members;

    public JsonObject()
    {
        // An object built this way has no members and can't gain any through its map.
        this (Collections.<String, JsonValue>emptyMap());
    }

    public JsonObject(Map<String, JsonValue> members)
    {
        // The map is kept as given, not copied, so removeValue also changes the caller's map.
        this.members = members;
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        DataInputStream stream = context.getStream();

        Map<String, JsonValue> members = new HashMap<String, JsonValue>();

        int count = stream.readInt();

        for (int ii = 0; ii < count; ii++)
        {
            String key = stream.readUTF();
            JsonValue value = JsonValue.read(context);

            // A name repeated in the stream overwrites the earlier value.
            members.put(key, value);
        }

        return new JsonObject(members);
    }

    @Override
    public void accept(IJsonValueVisitor visitor)
    {
        for (JsonValue value : members.values())
        {
            // Members are visited first, in the map's iteration order, so nested containers reach
            // the visitor before this object.
            value.accept(visitor);
        }
        visitor.visit(this);
    }

    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(8);

        stream.writeInt(members.size());

        // Members are written in the map's iteration order; read collects them into a HashMap, so
        // their order is not kept across a round trip.
        for (Map.Entry<String, JsonValue> entry : members.entrySet())
        {
            String name = entry.getKey();
            JsonValue value = entry.getValue();

            // writeUTF throws UTFDataFormatException for a name whose encoding exceeds 65535
            // bytes.
            stream.writeUTF(name);
            value.write(context);
        }
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "Object";
    }

    public int getSize()
    {
        return members.size();
    }

    public Set<String> getFieldNames()
    {
        return members.keySet();
    }

    public Collection<JsonValue> getFields()
    {
        return members.values();
    }

    @Override
    public JsonValue getValue(String name)
    {
        JsonValue val = members.get(name);
        // A missing name yields JsonNull.INSTANCE rather than null, so callers can chain lookups.
        return val == null ? JsonNull.INSTANCE : val;
    }

    @Nullable
    public JsonValue removeValue(String name)
    {
        // Unlike getValue, this returns plain null when the name is absent.
        return members.remove(name);
    }

    @Nullable
    @Override
    public String getStringValue(String name)
    {
        JsonValue value = getValue(name);

        if (value == null || value instanceof JsonNull)
        {
            return null;
        }
        else if (value instanceof JsonString)
        {
            return ((JsonString) value).getValue();
        }
        else
        {
            // Any other type, such as a number or a boolean, is an error rather than being turned
            // into text.
            throw new JsonException("Field [" + name + "] : type (string) mismatch [" + value.getClass().getSimpleName() + "]");
        }

    }

    @Override
    public int getIntValue(String name)
    {
        JsonValue value = getValue(name);
        if (value instanceof JsonLong)
        {
            // The long is narrowed by a plain cast that keeps only its low 32 bits, so 4294967297
            // becomes 1; a JsonDouble member is not accepted.
            return (int) ((JsonLong) value).getValue();
        }
        else if (value == null || value instanceof JsonNull)
        {
            return 0;
        }
        else
        {
            throw new JsonException("Field [" + name + "] : type (integer) mismatch [" + value.getClass().getSimpleName() + "]");
        }
    }

    @Override
    public boolean getBooleanValue(String name)
    {
        JsonValue value = getValue(name);
        if (value instanceof JsonBoolean)
        {
            return ((JsonBoolean) value).getValue();
        }
        else if (value == null || value instanceof JsonNull)
        {
            return false;
        }
        else
        {
            throw new JsonException("Field [" + name + "] : type (boolean) mismatch [" + value.getClass().getSimpleName() + "]");
        }
    }

    @Override
    public Object getJavaNativeValue()
    {
        // can't convert
        throw new JsonException("internal error : inconsistent usage of getJavaNativeValue");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonObject that = (JsonObject) o;

        if (members != null ? !members.equals(that.members) : that.members != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return members != null ? members.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "{...}";
    }

}
