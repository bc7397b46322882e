/*
 * An error marker sub-cube that keeps only a schema name; it reports isError as true, and its
 * contains answers false for every other sub-cube, so nothing ever counts as covered by it.
 */
package rallemex.dorvefen.server.discussion.index;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

public class SbiSubCubeError extends SbiSubCube {

    private final String schemaName;

    public SbiSubCubeError(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public boolean contains(OlapEngineRequestContext context, SbiSubCube other) {
        return false;
    }
}
