/*
 * Builds non-empty behaviors for members and measure groups. Plain measures map to their measure
 * group; other members become one when their hierarchy is in the context's whole dimensionality,
 * and transparent otherwise. Calculated members use their defined behavior, or fall back to one
 * outside AUTO mode. Otherwise their formula is prepared and turned into a GF tree whose root
 * computes the behavior, with the factory context's stack of calculated members guarding against
 * cycles. Node lists from elsewhere are merged so that each measure group appears once.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFNonEmptyBehaviorEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class S_NonEmptyBehaviorFactory {
    // publics

    public static S_NonEmptyBehavior createForCalculatedMeasureUI(final OlapEngineRequestContext rContext,
                                                                  final OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        // Entry point outside any running query: it builds its own select statement context and a
        // factory context from a blank tuple only, then follows the calculated member path.
        final OlapProperties props = rContext.getOlapEngineProperties();
        final OlapDimension dimension = member.getDimension();
        final OlapSchema schema = dimension.getSchema();
        OlapCube cube = dimension.getCube();
        // A member whose dimension has no cube falls back to the schema's first cube; with neither
        // there is nothing to evaluate against, so the checked exception is thrown.
        if (cube == null) {
            cube = schema.getFirstNullableCube();
        }
        if (cube == null) {
            throw new OlapNonEmptyBehaviorException("no cube available");
        }
        // getUsage is overridden so this context identifies itself in messages such as the
        // unexpected-context warnings.
        final OlapMdxStatementExecutionContext sContext = new OlapSelectStatementExecutionContext(rContext, props, null, null, false, false, schema, cube) {
            @Override
            public String getUsage() {
                return "COMPUTE CALC. MEMBER NON-EMPTY BEHAVIOR";
            }
        };
        // No subselect, slicer or default dimensionalities are supplied, so the whole
        // dimensionality is just this blank tuple's.
        final OlapTupleDimensionality dimensionality = OlapTupleDimensionalityFactory.createForBlankTuple();
        final S_NonEmptyBehaviorFactoryContext context = new S_NonEmptyBehaviorFactoryContext(sContext,
                                                                                              dimensionality, null, null, null);
        return createForCalculatedMeasure(context, member);
    }

    public static S_NonEmptyBehavior createForCellProperties(
            final List<S_NonEmptyBehaviorNode> nodes) {
        // Cell properties use the same merge as any other list of measure group nodes.
        return createForMeasureGroupRefs(nodes);
    }

    public static S_NonEmptyBehavior createForMeasureGroupRefs(
                                                               final List<S_NonEmptyBehaviorNode> nodes) {
        // An empty list is rejected as an internal error instead of producing a behavior with no
        // measure groups.
        if (nodes.isEmpty()) {
            throw new RuntimeException("internal error: inconsistent non-empty-behavior (missing measure groups)");
        }

        // Groups nodes by measure group, using the manager as hash key, and unions their measures
        // so duplicates collapse; a node with null measures still registers its group. Example:
        // G1(M1), G1(M2,M1) and G2 merge into G1 with M1 and M2, plus G2 without measures.
        final Map<OlapFactMeasureGroupBaseManager, Set<OlapMeasureMember>> factsMerged = new HashMap<>();
        for (final S_NonEmptyBehaviorNode node : nodes) {
            final OlapFactMeasureGroupBaseManager facts = node.getMeasureGroupRef();
            final List<OlapMeasureMember> measures = node.getMeasures();
            final Set<OlapMeasureMember> factsMeasures = factsMerged.computeIfAbsent(facts, key -> new HashSet<>());
            if (measures != null) {
                factsMeasures.addAll(measures);
            }
        }
        final List<S_NonEmptyBehaviorNode> mergedNodes = new ArrayList<>();
        for (final Map.Entry<OlapFactMeasureGroupBaseManager, Set<OlapMeasureMember>> entry : factsMerged.entrySet()) {
            final OlapFactMeasureGroupBaseManager facts = entry.getKey();
            final Set<OlapMeasureMember> measures = entry.getValue();
            // A group whose nodes listed no measures gets a node without a measure list; if any
            // node listed measures, those win, so G1 and G1(M1) merge to G1(M1). Measure order
            // follows the hash set, while node order is fixed by the sorting constructor.
            if (!measures.isEmpty()) {
                mergedNodes.add(new S_NonEmptyBehaviorNode(facts, new ArrayList<>(measures)));
            } else {
                mergedNodes.add(new S_NonEmptyBehaviorNode(facts));
            }
        }
        return new S_NonEmptyBehavior(mergedNodes);
    }

    public static S_NonEmptyBehavior createForMembers(final S_NonEmptyBehaviorFactoryContext context,
                                                      final List<OlapMember> members) throws OlapNonEmptyBehaviorException {
        // Combining several members is left to S_NonEmptyBehaviorOperator.members.
        return S_NonEmptyBehaviorOperator.members(context, members);
    }

    public static S_NonEmptyBehavior createForMember(final S_NonEmptyBehaviorFactoryContext context,
                                                     final OlapMember member) throws OlapNonEmptyBehaviorException {
        // Calculated members are checked first, so they always take the formula path. Measures map
        // to their group, and any other member gives one if its hierarchy lies in the whole
        // dimensionality, and transparent if not.
        if (member instanceof OlapCalculatedMember) {
            return createForCalculatedMeasure(context, (OlapCalculatedMember) member);
        }

        if (member instanceof OlapMeasureMember) {
            return createForMeasure((OlapMeasureMember) member);
        }
        final OlapTupleDimensionality wholeDimensionality = context.getWholeDimensionality();
        if (wholeDimensionality.isIn(member.getHierarchy())) {
            return S_NonEmptyBehavior.one();
        }
        return S_NonEmptyBehavior.transparent();
    }

    public static S_NonEmptyBehavior createForMeasure(final OlapMeasureMember member) throws OlapNonEmptyBehaviorException {
        // Without a measure group no node can be built, so a warning is logged and the checked
        // exception is thrown to the caller.
        final OlapFactMeasureGroupBaseManager measureGroupRef = member.getMeasureGroupForNonEmptyBehavior();
        if (measureGroupRef == null) {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] missing measure group for measure [" + member.getNameX() + "]");
            throw new OlapNonEmptyBehaviorException("missing measure group for measure [" + member.getNameX() + "]");
        }
        // The result has exactly one node, holding this group and this measure.
        return new S_NonEmptyBehavior(new S_NonEmptyBehaviorNode(measureGroupRef, member));
    }

    // privates

    private static S_NonEmptyBehavior createForCalculatedMeasure(final S_NonEmptyBehaviorFactoryContext context,
                                                                 final OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        // An explicitly defined behavior is used as is, without formula evaluation or cycle
        // tracking; the computed path below runs only when none is defined.
        final S_NonEmptyBehavior definedBehavior = member.getDefinedNonEmptyBehavior();
        S_NonEmptyBehavior nonEmptyBehavior;
        if (definedBehavior != null) {
             nonEmptyBehavior = definedBehavior;
        }
        else {
            // Outside AUTO mode nothing is computed and the member is treated as one.
            if (!context.isAuto()) {
                OlapLoggers.MDX_EVALUATION.warn("[mdx] non empty behavior calculation not specified for calc. member (dorveFen.nonEmptyBehaviorSetupMode=MANUAL) : ONE");
                return S_NonEmptyBehavior.one();
            }
            // A non-null list means the member is already on the stack of members being expanded,
            // which would recurse without end; the list is used only for the log message.
            final List<OlapCalculatedMember> cycle = context.pushCalcMember(member);
            if (cycle != null) {
                OlapLoggers.MDX_EVALUATION.warn("[mdx] non empty behavior calculation error (cycle) for the calc. member : " + member.getUniqueName(OlapNameContext.DEFAULT_VALUES) + " cycle : " + createCycleError(cycle));
                throw new OlapNonEmptyBehaviorException("non empty behavior calculation error (cycle) for calc. member");
            }
            try {
                if (member.isDefinedAtSelectStatementLevel()) {
                    nonEmptyBehavior = createForCalculatedMeasureSelectLevel(context, member);
                }
                else {
                    nonEmptyBehavior = createForCalculatedMeasureSchemaLevel(context, member);
                }
                // Any computed result other than transparent is accepted; transparent is rejected
                // with the checked exception.
                if (nonEmptyBehavior.isTransparent()) {
                    OlapLoggers.MDX_EVALUATION.warn("[mdx] $transparent$ non empty behavior not supported for calc. member : " + member.getUniqueName(OlapNameContext.DEFAULT_VALUES));
                    throw new OlapNonEmptyBehaviorException("$transparent$ non empty behavior not supported for calc. member");
                }
            }
            finally {
                // Pops in finally so the member leaves the walked stack whether evaluation returns
                // or throws.
                context.popCalcMember();
            }
        }
        OlapLoggers.MDX_EVALUATION.debug("[mdx] NON EMPTY BEHAVIOR setup for calc. member : "+ member.getUniqueName(OlapNameContext.DEFAULT_VALUES) + " : " +
                                                                   nonEmptyBehavior.asMdxResult());
        return nonEmptyBehavior;
    }

    private static S_NonEmptyBehavior createForCalculatedMeasureSchemaLevel(final S_NonEmptyBehaviorFactoryContext context,
                                                                            final OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        // Guards against a member of the wrong level; the caller chooses between this method and
        // the select-level one by the same test.
        if (member.isDefinedAtSelectStatementLevel()) {
            throw new RuntimeException("internal error: SELECT calc. member : " + member.getUniqueName(OlapNameContext.DEFAULT_VALUES));
        }
        final OlapEngineRequestContext requestContext = context.getRequestContext();
        final OlapMdxStatementExecutionContext statementContext = context.getStatementContext();
        // Schema-level evaluation needs the schema and cube of a select statement; any other
        // context kind is refused with the checked exception.
        if (!(statementContext instanceof OlapSelectStatementExecutionContext)) {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] non empty behavior not supported for calc. member : " + member.getUniqueName(OlapNameContext.DEFAULT_VALUES) + " unexpected statement context: " + statementContext.getUsage());
            throw new OlapNonEmptyBehaviorException("non empty behavior not supported for calc. member");
        }
        final OlapSchema schema = ((OlapSelectStatementExecutionContext) statementContext).getSchema();
        final OlapCube cube = ((OlapSelectStatementExecutionContext) statementContext).getCube();
        // The formula is evaluated in a new non-empty-behavior statement context on the same
        // schema and cube, not in the running statement's context.
        final OlapNonEmptyBehaviorStatementExecutionContext sContext = new OlapNonEmptyBehaviorStatementExecutionContext(requestContext,  requestContext.getOlapEngineProperties(), schema, cube);
        return doCreateNonEmptyBehavior(context, sContext, member);
    }

    private static S_NonEmptyBehavior createForCalculatedMeasureSelectLevel(final S_NonEmptyBehaviorFactoryContext context,
                                                                            final OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        if (!member.isDefinedAtSelectStatementLevel()) {
            throw new RuntimeException("internal error: SCHEMA calc. member : " + member.getUniqueName(OlapNameContext.DEFAULT_VALUES));
        }
        // Select-level members are evaluated in the statement context handed out by the factory
        // context, unlike schema-level members, which get a new one.
        final OlapMdxStatementExecutionContext sContext = context.getStatementContext();
        return doCreateNonEmptyBehavior(context, sContext, member);
    }

    private static S_NonEmptyBehavior doCreateNonEmptyBehavior(final S_NonEmptyBehaviorFactoryContext context,
                                                               final OlapMdxStatementExecutionContext sContext,
                                                               final OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        // Prepares the formula against a non-empty-behavior evaluation context, builds its GF tree
        // and lets the root node compute the behavior with the factory context.
        final OlapNonEmptyBehaviorEvaluationContext eContext = new OlapNonEmptyBehaviorEvaluationContext(sContext);
        final IOlapPrepareContext pContext = new GFNonEmptyBehaviorEvalContext(eContext);
        final OlapInstr formula = member.getFormula();
        final OlapPreparedInstr formulaInstr = formula.prepare(pContext);
        final GFNode formulaNode = formulaInstr.buildGFTree(new GFNodeBuildContext(false), true);
        return formulaNode.nonEmptyBehavior(context);
    }

    private static String createCycleError(final List<OlapCalculatedMember> cycle) {
        final OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;
        // Every member is prefixed with an arrow and a closing parenthesis ends the text; a cycle
        // A, B, A gives " -> A -> B -> A)".
        final StringBuilder sb = new StringBuilder();
        for (final OlapCalculatedMember member: cycle) {
            sb.append(" -> ").append(member.getUniqueName(nameContext));
        }
        sb.append(")");
        return sb.toString();
    }
}
