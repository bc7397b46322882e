package rallemex.dorvefen.olap.eval.select.context;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.entity.OlapEntity;
import java.util.Collections;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import java.util.List;
import java.util.Locale;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.dorvefen.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import java.util.Set;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.cube.OlapCube;

/**
 * Context of the evaluation of one expression of a statement (an axis, the slicer, a calculated
 * member formula, a named set...): the cube it is evaluated for, what it may see of the statement
 * (slicer, sub-select) and the resolution of the MDX identifiers.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapEvaluationContext implements IOlapEvaluationExceptionContext {
    protected final OlapMdxStatementExecutionContext statementExecutionContext;
    /**
     * Only read by assertFunctionUsage, to add the sub-query forbidden functions.
     */
    private final boolean inSubQuery;

    protected OlapEvaluationContext(OlapMdxStatementExecutionContext statementExecutionContext, boolean inSubQuery) {
        this.statementExecutionContext = statementExecutionContext;
        this.inSubQuery = inSubQuery;
    }

    public abstract String getUsage();

    public abstract OlapCube getCube();

    public OlapMdxStatementExecutionContext getStatementExecutionContext() {
        return statementExecutionContext;
    }

    public GFContext createGFContext() {
        return new GFContext(this);
    }

    // what the expression may see

    /**
     * Static: the result depends neither on the slicer nor on the sub-select (nor on the axes).
     */
    public boolean isStatic() {
        return false;
    }

    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.DYNAMIC;
    }

    @Nullable
    public OlapResSlicer getSlicer() {
        // Static contexts see no slicer, whatever the statement has.
        return isStatic() ? null : statementExecutionContext.getSlicer();
    }

    @Nullable
    public OlapSlicerFilter getSlicerTupleFilter() {
        return isStatic() ? null : statementExecutionContext.getSlicerTupleFilter();
    }

    @Nullable
    public OlapSlicerFilter getSlicerTupleFilterForSetFiltering() {
        // Hook for set filtering; by default it is the same filter as getSlicerTupleFilter.
        return getSlicerTupleFilter();
    }

    @Nullable
    public List<S_RequestSubCubeRef> getFactsSubCubes() {
        return isStatic() ? null : statementExecutionContext.getFactsSubCubes();
    }

    /**
     * The default member of the hierarchy for this evaluation: the one of the slicer when it has a
     * single tuple, else the default member of the hierarchy.
     */
    @Nullable
    public OlapMember getNullableDefaultMember(OlapHierarchy hierarchy) {
        // Example: a slicer with the single tuple ([Q1], [France]) gives [Q1] for the Time
        // hierarchy. With two tuples, no slicer (e.g. static) or a hierarchy absent from the tuple
        // (pos < 0), the hierarchy default filtered by the member filter is used.
        final OlapResSlicer slicer = getSlicer();
        if (slicer != null && slicer.getTupleCount() == 1) {
            final OlapTuple tuple = slicer.getAnyTuple();
            final int pos = tuple.getMemberPos(hierarchy);
            if (pos >= 0)
                return tuple.getMember(pos);
        }
        return hierarchy.getNullableDefaultMember(getMemberFilter());
    }

    // functions

    protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
        return Collections.emptySet();
    }

    protected Set<Class<? extends OlapFunction>> getSubQueryForbiddenFunctions() {
        return Collections.emptySet();
    }

    /**
     * Some functions cannot be used in some contexts (e.g. VisualTotals for the slicer).
     */
    public void assertFunctionUsage(@Nullable OlapInstrLocationRange location, OlapFunction function) {
        // Matches exact function classes only: a subclass of a forbidden function class is not
        // caught. The error names this context's usage.
        if (getForbiddenFunctions().contains(function.getClass()) || (inSubQuery && getSubQueryForbiddenFunctions().contains(function.getClass())))
            throw new OlapEvaluationException(location, OlapErrorCode.MDX_FUNCTION_USAGE, function.getName(), getUsage());
    }

    /**
     * Dynamic categories are allowed unless the context says otherwise.
     */
    public void assertDynamicCategoryUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
    }

    // parallel processing

    public OlapEvaluationContext forkForParallelLambdaProcessing() {
        // Callers go through this method; subclasses override only
        // doForkForParallelLambdaProcessing.
        return doForkForParallelLambdaProcessing();
    }

    /**
     * The contexts holding no evaluation state are shared by the threads.
     */
    protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
        // Returning this shares the instance across threads. A context that keeps evaluation state
        // must override this to give each thread its own.
        return this;
    }

    // statement

    public OlapProperties getRequestProperties() {
        return statementExecutionContext.getRequestProperties();
    }

    public OlapSchema getSchema() {
        return statementExecutionContext.getSchema();
    }

    public OlapEngineSessionContext getSessionContext() {
        return statementExecutionContext.getSessionContext();
    }

    public IOlapSchemaPermission getSchemaPermissions() {
        return statementExecutionContext.getSchemaPermissions();
    }

    public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective() {
        return statementExecutionContext.getSchemaPermissionsWithoutPerspective();
    }

    public IOlapDimensionsPermission getDimensionsPermissions() {
        // Permissions are those of this context's cube, so they follow any getCube override.
        return getSchemaPermissions().getDimensionsPermissions(getCube());
    }

    public IOlapHierarchyPermission getHierarchyPermissionsWithoutPerspective(OlapHierarchy hierarchy) {
        return getSchemaPermissionsWithoutPerspective().getDimensionsPermissions(getCube())
                .getDimensionPermissions(hierarchy.getDimension()).getHierarchyPermission(hierarchy);
    }

    @Nullable
    public OlapMemberFilter getMemberFilter() {
        // Null when the permissions define no member filter.
        return getDimensionsPermissions().getMemberFilter();
    }

    /**
     * The filter of the sub-select of the cube (if any).
     */
    @Nullable
    public OlapTupleFilter getTupleFilter() {
        // Taken from the cube, so isStatic does not hide it, unlike the slicer.
        return getCube().getSubSelectTupleFilter();
    }

    public void deleteMdxStatementContext(@Nullable S_MdxStatementRequestContextRef ref) {
        statementExecutionContext.deleteMdxStatementContext(ref);
    }

    // error context

    @Override
    public Locale getLocale() {
        return statementExecutionContext.getLocale();
    }

    @Override
    public OlapNameContext getNameContext() {
        return statementExecutionContext.getNameContext();
    }

    @Nullable
    @Override
    public OlapInstrLocationRange getErrorLocation() {
        // No location by default. This null is also what is pushed to the set evaluation
        // controller.
        return null;
    }

    @Override
    public boolean isDimensionalityCheck() {
        return statementExecutionContext.isDimensionalityCheck();
    }

    @Override
    public IOlapEvaluationExceptionContext snapshotForError() {
        return IOlapEvaluationExceptionContext.snapshotForError(this);
    }

    // MDX identifiers

    /**
     * The value of a CURRENT key (authorization expressions); null when unknown.
     */
    @Nullable
    public OlapEntity lookupCurrent(String key) {
        return null;
    }

    /**
     * A set given by name to the expression (authorization expressions); null when unknown.
     */
    @Nullable
    public OlapTupleSet lookupAsNamedSet(String identifier) {
        return null;
    }

    @Nullable
    public OlapDeclaredFunction lookupDeclaredFunction(String name) {
        return statementExecutionContext.lookupDeclaredFunction(name);
    }

    @Nullable
    public OlapFunction lookupFunction(String name) {
        return statementExecutionContext.lookupFunction(name);
    }

    @Nullable
    public OlapCube lookupCubeByMdxIdentifier(String cubeName) {
        return getSchema().lookupCubeByName(getSchemaPermissions(), getNameContext(), cubeName);
    }

    /**
     * The evaluated named set (declared in the statement, the session or the schema); the null
     * entity when there is no such set.
     */
    public OlapNonScalarEntity lookupSetByMdxIdentifier(OlapEntityIdentifier identifier) {
        final OlapSetDeclaration declaration = statementExecutionContext.lookupSetDeclaration(identifier);
        if (declaration == null)
            return OlapNullEntity.INSTANCE;
        return evaluateSetDeclaration(declaration);
    }

    /**
     * Static sets are evaluated once (per schema permissions), dynamic ones once per statement.
     */
    protected OlapTupleSet<? extends OlapTuple> evaluateSetDeclaration(OlapSetDeclaration declaration) {
        // Lower-cased so that set lookups and caching ignore case, in line with the duplicate
        // check on creation.
        final String key = declaration.getSetName().toLowerCase();
        if (declaration.isDynamicEvaluation()) {
            // Dynamic sets are evaluated at most once per statement and then reused from
            // dynamicSets.
            final OlapSetEvaluation known = statementExecutionContext.dynamicSets.get(key);
            if (known != null)
                return known.getSet();
            final OlapSetEvaluationController controller = statementExecutionContext.getSetEvaluationController();
            // Push and pop bracket the evaluation so the controller knows which set is being
            // evaluated. Popping in finally keeps the push/pop pairs matched even when evaluation
            // throws.
            controller.push(getErrorLocation(), declaration);
            try {
                final OlapSetEvaluation evaluation = new OlapSetEvaluation(declaration, declaration.evaluate(this), null);
                // Stored only on success, so a set whose evaluation threw is evaluated again on
                // the next lookup.
                statementExecutionContext.dynamicSets.put(key, evaluation);
                return evaluation.getSet();
            } finally {
                controller.pop();
            }
        }
        // Static sets are looked up in this statement's cache first, then among the schema's
        // evaluated sets, and only then evaluated by the schema. The result is cached per
        // statement so the schema is asked once.
        OlapSetEvaluation evaluation = statementExecutionContext.staticSets.get(key);
        if (evaluation == null) {
            evaluation = getSchema().getEvaluatedStaticSetDeclaration(this, declaration);
            if (evaluation == null)
                evaluation = getSchema().evaluateStaticSetDeclaration(this, declaration);
            statementExecutionContext.staticSets.put(key, evaluation);
        }
        return evaluation.getSet();
    }

    public OlapNonScalarEntity lookupUserDefinedMeasureByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Returns the null entity rather than null when the cube has no such user measure.
        final OlapMember member = getCube().getCalcMemberManager().lookupUserMeasure(getNameContext(), identifier);
        return member != null ? member : OlapNullEntity.INSTANCE;
    }

    /**
     * The calculated members of the statement (WITH MEMBER) first, then those of the session and
     * of the cube.
     */
    public OlapNonScalarEntity lookupCalculatedMemberByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Statement members (WITH MEMBER) are checked first, so they take precedence over session
        // or cube members of the same name.
        final OlapSelectCalculatedMemberManager statementMembers = statementExecutionContext.getCalcMemberManager();
        if (statementMembers != null) {
            final OlapMember member = statementMembers.lookupCalculatedMember(getNameContext(), identifier);
            if (member != null)
                return member;
        }
        // The session chooses which calculated members to search, given the cube's manager.
        final IOlapCalculatedMembers calcMembers = getSessionContext().getCalcMemberManagerForLookup(getSchema(), getCube().getCalcMemberManager());
        final OlapMember member = calcMembers.lookupCalculatedMember(getNameContext(), identifier);
        return member != null ? member : OlapNullEntity.INSTANCE;
    }

    /**
     * Dimensions, hierarchies, levels and members of the cube.
     */
    protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Only entities allowed by this context's dimension permissions can be found.
        return getCube().lookupEntityByMdxIdentifier(nameContext, getDimensionsPermissions(), null, null, identifier);
    }

    /**
     * The entity an identifier names in this context: a named set, a calculated member, a user
     * defined measure, else an entity of the cube; the null entity when unknown.
     */
    public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapEntityIdentifier identifier) {
        final OlapNameContext nameContext = getNameContext();
        // The order sets precedence when names clash: named set, then calculated member, then user
        // measure, then cube entity. Each step runs only while the result is the MDX null.
        OlapNonScalarEntity entity = lookupSetByMdxIdentifier(identifier);
        if (entity.isMdxNull())
            entity = lookupCalculatedMemberByMdxIdentifier(nameContext, identifier);
        if (entity.isMdxNull())
            entity = lookupUserDefinedMeasureByMdxIdentifier(nameContext, identifier);
        if (entity.isMdxNull())
            entity = lookupCubeEntityByMdxIdentifier(nameContext, identifier);
        return entity;
    }
}
