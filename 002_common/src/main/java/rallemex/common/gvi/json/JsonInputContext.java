/*
 * Carries the input stream being decoded, plus an optional map from ids to names, through
 * recursive reads.
 */
package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.util.Map;

public class JsonInputContext
{
    private final DataInputStream stream;

    private final Map<Integer, String> fields;

    public JsonInputContext(DataInputStream stream, Map<Integer, String> fields)
    {
        this.stream = stream;
        this.fields = fields;
    }

    public DataInputStream getStream()
    {
        return stream;
    }

    public String getFieldName(int id)
    {
        // Returns whatever the map holds for the id, or null when it has no entry.
        return fields.get(id);
    }
}
