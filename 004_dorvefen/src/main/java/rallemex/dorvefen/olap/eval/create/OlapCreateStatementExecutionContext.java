package rallemex.dorvefen.olap.eval.create;

import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * Execution context of a CREATE MEMBER / CREATE CATEGORY MEMBER statement.
 */
public class OlapCreateStatementExecutionContext extends OlapMdxStatementExecutionContext {
    /**
     * Lowercase statement name reported by getUsage().
     */
    private final String usage;
    /**
     * Null until the statement resolves its cube with setCube. getNullableCube() returns null
     * before that, and in prepare mode.
     */
    @Nullable
    private OlapCube cube;

    public OlapCreateStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties,
                                               @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema, String usage) {
        super(requestContext, requestProperties, null, instrExecListener, schema);
        this.usage = usage;
    }

    @Override
    public String getUsage() {
        return usage;
    }

    /**
     * The cube the statement creates its entity in, once resolved (a category member evaluates its
     * formula against it).
     */
    public void setCube(OlapCube cube) {
        this.cube = cube;
    }

    @Override
    @Nullable
    public OlapCube getNullableCube() {
        return cube;
    }
}
