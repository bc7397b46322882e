package rallemex.dorvefen.olap.schema;

import org.jetbrains.annotations.Nullable;

/**
 * An alert of a schema: a boolean MDX expression evaluated in a cube (the only cube of the
 * schema when none is named).
 */
public class OlapAlert {

    private final String name;
    private final String statement;
    @Nullable
    private final String cubeName;

    public OlapAlert(String name, String statement, @Nullable String cubeName) {
        this.name = name;
        this.statement = statement;
        this.cubeName = cubeName;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    /**
     * The MDX expression evaluated for the alert.
     */
    public String createStatement() {
        // Trimmed on every call; the stored statement keeps its whitespace.
        return statement.trim();
    }
}
