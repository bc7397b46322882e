package rallemex.dorvefen.olap.eval.catmember;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapRegularCategoryMember;
import rallemex.dorvefen.olap.entity.result.OlapResBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.eval.create.OlapCreateStatementExecutionContext;
import rallemex.dorvefen.olap.eval.create.OlapCreateStatementInstr;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * CREATE [SESSION] [CALCULATED] CATEGORY MEMBER id AS formula [, properties]: a member of a category hierarchy grouping the tuples of the formula.
 */
public class OlapCreateCategoryMemberStatementInstr extends OlapCreateStatementInstr<OlapCreateStatementExecutionContext> {
    /**
     * Position of the identifier alone, kept apart from the statement range.
     */
    private final OlapInstrLocationRange idRange;
    private final boolean sessionScoped;
    private final MdxIdentifierExpression parseId;
    private final OlapEntityIdentifier id;
    private final boolean dynamicEvaluation;
    private final boolean calculated;
    private final OlapInstr formula;
    private final OlapCategoryMemberProperties properties;
    private final OlapCategoryHierarchyProperties hierarchyProperties;

    public OlapCreateCategoryMemberStatementInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange locationRange, boolean sessionScoped,
                                                  MdxIdentifierExpression parseId, OlapEntityIdentifier id, boolean dynamicEvaluation, boolean calculated,
                                                  OlapInstr formula, OlapCategoryMemberProperties properties, OlapCategoryHierarchyProperties hierarchyProperties) {
        super(locationRange);
        this.idRange = idRange;
        this.sessionScoped = sessionScoped;
        this.parseId = parseId;
        this.id = id;
        this.dynamicEvaluation = dynamicEvaluation;
        this.calculated = calculated;
        this.formula = formula;
        this.properties = properties;
        this.hierarchyProperties = hierarchyProperties;
        // The formula's parent is this statement; accept() walks the formula only when the visitor
        // accepts this node.
        formula.setParent(this);
    }

    public OlapInstrLocationRange getIdRange() {
        return idRange;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public MdxIdentifierExpression getParseId() {
        return parseId;
    }

    public OlapEntityIdentifier getId() {
        return id;
    }

    public OlapInstr getFormula() {
        return formula;
    }

    public boolean isDynamicEvaluation() {
        return dynamicEvaluation;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public OlapCategoryMemberProperties getProperties() {
        return properties;
    }

    @Override
    public String typeForError() {
        return "CREATE CATEGORY MEMBER";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    protected OlapCreateStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                                          @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        // The usage is the lowercase statement name, "create category member".
        return new OlapCreateStatementExecutionContext(requestContext, requestContext.getOlapEngineProperties().override(properties),
                instrExecutionListener, schema, "CREATE CATEGORY MEMBER".toLowerCase());
    }

    /**
     * A schema-wide declaration needs the builder permission; a session one needs a session.
     */
    @Override
    protected OlapEntity doExecute(OlapCreateStatementExecutionContext context) {
        // The permission and session checks run before the prepare-mode return, so preparing a
        // statement fails in the same cases as running it.
        if (!sessionScoped && !context.getRequestContext().getApplicationPermissions().isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }
        if (sessionScoped && context.getRequestContext().isSessionLess()) {
            throw new OlapEvaluationException(context, OlapErrorCode.MDX_SESSION_MISMATCH, "member");
        }
        final OlapSchema schema = context.getSchema();
        // Prepare mode resolves nothing and creates nothing. The result is named "preparing"
        // instead of the member identifier.
        if (context.isPrepareExecutionMode()) {
            return createResult(schema, "preparing");
        }
        final OlapNameContext nameContext = context.getNameContext();
        // This is a mutable copy, so the cube part can be dropped without changing id, which is
        // still passed whole to the member and to errors.
        final List<OlapEntityIdentifierPart> parts = new ArrayList<>();
        for (int ii = 0; ii < id.getPartCount(); ii++) {
            parts.add(id.getPart(ii));
        }
        // CREATE CATEGORY MEMBER [cube].[dim]...[parent].[name]: the cube is optional when the schema has one cube.
        OlapCube cube = parts.size() > 2 ? schema.lookupCubeByName(context.getSchemaPermissions(), nameContext, parts.get(0).asName()) : null;
        if (cube != null) {
            parts.remove(0);
        } else {
            // The parts are kept whole here, and the cube comes from a lookup with no name. A null
            // result is an orphan error.
            cube = schema.lookupCubeByNameEx(context.getSchemaPermissions(), nameContext, null);
        }
        if (cube == null) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
        }
        // This must come before createCategoryMember: the member evaluates its formula against the
        // context cube.
        context.setCube(cube);
        final OlapHierarchyScope scope = sessionScoped ? OlapHierarchyScope.SESSION : OlapHierarchyScope.SCHEMA;
        createCategoryMember(context, this, scope, cube, parts, id, dynamicEvaluation, formula, properties, hierarchyProperties);
        // Listeners are told only after the member exists. schemaScoped is true exactly when the
        // statement is not SESSION.
        onScriptStatementApplied(context, schema, !sessionScoped);
        return createResult(schema, id.asString());
    }

    /**
     * The category member [dim].[hierarchy].[name] or [dim].[hierarchy].[parent]...[name] (the parts of its identifier without the
     * cube): under the root member of a hierarchy taking category members, the category hierarchy being created in the dimension
     * when missing and hierarchy properties are given, or under a member of such a hierarchy.
     */
    public static OlapRegularCategoryMember createCategoryMember(OlapMdxStatementExecutionContext context, OlapInstr instr, OlapHierarchyScope scope, OlapCube cube,
                                                                 List<OlapEntityIdentifierPart> parts, OlapEntityIdentifier id, boolean dynamicEvaluation,
                                                                 OlapInstr formula, OlapCategoryMemberProperties properties,
                                                                 @Nullable OlapCategoryHierarchyProperties hierarchyProperties) {
        // At least one parent part and the name are needed. With one part, nothing is left to
        // anchor the member.
        if (parts.size() < 2) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
        }
        final OlapNameContext nameContext = context.getNameContext();
        final String name = parts.get(parts.size() - 1).asName();
        // This is a copy rather than a view of parts, so the identifier built from it does not
        // depend on the caller's list.
        final List<OlapEntityIdentifierPart> parentParts = new ArrayList<>(parts.subList(0, parts.size() - 1));
        OlapNonScalarEntity parent = cube.lookupEntityByMdxIdentifier(nameContext, context.getDimensionsPermissions(), null, null, new OlapEntityIdentifier(parentParts));
        // A missing hierarchy is created only for a two-part parent [dim].[hierarchy], and only
        // when hierarchy properties are given. For [Geo].[Zones].[North] with properties, a Zones
        // hierarchy is added to Geo. Deeper or absent parents stay null and end as orphan errors.
        if (parent.isMdxNull() && parentParts.size() == 2 && hierarchyProperties != null) {
            final OlapNonScalarEntity dimension = cube.lookupEntityByMdxIdentifier(nameContext, context.getDimensionsPermissions(), null, null,
                    new OlapEntityIdentifier(new ArrayList<>(parentParts.subList(0, 1))));
            // The measures dimension, or an entity that is not a dimension, gets no hierarchy;
            // parent stays null.
            if (dimension instanceof OlapDimension schemaDimension && !schemaDimension.isMeasures()) {
                final OlapHierarchy hierarchy = context.getSchema().getCategoryMemberManager().createCategoryMemberHierarchy(context, nameContext, schemaDimension,
                        parentParts.get(1).asName(), hierarchyProperties);
                parent = schemaDimension.addHierarchy(hierarchy);
            }
        }
        if (parent.isMdxNull()) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
        }
        // A hierarchy anchor is replaced by its default member, so [Geo].[Zones].[North] is placed
        // under that member.
        if (parent instanceof OlapHierarchy hierarchy && hierarchy.acceptCategoryMembers()) {
            parent = hierarchy.getNonNullDefaultMember(null);
        }
        // The anchor must be a member, and its own hierarchy must take category members. Otherwise
        // the error names the type found.
        if (!(parent instanceof OlapMember parentMember) || !parentMember.getHierarchy().acceptCategoryMembers()) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ANCHOR_TYPE, id.asString(), parent.getFriendlyTypeName());
        }
        final OlapRegularCategoryMember member = new OlapRegularCategoryMember(context, instr, scope, id, dynamicEvaluation, formula, properties, parentMember, name);
        // Request-scoped members are not added to the level; they exist only through the returned
        // object.
        if (scope != OlapHierarchyScope.REQUEST) {
            member.getLevel().addMember(member, false);
        }
        return member;
    }

    private static OlapResBlankStatementDataSet createResult(OlapSchema schema, String memberName) {
        return new OlapResBlankStatementDataSet(schema.getName(), "?") {
            @Override
            public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
                return new OlapResScriptInfo("create category member", memberName);
            }
        };
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE CATEGORY MEMBER : " + id;
    }
}
