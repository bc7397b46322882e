package rallemex.common.olap;

/**
 * The kinds of entities listed to the clients (e.g. in the metadata trees), with the short name
 * sent to them.
 */
public enum OlapEntityType {
    /**
     * The short name is what the clients receive, so changing one changes what they see.
     */
    SCHEMA("schema"),
    CUBE("cube"),
    MEASURE_GROUP("mgroup"),
    MEASURE("measure"),
    DIMENSION("dim"),
    HIERARCHY("hier"),
    LEVEL("level"),
    MEMBER("member"),
    CALC_MEMBER("cmember"),
    SET("set"),
    FUNCTION("func"),
    REPORT("report"),
    REPORT_FOLDER("folder"),
    REPORT_SNAPSHOT("snapshot"),
    OTHER("other");

    private final String shortName;

    OlapEntityType(final String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isMember() {
        // Measures and calculated members count as members too.
        return this == MEMBER || this == CALC_MEMBER || this == MEASURE;
    }
}
