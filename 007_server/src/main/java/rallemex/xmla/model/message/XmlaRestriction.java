package rallemex.xmla.model.message;

/**
 * One restriction of a Discover request, e.g. CUBE_NAME = Sales.
 */
public class XmlaRestriction {
    private final String name;
    private final String value;

    /**
     * Both parts are stored as given, with no null or empty check.
     */
    public XmlaRestriction(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
