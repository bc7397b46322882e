package rallemex.xmla.model.types;

/**
 * One entry of a DBTYPE_HCHAPTER column, e.g. a restriction of DISCOVER_SCHEMA_ROWSETS: its name
 * and its XSD type.
 */
public class XmlaHChapterElement {
    /**
     * Both are stored as given; neither is checked for null.
     */
    private final String name;
    private final String type;

    public XmlaHChapterElement(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Joins name and type with a colon, e.g. name CUBE_NAME and type xsd:string give
     * CUBE_NAME:xsd:string.
     */
    @Override
    public String toString() {
        return name + ":" + type;
    }
}
