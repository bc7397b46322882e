package rallemex.dorvefen.ux.mdx.queries.discover.result;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The cubes of a schema the user may query; no cubes when the schema is not available to him.
 */
@SuppressWarnings("unused")
public class UxDiscoverSchema extends UxActionResult {

    private final String schemaName;
    /**
     * May be null; nothing here turns a null into an empty list.
     */
    @Nullable
    private final List<UxDiscoverSchemaCube> cubes;

    /**
     * Both values are stored as given, without checks or copies.
     */
    public UxDiscoverSchema(String schemaName, @Nullable List<UxDiscoverSchemaCube> cubes) {
        this.schemaName = schemaName;
        this.cubes = cubes;
    }
}
