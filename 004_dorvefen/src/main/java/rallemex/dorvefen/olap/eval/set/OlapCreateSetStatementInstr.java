/*
 * Executes a CREATE SET statement by recording a named set declaration either in the schema or in
 * the current session. doSetupExecutionContext builds the context from the engine properties
 * overridden by the statement's own properties, and doExecute then chooses a path by
 * sessionScoped. The schema path requires builder permission, returns a placeholder in prepare
 * mode and adds the declaration to the schema. The session path requires a session and adds the
 * declaration to the execution context. Both paths call onScriptStatementApplied and return a
 * blank data set that carries the schema name and the set name.
 */
package rallemex.dorvefen.olap.eval.set;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.result.OlapResCreateSetBlankStatementDataSet;
import rallemex.dorvefen.olap.eval.create.OlapCreateStatementInstr;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.OlapCreateSetStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCreateSetStatementInstr extends OlapCreateStatementInstr<OlapCreateSetStatementExecutionContext> {

    @Nullable
    private final String cube;
    private final String name;
    private final boolean sessionScoped;
    private final boolean dynamicEvaluation;
    private final String mdx;
    private final OlapInstr formula;
    @Nullable
    private final String displayFolder;

    public OlapCreateSetStatementInstr(
            OlapInstrLocationRange range,
            @Nullable String cube,
            String name,
            boolean sessionScoped,
            boolean dynamicEvaluation,
            String mdx,
            OlapInstr formula,
            @Nullable String displayFolder) {
        super(range);
        this.cube = cube;
        this.name = name;
        this.sessionScoped = sessionScoped;
        this.dynamicEvaluation = dynamicEvaluation;
        this.mdx = mdx;
        this.formula = formula;
        // Sets this statement as the formula's parent so that the formula's parent link points at
        // the statement that holds it.
        this.formula.setParent(this);
        this.displayFolder = displayFolder;
    }

    @Override
    public String typeForError() {
        return "CREATE SET";
    }

    /**
     * The visitor's return value decides whether the traversal goes into the formula; false skips
     * the whole formula subtree.
     */
    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    protected OlapCreateSetStatementExecutionContext doSetupExecutionContext(
            OlapEngineRequestContext requestContext,
            @Nullable List<OlapProperty> properties,
            @Nullable OlapInstrExecListener instrExecutionListener,
            OlapSchema schema) {

        // The statement-level properties, which may be null, are layered over the engine
        // properties of the request.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);

        return new OlapCreateSetStatementExecutionContext(
                requestContext,
                props,
                instrExecutionListener,
                schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateSetStatementExecutionContext context) {
        // A statement that is not session scoped always goes to the schema-wide path.
        if (!sessionScoped) {
            return executeForGlobalScope(context);
        } else {
            return executeForSessionScope(context);
        }
    }

    private OlapResCreateSetBlankStatementDataSet executeForGlobalScope(
            OlapCreateSetStatementExecutionContext context) {

        // The permission check runs before the prepare-mode check, so a role without builder
        // permission is rejected even when only preparing.
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(
                    context,
                    OlapErrorCode.NOT_AUTHORIZED,
                    "app.builder");
        }

        OlapSchema schema = context.getSchema();
        // In prepare mode the schema is left untouched and a "preparing" placeholder is returned
        // in place of the set name.
        if (context.isPrepareExecutionMode()) {
            return new OlapResCreateSetBlankStatementDataSet(
                    schema.getName(),
                    "?", "preparing");
        }
        OlapInstrLocationRange definitionRange = getLocationRange();

        // sessionScoped is always false on this path, and the statement's own source range is
        // stored as the definition location.
        schema.addSetDeclarationIfNotContained(
                definitionRange,
                context.getSchemaPermissions(),
                cube,
                name,
                sessionScoped,
                dynamicEvaluation,
                mdx,
                formula,
                displayFolder);

        // The true flag marks the schema-wide path; the session path passes false.
        onScriptStatementApplied(context, schema, true);

        return new OlapResCreateSetBlankStatementDataSet(schema.getName(), "?", name);
    }

    private OlapResCreateSetBlankStatementDataSet executeForSessionScope(
            OlapCreateSetStatementExecutionContext context) {

        // A session-scoped set needs a session to hold it, so a sessionless request fails with
        // MDX_SESSION_MISMATCH.
        if (context.isSessionLess()) {
            throw new OlapEvaluationException(
                    context,
                    OlapErrorCode.MDX_SESSION_MISMATCH,
                    "set");
        }

        OlapSchema schema = context.getSchema();

        // Unlike the schema path, this path has no builder check and no prepare-mode shortcut, and
        // sessionScoped is always true here.
        context.addSessionSetDeclarationIfNotContained(
                getLocationRange(),
                cube,
                name,
                sessionScoped,
                dynamicEvaluation,
                mdx,
                formula,
                displayFolder);

        onScriptStatementApplied(context, schema, false);

        return new OlapResCreateSetBlankStatementDataSet(schema.getName(), "?", name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE SET : " + name;
    }
}
