package rallemex.dorvefen.olap.goodies.codecompletion;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * In a cube: its dimensions, then following a path the hierarchies, levels and members.
 */
public class OlapCodeCompletionCubeContextInfo extends OlapCodeCompletionSchemaContextInfo {

    @Nullable
    private final OlapCube cube;

    public OlapCodeCompletionCubeContextInfo(OlapEngineRequestContext requestContext, OlapSchema schema, OlapCube cube) {
        // By default, an empty token gets no suggestions.
        this(requestContext, schema, cube, false);
    }

    public OlapCodeCompletionCubeContextInfo(OlapEngineRequestContext requestContext, OlapSchema schema, OlapCube cube, boolean emptyToken) {
        super(requestContext, schema, emptyToken);
        // A null cube offers the dimensions of the schema instead.
        this.cube = cube;
    }

    @Override
    @Nullable
    protected OlapCube getCube() {
        return cube;
    }
}
