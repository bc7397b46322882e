package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * Context of a CREATE FUNCTION statement.
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapCreateFunctionStatementExecutionContext extends OlapMdxStatementExecutionContext {

    public OlapCreateFunctionStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties, @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        // Passes null for the third base argument, as CREATE SET does.
        super(requestContext, requestProperties, null, instrExecListener, schema);
    }

    @Override
    public String getUsage() {
        // Label naming the schema, e.g. "create function [schema:Sales]".
        return "create function [schema:" + getSchemaName() + "]";
    }
}
