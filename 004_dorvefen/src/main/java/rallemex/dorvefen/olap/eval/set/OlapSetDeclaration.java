/*
 * Describes one named set, declared for a select, a session or the schema and evaluated statically
 * or dynamically, and turns its formula into a materialized named tuple set. evaluate chooses an
 * evaluation context. A dynamic set runs on the current statement's cube after any named cube is
 * checked against that cube's underlying cube. A static set gets a new statement context on a
 * chosen cube, and the cluster context it creates is deleted in a finally block. executeFormula
 * runs the formula, checks that the result can become a set, converts and materializes it under
 * the set name within a limit, and applies the slicer filter for dynamic evaluation. Outside a
 * select, errors are prefixed with the qualified set name.
 */
package rallemex.dorvefen.olap.eval.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapSchemaStaticSetFormulaEvaluationCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.IOlapLambdaProcessingEnabled;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapDynamicSetFormulaEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapSetFormulaEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapStaticSetFormulaEvaluationContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapSetDeclaration
        implements IOlapLambdaProcessingEnabled<OlapSetDeclaration> {

    /**
     * Marks a set declared inside a select; this flag takes priority over sessionScoped in the
     * qualified name, selects the current cube as the static fallback, and keeps error messages
     * unwrapped.
     */
    private final boolean select;
    @Nullable
    private final String cubeName;
    private final String setName;
    private final boolean sessionScoped;
    private final boolean dynamicEvaluation;
    private final String mdx;
    private final OlapInstr formula;
    @Nullable
    private final String displayFolder;

    public OlapSetDeclaration(
            boolean select,
            @Nullable String cubeName,
            String setName,
            boolean sessionScoped,
            boolean dynamicEvaluation,
            String mdx,
            OlapInstr<?> formula,
            @Nullable String displayFolder) {
        this.select = select;
        this.cubeName = cubeName;
        this.setName = setName;
        this.sessionScoped = sessionScoped;
        this.dynamicEvaluation = dynamicEvaluation;
        this.mdx = mdx;
        this.formula = formula;
        this.displayFolder = displayFolder;
    }

    /**
     * Returns the same instance instead of a copy, so parallel lambda branches share this
     * declaration and its formula.
     */
    @Override
    public OlapSetDeclaration forkForParallelLambdaProcessing() {
        return this;
    }

    public boolean isForSelect() {
        return select;
    }

    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    public String getSetName() {
        return setName;
    }

    /**
     * Builds scope, then mode, then optional cube, then name; select=false, sessionScoped=true,
     * dynamicEvaluation=false, cube "Sales" and set "Top" give "[session][static][Sales].[Top]"
     * when escaping leaves those names unchanged.
     */
    public String getQualifiedSetName() {
        String scope;

        if (isForSelect()) {
            scope = "[select]";
        } else {
            if (isSessionScoped()) {
                scope = "[session]";
            } else {
                scope = "[schema]";
            }
        }

        String mode;
        if (isDynamicEvaluation()) {
            mode = "[dynamic]";
        } else {
            mode = "[static]";
        }

        String cube;
        if (cubeName != null) {
            cube = "[" + CdMdxUtils.escape(cubeName) + "].";
        } else {
            cube = "";
        }
        return scope
                + mode
                + cube
                + "[" + CdMdxUtils.escape(setName) + "]";
    }

    /**
     * Uses the schema's localized caption for the locale and falls back to the plain set name when
     * that caption is empty.
     */
    public String getSetCaption(Locale locale, OlapSchema schema) {
        OlapSchemaLocalization localization = schema.getLocalization();

        String caption = localization.getSchemaSetCaption(locale, this);
        if (CdStringUtils.isEmpty(caption)) {
            caption = getSetName();
        }
        return caption;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public boolean isDynamicEvaluation() {
        return dynamicEvaluation;
    }

    public String getMdx() {
        return mdx;
    }

    public OlapInstr<?> getFormula() {
        return formula;
    }

    @Nullable
    public String getDisplayFolder() {
        return displayFolder;
    }

    public OlapTupleSet evaluate(OlapEvaluationContext evaluationContext) {

        // Only the static path assigns this; the finally block passes it on whatever its value,
        // which is null for dynamic sets or when setup throws before it is created.
        S_MdxStatementRequestContextRef clusterContextRef = null;

        try {
            OlapSetFormulaEvaluationContext evalContext;
            if (dynamicEvaluation) {
                evalContext = setupDynamicEvaluationContext(evaluationContext);
            } else {
                evalContext = setupStaticEvaluationContext(evaluationContext);

                OlapMdxStatementExecutionContext sContext = evalContext.getStatementExecutionContext();

                // The cluster context is created before the formula runs, and its reference is
                // kept so that the finally block can delete it.
                clusterContextRef = sContext.createClusterContext();

                // A static cluster context is created only when the statement has a cube and that
                // cube is not factless.
                OlapCube cube = sContext.getNullableCube();
                if (cube != null) {
                    if (!cube.isFactless()) {
                        sContext.createClusterStaticContext();
                    }
                }
            }
            return executeFormula(evalContext);
        } finally {
            evaluationContext.deleteMdxStatementContext(clusterContextRef);
        }
    }

    private OlapSetFormulaEvaluationContext setupDynamicEvaluationContext(OlapEvaluationContext evaluationContext) {
        OlapMdxStatementExecutionContext scontext = evaluationContext.getStatementExecutionContext();
        OlapNameContext nameContext = scontext.getNameContext();
        // Dynamic evaluation uses getCube and not getNullableCube because it needs the current
        // statement's cube.
        OlapCube cube = scontext.getCube();

        OlapCube underlying = cube.getUnderlying();

        // Compares with String.equals against the underlying cube's name in the current name
        // context; a set declared for "Sales" that is evaluated while the underlying cube is
        // "Budget" fails with CUBE_DYNAMIC_SET_MISMATCH.
        if (cubeName != null) {
            if (!underlying.getName(nameContext).equals(cubeName)) {
                throw new OlapEvaluationException(
                        evaluationContext,
                        OlapErrorCode.CUBE_DYNAMIC_SET_MISMATCH,
                        evaluationContext.getSchema().getName(),
                        getQualifiedSetName(),
                        cubeName,
                        underlying.getName(nameContext));
            }
        }
        // The context gets the current cube itself, not its underlying cube.
        return new OlapDynamicSetFormulaEvaluationContext(scontext, cube);
    }

    private OlapSetFormulaEvaluationContext setupStaticEvaluationContext(OlapEvaluationContext evaluationContext) {
        OlapMdxStatementExecutionContext scontext = evaluationContext.getStatementExecutionContext();
        OlapSchema schema = scontext.getSchema();
        OlapCube cube;

        // The cube is chosen in this order: a named cube is resolved by lookup; otherwise a
        // select-level set uses the current cube's underlying cube; otherwise the schema's first
        // cube is used; and when the schema has no cube, a schema-level evaluation cube is built.
        if (cubeName == null) {
            if (isForSelect()) {
                OlapCube currentCube = evaluationContext.getCube();
                cube = currentCube.getUnderlying();
            } else {
                @Nullable
                OlapCube firstCube = schema.getFirstNullableCube();
                if (firstCube == null) {
                    cube = new OlapSchemaStaticSetFormulaEvaluationCube(schema);
                } else {
                    cube = firstCube;
                }
            }
        } else {
            cube = resolveSpecifiedCube(evaluationContext);
        }

        OlapProperties requestProperties;
        // Schema-wide sets read the request's engine properties, while session sets use the
        // calling statement's request properties.
        if (!sessionScoped) {
            requestProperties = scontext.getRequestContext().getOlapEngineProperties();
        } else {
            requestProperties = scontext.getRequestProperties();
        }

        OlapMdxStatementWithCubeSelectExecutionContext statementContext =
                new OlapMdxStatementWithCubeSelectExecutionContext(
                        scontext.getRequestContext(),
                        requestProperties,
                        scontext.getAnnotations(),
                        scontext.getInstrExecListener(),
                        schema,
                        cube,
                        true);
        statementContext.adoptMdxExtraExecutionLOCK(scontext);

        return new OlapStaticSetFormulaEvaluationContext(statementContext, cube);
    }

    private OlapCube resolveSpecifiedCube(OlapEvaluationContext evaluationContext) {

        // Callers reach this method only when cubeName is set, so this branch marks an internal
        // misuse and not a user error.
        if (cubeName == null) {
            throw new CdProgrammingException("internal error: missing cube name");
        } else {
            // When the identifier matches no cube, the error names the schema, the requested cube
            // and the qualified set name.
            OlapCube cube = evaluationContext.lookupCubeByMdxIdentifier(cubeName);
            if (cube == null) {
                throw new OlapEvaluationException(
                        evaluationContext,
                        OlapErrorCode.CUBE_UNKNOWN_SET,
                        evaluationContext.getSchema().getName(),
                        cubeName,
                        getQualifiedSetName());
            }
            return cube;
        }
    }

    private OlapTupleSet<? extends OlapTuple> executeFormula(OlapSetFormulaEvaluationContext context) {

        try {
            {
                // startMS is reused to time three phases in turn: formula execution, toSet
                // conversion and materialization.
                long startMS = System.currentTimeMillis();

                OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.evaluation started");

                OlapEntity entity = formula.execute(context);

                OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.evaluation done in " + CdTimeUtils.formatMillisEx(startMS));

                GFContext gContext = context.createGFContext();

                IOlapPrepareContext pContext = gContext.getPrepareContext();
                // A result that cannot become a set fails with TYPE_MISMATCH at the formula's
                // location, reported as "set(<qualified name>)" together with the entity's
                // friendly type name.
                if (!entity.isToSetApplicable(pContext)) {
                    throw new OlapEvaluationException(
                            formula.getLocationRange(),
                            OlapErrorCode.TYPE_MISMATCH,
                            "set(" + getQualifiedSetName() + ")",
                            entity.getFriendlyTypeName());
                }

                {
                    startMS = System.currentTimeMillis();

                    OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.toSet evaluation started");

                    OlapTupleSet<? extends OlapTuple> set = entity.toSet(pContext);

                    OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] formula.toSet evaluation done (" + set.fastEstimatedSize() + ") in " + CdTimeUtils.formatMillisEx(startMS));

                    startMS = System.currentTimeMillis();

                    OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] set.materialization started");
                    // The context's tidy axis limit bounds how many tuples the named set
                    // materializes.
                    int limit = context.getTidyMaxAxisMaterializeCount();
                    OlapTupleSet<? extends OlapTuple> namedSet = set.convertToMaterializedNamedSet(context, setName, limit);

                    OlapLoggers.MDX_EVALUATION.debug("[mdx] set [" + setName + "] set.materialization done (" + namedSet.fastEstimatedSize() + ") in " + CdTimeUtils.formatMillisEx(startMS));

                    // A static set is returned as materialized; a dynamic set is wrapped by
                    // OlapSetFactory with the context's slicer filter for set filtering.
                    if (!context.isDynamicSetEvaluation()) {
                        return namedSet;
                    } else {
                        OlapSlicerFilter slicerTupleFilter = context.getSlicerTupleFilterForSetFiltering();
                        return OlapSetFactory.instance(slicerTupleFilter, namedSet);
                    }
                }
            }
        } catch (OlapEvaluationException ex) {
            // Outside a select the message gets a prefix such as "set( [schema][static][Top] ) :
            // "; a select-level set rethrows the exception unchanged.
            if (!select) {
                throw ex.wrapMessage("set( " + getQualifiedSetName() + " ) : ");
            } else {
                throw ex;
            }
        }
    }

    @Override
    public String toString() {
        return getQualifiedSetName();
    }
}
