/*
 * Carries the output stream being written, plus an optional map from names to ids, through
 * recursive writes.
 */
package rallemex.common.gvi.json;

import java.io.DataOutputStream;
import java.util.Map;

public class JsonOutputContext
{
    private final DataOutputStream stream;

    private final Map<String, Integer> fields;

    public JsonOutputContext(DataOutputStream stream, Map<String, Integer> fields)
    {
        this.stream = stream;
        this.fields = fields;
    }

    public DataOutputStream getStream()
    {
        return stream;
    }

    public int getFieldId(String name)
    {
        // The name must be in the map: an absent name gives null, and unboxing that null throws
        // NullPointerException.
        return fields.get(name);
    }
}
