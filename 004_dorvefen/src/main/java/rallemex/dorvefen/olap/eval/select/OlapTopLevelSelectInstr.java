package rallemex.dorvefen.olap.eval.select;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import java.util.ArrayList;
import rallemex.dorvefen.olap.cube.OlapSubSelectCube;
import rallemex.dorvefen.olap.eval.select.context.OlapSubSelectAxisEvaluationContext;
import rallemex.dorvefen.olap.eval.subselect.dimension.OlapRegularSubSelectTupleFilter;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.eval.catmember.OlapCreateCategoryMemberStatementInstr;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import java.util.Collections;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFCellPropertiesHelper;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import java.util.List;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import java.util.Map;
import java.util.HashMap;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberProperty;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.result.OlapResIntrinsicScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResAxisName;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResCellData;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.eval.select.context.OlapSlicerEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapTopLevelAxisEvaluationContext;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * The SELECT statement of a script: the slicer is evaluated first, then the axes, then the cells
 * (crossing the tuples of the axes, the first axis varying fastest).
 */
public class OlapTopLevelSelectInstr extends OlapStatementInstr<OlapSelectStatementExecutionContext> {
    private final String mdx;
    private final String cubeName;
    private final List<WithMember> withMembers;
    private final List<WithSet> withSets;
    private final List<OlapAxisInstr> axes;
    @Nullable
    private final OlapInstr slicer;
    @Nullable
    private final OlapTopLevelSelectInstr subSelect;
    /**
     * CELL PROPERTIES of the statement; null for the properties of the request.
     */
    @Nullable
    private final List<OlapCellProperty> cellProperties;

    /**
     * @param cubeName  the cube of FROM, or of the innermost sub-select
     * @param subSelect FROM (SELECT ...), null for FROM cube
     */
    public OlapTopLevelSelectInstr(OlapInstrLocationRange locationRange, String mdx, String cubeName, List<WithMember> withMembers, List<WithSet> withSets,
                                   List<OlapAxisInstr> axes, @Nullable OlapInstr slicer, @Nullable OlapTopLevelSelectInstr subSelect) {
        this(locationRange, mdx, cubeName, withMembers, withSets, axes, slicer, subSelect, null);
    }

    public OlapTopLevelSelectInstr(OlapInstrLocationRange locationRange, String mdx, String cubeName, List<WithMember> withMembers, List<WithSet> withSets,
                                   List<OlapAxisInstr> axes, @Nullable OlapInstr slicer, @Nullable OlapTopLevelSelectInstr subSelect,
                                   @Nullable List<OlapCellProperty> cellProperties) {
        super(locationRange);
        this.cellProperties = cellProperties;
        this.mdx = mdx;
        this.cubeName = cubeName;
        this.subSelect = subSelect;
        // The sub-select, the WITH formulas, the axes and the slicer all get this SELECT as their
        // parent.
        if (subSelect != null)
            subSelect.setParent(this);
        this.withMembers = withMembers;
        this.withSets = withSets;
        this.axes = axes;
        this.slicer = slicer;
        for (WithMember member : withMembers)
            member.formula.setParent(this);
        for (WithSet set : withSets)
            set.formula.setParent(this);
        for (OlapAxisInstr axis : axes)
            axis.setParent(this);
        if (slicer != null)
            slicer.setParent(this);
    }

    /**
     * WITH MEMBER id AS formula [, properties]: a calculated member of the statement only.
     */
    public static class WithMember {
        private final OlapInstrLocationRange idRange;
        private final OlapEntityIdentifier id;
        private final OlapInstr formula;
        private final OlapCellProperties properties;

        public WithMember(OlapInstrLocationRange idRange, OlapEntityIdentifier id, OlapInstr formula, OlapCellProperties properties) {
            this.idRange = idRange;
            this.id = id;
            this.formula = formula;
            this.properties = properties;
        }

        public OlapEntityIdentifier getId() {
            return id;
        }

        public OlapInstr getFormula() {
            return formula;
        }
    }

    /**
     * WITH CATEGORY MEMBER id AS formula [, properties]: a category member of the statement only, in a
     * hierarchy taking category members.
     */
    public static class WithCategoryMember extends WithMember {
        private final boolean dynamicEvaluation;
        private final OlapCategoryMemberProperties categoryProperties;

        public WithCategoryMember(OlapInstrLocationRange idRange, OlapEntityIdentifier id, boolean dynamicEvaluation, OlapInstr formula,
                                  OlapCategoryMemberProperties categoryProperties) {
            // A category member has no cell properties: its options are held in
            // categoryProperties.
            super(idRange, id, formula, null);
            this.dynamicEvaluation = dynamicEvaluation;
            this.categoryProperties = categoryProperties;
        }
    }

    /**
     * WITH [DYNAMIC] SET name AS formula: a named set of the statement only.
     */
    public static class WithSet {
        private final OlapInstrLocationRange range;
        @Nullable
        private final String cube;
        private final String name;
        private final boolean dynamicEvaluation;
        private final String mdx;
        private final OlapInstr formula;

        public WithSet(OlapInstrLocationRange range, @Nullable String cube, String name, boolean dynamicEvaluation, String mdx, OlapInstr formula) {
            this.range = range;
            this.cube = cube;
            this.name = name;
            this.dynamicEvaluation = dynamicEvaluation;
            this.mdx = mdx;
            this.formula = formula;
        }

        public String getName() {
            return name;
        }

        public OlapInstr getFormula() {
            return formula;
        }
    }

    public String getCubeName() {
        return cubeName;
    }

    @Nullable
    public OlapTopLevelSelectInstr getSubSelect() {
        return subSelect;
    }

    public List<WithMember> getWithMembers() {
        return withMembers;
    }

    public List<OlapAxisInstr> getAxes() {
        return axes;
    }

    @Override
    public boolean isResultCacheEnabled() {
        return true;
    }

    /**
     * The context of the statement, for a statement executing this SELECT (DRILLTHROUGH).
     */
    public OlapSelectStatementExecutionContext setupExecutionContext(OlapEngineRequestContext requestContext,
                                                                     @Nullable List<OlapProperty> properties,
                                                                     @Nullable OlapInstrExecListener instrExecutionListener,
                                                                     OlapSchema schema) {
        return doSetupExecutionContext(requestContext, properties, instrExecutionListener, schema);
    }

    /**
     * Executes this SELECT within the context of an enclosing statement (DRILLTHROUGH).
     */
    public OlapEntity executeWithin(OlapSelectStatementExecutionContext context) {
        return doExecute(context);
    }

    @Override
    protected OlapSelectStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                           @Nullable List<OlapProperty> properties,
                                                                           @Nullable OlapInstrExecListener instrExecutionListener,
                                                                           OlapSchema schema) {
        // The properties given with the request override the engine properties for this statement
        // only.
        final OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        final OlapCube cube = resolveCube(requestContext, props, instrExecutionListener, schema);
        // Each execution gets its own calculated member manager, so WITH members never outlive the
        // statement.
        return new OlapSelectStatementExecutionContext(requestContext, props, null, instrExecutionListener, new OlapSelectCalculatedMemberManager(), schema, cube);
    }

    /**
     * The cube named by FROM, or the cube of the sub-select FROM (SELECT ...): the underlying cube
     * restricted to the tuples of the axes of the sub-select.
     */
    private OlapCube resolveCube(OlapEngineRequestContext requestContext, OlapProperties props, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        if (subSelect == null) {
            // Reached only by the innermost SELECT of a chain of sub-selects; the outer ones
            // recurse down to it.
            final OlapCube cube = schema.lookupCubeByName(requestContext.getSchemaPermissions(schema), requestContext.getNameContext(), cubeName);
            if (cube == null)
                throw new OlapEvaluationException(getLocationRange(), OlapErrorCode.CUBE_UNKNOWN, cubeName);
            return cube;
        }
        final OlapCube underlying = subSelect.resolveCube(requestContext, props, instrExecutionListener, schema);
        // The sub-select is evaluated in a separate context over the cube below it, with its own
        // calculated member manager, so its WITH members and sets are not seen by the outer
        // SELECT.
        final OlapSelectStatementExecutionContext context = new OlapSelectStatementExecutionContext(requestContext, props, null, instrExecutionListener,
                new OlapSelectCalculatedMemberManager(), schema, underlying).copyForSubSelectEvaluation();
        try {
            // Same order as doExecute(): WITH sets, WITH members, then the slicer, before any axis
            // is evaluated.
            subSelect.declareWithSets(context);
            subSelect.declareWithMembers(context);
            subSelect.evaluateSlicer(context);
            context.setHasEvaluatedSlicer();
            context.setHasEvaluatedSlicerAndSubSelect();
            final List<List<OlapTuple>> definition = new ArrayList<>();
            final List<OlapTupleSet<OlapTuple>> axesSets = new ArrayList<>();
            for (OlapAxisInstr axis : subSelect.axes) {
                final OlapEntity entity = axis.evaluate(new OlapSubSelectAxisEvaluationContext(context, null, axis));
                final List<OlapTuple> tuples = new ArrayList<>();
                // An axis evaluating to the MDX null still adds an empty tuple list, so definition
                // and axesSets keep one entry per axis.
                if (!entity.isMdxNull())
                    tuples.addAll(((OlapTupleSet<? extends OlapTuple>) entity).asTupleList().getTuples());
                definition.add(tuples);
                axesSets.add(OlapSetFactory.instance(tuples));
            }
            final OlapRegularSubSelectTupleFilter filter = new OlapRegularSubSelectTupleFilter(context.getTupleDimensionalityCache(), definition);
            return new OlapSubSelectCube(underlying, false, definition, Collections.emptyList(), axesSets, filter);
        } finally {
            // The sub-select context is closed even when an axis fails.
            context.onStatementDone();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected OlapEntity doExecute(OlapSelectStatementExecutionContext context) {
        // Order matters: named sets and calculated members must be declared before the slicer and
        // axes that may refer to them, and the slicer must be evaluated before the axes, whose
        // tuples see it.
        declareWithSets(context);
        declareWithMembers(context);
        evaluateSlicer(context);
        context.setHasEvaluatedSlicer();
        context.setHasEvaluatedSlicerAndSubSelect();

        final List<List<? extends OlapTuple>> axesTuples = new ArrayList<>();
        for (OlapAxisInstr axis : axes)
            axesTuples.add(evaluateAxis(context, axis));

        final OlapEvaluationContext cellsContext = new CellsEvaluationContext(context);
        final OlapResAxis[] resAxes = new OlapResAxis[axes.size()];
        // Axes are filtered in order and each filtered list replaces the unfiltered one in
        // axesTuples: axis 1 is checked against the already filtered axis 0, but against the
        // unfiltered axes after it.
        for (int ii = 0; ii < axes.size(); ii++) {
            final OlapAxisInstr axis = axes.get(ii);
            // NON EMPTY is applied only when the statement evaluates cells; otherwise the axis
            // keeps all its tuples.
            if (axis.isNonEmpty() && context.isWithEval())
                axesTuples.set(ii, filterNonEmpty(cellsContext, axesTuples, ii));
            // A copy, so the list registered as the axis set is not the list held in axesTuples.
            final List<OlapTuple> tuples = new ArrayList<>(axesTuples.get(ii));
            context.addAxis((OlapTupleSet<OlapTuple>) OlapSetFactory.instance(tuples));
            // the caption of each member of the axis (the XMLA and tidy results read them here)
            final var propertyContext = context.getMemberPropertyEvalContext();
            final List<OlapResScopedDimensionProperty> requested = resolveDimensionProperties(context, axis, tuples);
            final Map<OlapMember, OlapMemberPropertyValues> propertyValues = new HashMap<>();
            for (OlapTuple tuple : tuples)
                for (int mm = 0; mm < tuple.getMemberCount(); mm++)
                    propertyValues.computeIfAbsent(tuple.getMember(mm), member -> OlapMemberPropertyValues.evaluate(propertyContext, requested, member));
            resAxes[ii] = new OlapResAxis(new OlapResAxisName(axis.getNumber()), tuples, axis.isNonEmpty(),
                    requested, propertyValues, false);
        }
        context.onAxesEvaluated();

        // Null when the statement does not evaluate cells; the axes are still returned.
        final OlapResCellData cells = context.isWithEval() ? evaluateCells(context, cellsContext, axesTuples) : null;

        final OlapCube cube = context.getCube();
        // requested as a tidy table (REST API, GVI tableFormat=tidy): the data set renders itself as one
        if (context.isForTidyEvaluation())
            return new OlapResSelectStatementDataSetT(context, mdx, new MdxSelectQueryInfo(axes.size()), cube.getName(context.getNameContext()),
                    null, resAxes, context.getSlicer(), defaultMembers(context, cellsContext, axesTuples), null, cells, context.getRequestContext().getTidyMaxRowCount());
        return new OlapResSelectStatementDataSet(context, mdx, new MdxSelectQueryInfo(axes.size()), cube.getName(context.getNameContext()),
                null, resAxes, context.getSlicer(), defaultMembers(context, cellsContext, axesTuples), null, cells);
    }

    /**
     * The DIMENSION PROPERTIES of the axis: an intrinsic property (MEMBER_CAPTION), a property scoped
     * by a dimension, hierarchy or level ([Geography].[City].[Population]) or a user defined one
     * of the levels of the hierarchies of the axis.
     */
    private static List<OlapResScopedDimensionProperty> resolveDimensionProperties(OlapSelectStatementExecutionContext context, OlapAxisInstr axis, List<OlapTuple> tuples) {
        // Without DIMENSION PROPERTIES nothing is looked up, even for an empty axis.
        if (axis.getDimensionProperties().isEmpty())
            return Collections.emptyList();
        final OlapCube cube = context.getCube();
        final OlapNameContext nameContext = context.getNameContext();
        final List<OlapResScopedDimensionProperty> properties = new ArrayList<>();
        for (OlapEntityIdentifier id : axis.getDimensionProperties()) {
            // E.g. for [Geography].[City].[Population] the name is Population and the scope is
            // [Geography].[City].
            final String name = id.getLastPartAsName();
            final OlapIntrinsicMemberProperty intrinsic = OlapIntrinsicMemberProperties.getIntrinsicProperty(name);
            OlapNameIdentifiableEntity scope = null;
            if (id.getPartCount() > 1) {
                final List<OlapEntityIdentifierPart> parts = new ArrayList<>();
                for (int ii = 0; ii < id.getPartCount() - 1; ii++)
                    parts.add(id.getPart(ii));
                // The scope is looked up with the permissions of the statement; a missing entity
                // or one without a name is reported as an unknown property.
                final OlapNonScalarEntity entity = cube.lookupEntityByMdxIdentifier(nameContext, context.getDimensionsPermissions(), null, null, new OlapEntityIdentifier(parts));
                if (entity.isMdxNull() || !(entity instanceof OlapNameIdentifiableEntity))
                    throw new OlapEvaluationException(axis.getLocationRange(), OlapErrorCode.MEMBER_PROPERTY_UNKNOWN, id.asString());
                scope = (OlapNameIdentifiableEntity) entity;
            }
            if (intrinsic != null) {
                // An intrinsic property is kept whatever the tuples of the axis, even on an empty
                // axis.
                properties.add(new OlapResIntrinsicScopedDimensionProperty(intrinsic, scope));
                continue;
            }
            final List<OlapLevel> levels = new ArrayList<>();
            // Scoped by a level: only that level is searched. Otherwise every level of the
            // hierarchies of the first tuple is searched, limited to the hierarchies the scope
            // covers when there is one.
            if (scope instanceof OlapLevel level)
                levels.add(level);
            else if (!tuples.isEmpty())
                for (int mm = 0; mm < tuples.get(0).getMemberCount(); mm++)
                    for (OlapLevel level : tuples.get(0).getMember(mm).getHierarchy().getLevels())
                        if (scope == null || scope.isScoping(level.getHierarchy()))
                            levels.add(level);
            boolean found = false;
            for (OlapLevel level : levels) {
                final OlapMemberProperty property = context.getSchema().getMemberPropertyManager().getUserDefinedProperty(level, name);
                if (property != null) {
                    // One entry for each level defining the property, so a name may yield several
                    // entries.
                    properties.add(new OlapResScopedDimensionProperty(property, level));
                    found = true;
                }
            }
            // An unknown property is an error only when the axis has tuples; on an empty axis it
            // is dropped without error.
            if (!found && !tuples.isEmpty())
                throw new OlapEvaluationException(axis.getLocationRange(), OlapErrorCode.MEMBER_PROPERTY_UNKNOWN, id.asString());
        }
        return properties;
    }

    /**
     * The default members of the hierarchies of the cube that are neither on an axis nor in the
     * slicer (the XMLA slicer axis reports them).
     */
    private static List<OlapMember> defaultMembers(OlapSelectStatementExecutionContext context, OlapEvaluationContext cellsContext, List<List<? extends OlapTuple>> axesTuples) {
        final OlapResSlicer slicer = context.getSlicer();
        // Any tuple of the slicer is enough to know which hierarchies it holds; an absent or empty
        // slicer uses no hierarchy.
        final OlapTuple slicerTuple = slicer != null && slicer.getTupleCount() > 0 ? slicer.getAnyTuple() : null;
        final List<OlapMember> members = new ArrayList<>();
        for (OlapDimension dimension : context.getCube().getDimensions()) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies(context.getDimensionsPermissions())) {
                boolean used = slicerTuple != null && slicerTuple.getMemberPos(hierarchy) >= 0;
                for (List<? extends OlapTuple> tuples : axesTuples)
                    used |= !tuples.isEmpty() && tuples.get(0).getMemberPos(hierarchy) >= 0;
                if (used)
                    continue;
                final OlapMember member = cellsContext.getNullableDefaultMember(hierarchy);
                // Hierarchies without a default member are left out.
                if (member != null)
                    members.add(member);
            }
        }
        return members;
    }

    private void declareWithSets(OlapSelectStatementExecutionContext context) {
        for (WithSet set : withSets) {
            // Checked against what the context already holds, so two WITH sets of the same name in
            // one statement fail on the second.
            if (context.containsStatementSetDeclaration(set.name))
                throw new OlapEvaluationException(set.range, OlapErrorCode.DUPLICATED_NAMED_SET, set.name);
            context.addStatementSetDeclaration(set.cube, set.name, set.dynamicEvaluation, set.mdx, set.formula);
        }
    }

    /**
     * The member is anchored under the entity its identifier names without its last part: a member
     * (its parent), else a level, a hierarchy or a single hierarchy dimension (e.g. [Measures]).
     */
    private void declareWithMembers(OlapSelectStatementExecutionContext context) {
        final OlapSelectCalculatedMemberManager manager = context.getCalcMemberManager();
        final OlapCube cube = context.getCube();
        final OlapNameContext nameContext = context.getNameContext();
        final OlapCreateCalcMemberEvaluationContext ccontext = new OlapCreateCalcMemberEvaluationContext(context, cube);
        for (WithMember withMember : withMembers) {
            final OlapEntityIdentifier id = withMember.id;
            // Checked before each add, so a repeated WITH MEMBER identifier fails on its second
            // occurrence.
            if (manager.lookupCalculatedMember(nameContext, id) != null)
                throw new OlapEvaluationException(withMember.idRange, OlapErrorCode.DUPLICATED_CALC_MEMBER, id.asString());
            if (withMember instanceof WithCategoryMember category) {
                final List<OlapEntityIdentifierPart> all = new ArrayList<>();
                // A category member is given every part of its identifier, including the last one,
                // not its parent.
                for (int ii = 0; ii < id.getPartCount(); ii++)
                    all.add(id.getPart(ii));
                manager.addCategoryMember(id, OlapCreateCategoryMemberStatementInstr.createCategoryMember(context, this, OlapHierarchyScope.REQUEST, cube, all, id,
                        category.dynamicEvaluation, withMember.formula, category.categoryProperties, null));
                continue;
            }
            final List<OlapEntityIdentifierPart> parts = new ArrayList<>();
            for (int ii = 0; ii < id.getPartCount() - 1; ii++)
                parts.add(id.getPart(ii));
            // An identifier of a single part has no anchor: e.g. [Margin] fails while
            // [Measures].[Margin] is anchored under [Measures] and named Margin.
            if (parts.isEmpty())
                throw new OlapEvaluationException(withMember.idRange, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
            final OlapNonScalarEntity anchor = cube.lookupEntityByMdxIdentifier(nameContext, context.getDimensionsPermissions(), null, null, new OlapEntityIdentifier(parts));
            if (anchor.isMdxNull())
                throw new OlapEvaluationException(withMember.idRange, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
            final String name = id.getLastPartAsName();
            // Taken from the schema, so the order runs across statements, not only within this
            // one.
            final long declarationOrder = context.getSchema().getNextCalcMemberDeclarationOrder();
            final OlapCalculatedMember member;
            // A member anchor becomes the parent; any other anchor must resolve to a level.
            if (anchor instanceof OlapMember parent) {
                member = OlapMemberFactory.createOlapCalculatedMember(ccontext, true, declarationOrder, name, parent, withMember.idRange, withMember.formula, withMember.properties, null);
            } else {
                final OlapLevel level = anchorLevel(anchor);
                if (level == null)
                    throw new OlapEvaluationException(withMember.idRange, OlapErrorCode.CALC_MEMBER_ANCHOR_TYPE, id.asString(), anchor.getFriendlyTypeName());
                member = OlapMemberFactory.createOlapCalculatedMember(ccontext, true, declarationOrder, name, level, withMember.idRange, withMember.formula, withMember.properties, null);
            }
            manager.addCalculatedMember(member);
        }
    }

    @Nullable
    private static OlapLevel anchorLevel(OlapNonScalarEntity anchor) {
        // A hierarchy anchors at its first level; a dimension only when it has exactly one
        // hierarchy. Anything else, including a dimension with several hierarchies, returns null
        // and is reported as a wrong anchor type.
        if (anchor instanceof OlapLevel level)
            return level;
        if (anchor instanceof OlapHierarchy hierarchy)
            return hierarchy.getFirstLevel();
        if (anchor instanceof OlapDimension dimension && dimension.getHierarchies().size() == 1)
            return dimension.getHierarchies().get(0).getFirstLevel();
        return null;
    }

    private void evaluateSlicer(OlapSelectStatementExecutionContext context) {
        // Without a WHERE clause no slicer is set on the context, so getSlicer() may return null
        // later.
        if (slicer == null)
            return;
        final OlapSlicerEvaluationContext eContext = new OlapSlicerEvaluationContext(context, false);
        final GFContext gContext = eContext.createGFContext();
        final OlapEntity entity = slicer.prepare(gContext).eval(gContext, false);
        final List<OlapTuple> tuples = new ArrayList<>();
        // A slicer evaluating to the MDX null gives a slicer with no tuples, not an error.
        if (!entity.isMdxNull()) {
            // The slicer must be convertible to a set, e.g. a member, a tuple or a set; any other
            // type fails here.
            if (!entity.isToSetApplicable(gContext))
                throw new OlapEvaluationException(slicer.getLocationRange(), OlapErrorCode.TYPE_MISMATCH, "slicer", entity.getFriendlyTypeName());
            tuples.addAll(entity.toSet(gContext).asTupleList().getTuples());
        }
        context.setSlicer(new OlapResSlicer(eContext, context.getTupleDimensionalityCache(), tuples, false));
    }

    private List<? extends OlapTuple> evaluateAxis(OlapSelectStatementExecutionContext context, OlapAxisInstr axis) {
        final OlapTopLevelAxisEvaluationContext aContext = new OlapTopLevelAxisEvaluationContext(context, axis);
        final OlapEntity entity = axis.evaluate(aContext);
        // An axis evaluating to the MDX null becomes an empty axis.
        if (entity.isMdxNull())
            return Collections.emptyList();
        return ((OlapTupleSet<? extends OlapTuple>) entity).asTupleList().getTuples();
    }

    /**
     * NON EMPTY: keeps the tuples of the axis having a non empty value with at least one
     * combination of the tuples of the other axes.
     */
    private List<? extends OlapTuple> filterNonEmpty(OlapEvaluationContext cellsContext, List<List<? extends OlapTuple>> axesTuples, int axis) {
        final GFContext gContext = cellsContext.createGFContext();
        final GFTupleEvaluator evaluator = gContext.getTupleEvaluator();
        final List<OlapTuple> kept = new ArrayList<>();
        for (OlapTuple tuple : axesTuples.get(axis)) {
            if (hasNonEmptyCell(gContext, evaluator, axesTuples, axis, tuple))
                kept.add(tuple);
        }
        return kept;
    }

    private boolean hasNonEmptyCell(GFContext gContext, GFTupleEvaluator evaluator, List<List<? extends OlapTuple>> axesTuples, int axis, OlapTuple tuple) {
        // One position per axis, walked like an odometer over the other axes; the entry of the
        // filtered axis stays 0 and is never used.
        final int[] positions = new int[axesTuples.size()];
        while (true) {
            final List<OlapMember> members = new ArrayList<>();
            for (int ii = 0; ii < positions.length; ii++) {
                // An empty other axis leaves no cell to test, so every tuple of this axis is
                // dropped.
                final OlapTuple part = ii == axis ? tuple : axesTuples.get(ii).isEmpty() ? null : axesTuples.get(ii).get(positions[ii]);
                if (part == null)
                    return false;
                for (int mm = 0; mm < part.getMemberCount(); mm++)
                    members.add(part.getMember(mm));
            }
            // Checked once per combination, since the walk may cover the product of the lengths of
            // the other axes.
            gContext.assertNotCancelling("select-non-empty");
            final OlapTuple cellTuple = OlapTupleFactory.instance(gContext, gContext.getTupleDimensionalityCache(), members.toArray(new OlapMember[0]));
            // Stops at the first non empty cell; a tuple with only empty cells costs one
            // evaluation per combination.
            if (!evaluator.getValue(gContext, cellTuple).isMdxNull())
                return true;
            // next combination of the other axes
            int ii = 0;
            // Skips the filtered axis, increments the first other axis and carries on overflow.
            // E.g. with other axes of lengths 2 and 4 the positions go (0,0), (1,0), (0,1), (1,1),
            // ... and end after 8 combinations.
            while (ii < positions.length && (ii == axis || ++positions[ii] >= axesTuples.get(ii).size())) {
                if (ii != axis)
                    positions[ii] = 0;
                ii++;
            }
            // Every position has wrapped back to 0: all combinations were tested.
            if (ii == positions.length)
                return false;
        }
    }

    /**
     * The cell of ordinal o is at position (o mod n0) on the first axis, (o / n0 mod n1) on the
     * second one, and so on.
     */
    private OlapResCellData evaluateCells(OlapSelectStatementExecutionContext context, OlapEvaluationContext cellsContext, List<List<? extends OlapTuple>> axesTuples) {
        final int[] axisLengths = new int[axesTuples.size()];
        // Product of the axis lengths: an empty axis gives 0 cells, and a SELECT without axes
        // gives a single cell.
        long cellCount = 1;
        for (int ii = 0; ii < axisLengths.length; ii++) {
            axisLengths[ii] = axesTuples.get(ii).size();
            cellCount *= axisLengths[ii];
        }
        final int cellCountMax = context.getMdxCellCountMax();
        // A maximum of 0 or less means no limit.
        if (cellCountMax > 0 && cellCount > cellCountMax)
            throw new OlapEvaluationException(getLocationRange(), OlapErrorCode.SELECT_MAX_CELL_COUNT, cellCount, cellCountMax);

        // The CELL PROPERTIES of the statement win over those of the request, which win over the
        // intrinsic defaults.
        final List<OlapCellProperty> requested = cellProperties != null ? cellProperties : context.getRequestContext().getRequestedCellProperties();
        final List<OlapCellProperty> requestedProperties = requested != null ? requested : OlapIntrinsicCellProperties.DEFAULT;
        final OlapResCell[] cells = new OlapResCell[(int) cellCount];

        // Reset in the finally block, so the context leaves cell evaluation mode even when a cell
        // fails or the request is cancelled.
        context.setCellsEvaluation(true, false);
        try {
            for (int ordinal = 0; ordinal < cells.length; ordinal++) {
                context.assertNotCancelling("select-cells");
                final List<OlapMember> members = new ArrayList<>();
                int rest = ordinal;
                // E.g. with axes of lengths 3 and 4, ordinal 7 takes tuple 7 % 3 = 1 of the first
                // axis, then 7 / 3 = 2 gives tuple 2 % 4 = 2 of the second.
                for (int ii = 0; ii < axisLengths.length; ii++) {
                    final OlapTuple tuple = axesTuples.get(ii).get(rest % axisLengths[ii]);
                    rest /= axisLengths[ii];
                    for (int mm = 0; mm < tuple.getMemberCount(); mm++)
                        members.add(tuple.getMember(mm));
                }
                final OlapTuple cellTuple = OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), members.toArray(new OlapMember[0]));
                final GFCellPropertyEvalContext cellContext = new GFCellPropertyEvalContext(cellsContext, cellTuple, requestedProperties, context.getTupleEvaluator());
                cells[ordinal] = new OlapResCell(ordinal, requestedProperties, GFCellPropertiesHelper.evalRequestedCellProperties(cellContext));
            }
        } finally {
            context.setCellsEvaluation(false, false);
        }
        return new OlapResCellData(axisLengths, requestedProperties, cells);
    }

    @Override
    public String typeForError() {
        return "SELECT";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            // Visited in declaration order, not in evaluation order: the sub-select, evaluated
            // first, is visited last.
            for (WithSet set : withSets)
                set.formula.accept(v);
            for (WithMember member : withMembers)
                member.formula.accept(v);
            for (OlapAxisInstr axis : axes)
                axis.accept(v);
            if (slicer != null)
                slicer.accept(v);
            if (subSelect != null)
                subSelect.accept(v);
        }
    }

    @Override
    public String toStringForDebugger() {
        return "SELECT [" + cubeName + "]";
    }

    /**
     * Context of the evaluation of the cells: the tuples see the slicer and the sub-select.
     */
    private static class CellsEvaluationContext extends OlapEvaluationContext {
        CellsEvaluationContext(OlapSelectStatementExecutionContext context) {
            super(context, false);
        }

        @Override
        public String getUsage() {
            return "cells";
        }

        @Override
        public OlapCube getCube() {
            // The cube of the statement, which is the restricted sub-select cube when there is a
            // FROM (SELECT ...).
            return statementExecutionContext.getCube();
        }
    }
}
