package rallemex.common.gvi.json;

/**
 * A member of an object being parsed: its name and its value.
 */
public class JsonPair
{
    /**
     * Both fields are final and neither is checked for null, so a pair is fixed once built.
     */
    private final String name;

    private final JsonValue value;

    public JsonPair(String name, JsonValue value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public JsonValue getValue()
    {
        return value;
    }
}
