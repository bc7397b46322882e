package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;

/**
 * Context of a CREATE SET statement (schema or session scope).
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapCreateSetStatementExecutionContext extends OlapMdxStatementExecutionContext {

    public OlapCreateSetStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties, @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        super(requestContext, requestProperties, null, instrExecListener, schema);
    }

    @Override
    public String getUsage() {
        return "create set [schema:" + getSchemaName() + "]";
    }

    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return getRequestContext().getApplicationPermissions();
    }

    public boolean isSessionLess() {
        return getRequestContext().isSessionLess();
    }

    /**
     * Adds a set to the session for this schema. Throws DUPLICATED_NAMED_SET when the session or
     * the schema already has a set of that name. Nothing is added when it throws.
     */
    public void addSessionSetDeclarationIfNotContained(OlapInstrLocationRange range,
                                                      @Nullable String cube,
                                                      String name,
                                                      boolean sessionScoped,
                                                      boolean dynamicEvaluation,
                                                      String mdx,
                                                      OlapInstr formula,
                                                      @Nullable String displayFolder) {
        final OlapSchema schema = getSchema();
        // Names are compared ignoring case, so "MySet" clashes with "myset". This matches the
        // lower-cased key later used to cache evaluated sets.
        for (OlapSetDeclaration declaration : getSessionContext().getSetDeclarations(schema)) {
            if (declaration.getSetName().equalsIgnoreCase(name))
                throw new OlapEvaluationException(range, OlapErrorCode.DUPLICATED_NAMED_SET, name);
        }
        // A session set may not reuse the name of a schema set either.
        if (schema.lookupSetDeclaration(name) != null)
            throw new OlapEvaluationException(range, OlapErrorCode.DUPLICATED_NAMED_SET, name);
        // Reached only after both checks pass. The first argument is always false for sets added
        // here.
        getSessionContext().addSetDeclaration(schema, new OlapSetDeclaration(false, cube, name, sessionScoped, dynamicEvaluation, mdx, formula, displayFolder));
    }
}
