/*
 * Wraps a JsonObject as a top-level record for binary storage. write prefixes a version byte and
 * then the object's own tagged encoding. read consumes that byte and decodes the rest through
 * JsonValue.read. The nested Fields visitor gathers member names from a value tree.
 */
package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JsonEntity implements Comparable<JsonObject>
{

    private final JsonObject underlying;

    public JsonEntity(JsonObject underlying)
    {
        this.underlying = underlying;
    }

    public JsonObject underlying()
    {
        return underlying;
    }

    public void write(DataOutputStream stream) throws IOException
    {
        stream.writeByte(0); // entity version

        JsonOutputContext context = new JsonOutputContext (stream, null);
        underlying.write(context);
    }

    public static JsonEntity read(DataInputStream stream) throws IOException
    {
        // The version byte is read and ignored; every stored record is decoded the same way.
        stream.readByte(); // entity version

        JsonInputContext context = new JsonInputContext (stream, null);
        JsonValue value = JsonValue.read(context);

        // Throws ClassCastException if the stored top-level value is not an object.
        return new JsonEntity((JsonObject) value);
    }

    public int compareTo(JsonObject o)
    {
        throw new RuntimeException("internal error : JsonEntity.compareTo() not supported yet");
    }

    static class Fields implements IJsonValueVisitor
    {
        final Map<String, Integer> fields = new HashMap<String, Integer>();

        public void visit(JsonObject jsonObject)
        {
            Set<String> names = jsonObject.getFieldNames();
            
            for (String name : names)
            {
                Integer id = fields.get(name);

                if (id == null)
                {
                    // Each new name gets the next free id, so ids follow first-seen order:
                    // visiting {a} and then {a, c} gives a=0 and c=1.
                    fields.put(name, fields.size());
                }
            }
        }

        public void visit(JsonArray jsonArrayValue)
        {

        }
    }

    @Override
    public String toString()
    {
        return "{...}";
    }

}
