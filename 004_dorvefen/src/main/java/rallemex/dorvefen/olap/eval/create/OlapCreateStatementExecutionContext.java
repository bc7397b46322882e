package rallemex.dorvefen.olap.eval.create;

import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * Execution context of a CREATE MEMBER / CREATE CATEGORY MEMBER statement.
 */
public class OlapCreateStatementExecutionContext extends OlapMdxStatementExecutionContext {
    private final String usage;

    public OlapCreateStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties,
                                               @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema, String usage) {
        super(requestContext, requestProperties, null, instrExecListener, schema);
        this.usage = usage;
    }

    @Override
    public String getUsage() {
        return usage;
    }
}
