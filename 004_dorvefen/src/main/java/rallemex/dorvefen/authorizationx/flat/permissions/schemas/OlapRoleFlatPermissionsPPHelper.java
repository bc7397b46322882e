/*
 * Expands the preprocessor directives of a flat-authorization schema profile and splits the result
 * into access, drillthrough and other statements. When the profile has directives,
 * #IF/#ELSE/#ENDIF blocks are resolved first. Foreach blocks are then unrolled once per selected
 * hierarchy, with that hierarchy attached to each inner statement. Conditions, dimension
 * expressions and hierarchy filters are evaluated as MDX against the schema's first cube. Each
 * evaluation runs in a fresh engine request context whose session is destroyed afterwards.
 * extractDetails then treats any directive still present as an internal error.
 */
package rallemex.dorvefen.authorizationx.flat.permissions.schemas;

import rallemex.common.mdx.scanner.CdMdxPreProcessorTokenKind;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationDrillthroughStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationElseStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationEndforeachStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationEndifStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationForEachStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationIfStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaAccessStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaScopeStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatPermissionsPPHelper {
    private final OlapRoleDefinitionErrorManager errorManager;
    private final OlapRoleDefinitionApplyValidationContext context;
    private final OlapSchema schema;

    public OlapRoleFlatPermissionsPPHelper(OlapRoleDefinitionErrorManager errorManager, OlapRoleDefinitionApplyValidationContext context, OlapSchema schema) {
        this.errorManager = errorManager;
        this.context = context;
        this.schema = schema;
    }

    /**
     * Profiles without directives skip expansion; the scope is taken from the profile unchanged,
     * whatever the statements contain.
     */
    public MdxAuthorizationSchemaExpression evalPP(MdxAuthorizationSchemaExpressionPP schemaProfilePP) {
        List<MdxAuthorizationStatement> allStatements;
        if (!schemaProfilePP.containsPP()) {
            allStatements = schemaProfilePP.getStatements();
        } else {
            allStatements = evalPPStatements(schemaProfilePP.getStatements());
        }

        MdxAuthorizationSchemaScopeStatement scope = schemaProfilePP.getScope();
        Details details = extractDetails(allStatements);

        return new MdxAuthorizationSchemaExpression(scope,
                details.access,
                details.drillthrough,
                details.statements);
    }

    /**
     * Conditionals are resolved before foreach blocks are unrolled. A #IF inside a foreach body is
     * therefore evaluated once, with no current hierarchy, rather than once per hierarchy.
     */
    private List<MdxAuthorizationStatement> evalPPStatements(List<MdxAuthorizationStatement> allStatements) {
        return evalForEachStatements(
                evalPPConditionalStatements(
                        allStatements));
    }


    /**
     * Scans a flat list with no nesting. Statements outside a block pass through in order, and
     * each ENDFOREACH expands the statements gathered since the latest FOREACH. Example: A,
     * FOREACH, B, ENDFOREACH, C yields A, then B once per hierarchy, then C.
     */
    private List<MdxAuthorizationStatement> evalForEachStatements(List<MdxAuthorizationStatement> allStatements) {
        List<MdxAuthorizationStatement> resolvedStatements = new ArrayList<>();

        List<MdxAuthorizationStatement> innerStatements = new ArrayList<>();
        MdxAuthorizationForEachStatement forEachStatement = null;
        for (MdxAuthorizationStatement statement : allStatements) {
            if (statement instanceof MdxAuthorizationForEachStatement) {
                forEachStatement = (MdxAuthorizationForEachStatement) statement;
            } else if (statement instanceof MdxAuthorizationEndforeachStatement) {
                resolvedStatements.addAll(
                        evalForEachStatement(forEachStatement, innerStatements));

                forEachStatement = null;
                // Clearing the list here is possible because evalForEachStatement has already
                // built its own result list from attachCurrent copies.
                innerStatements.clear();
            } else if (forEachStatement == null) {
                resolvedStatements.add(statement);
            } else {
                innerStatements.add(statement);
            }
        }

        return resolvedStatements;
    }

    /**
     * A star foreach covers every hierarchy of every schema dimension; otherwise it covers only
     * the hierarchies of the dimension its expression evaluates to. A hierarchy is skipped when a
     * filter is present and evaluates false for it. Example: a dimension with two hierarchies,
     * three inner statements and no filter yields six statements, grouped hierarchy by hierarchy.
     */
    private List<MdxAuthorizationStatement> evalForEachStatement(MdxAuthorizationForEachStatement forEachStatement, List<MdxAuthorizationStatement> innerStatements) {
        List<MdxAuthorizationStatement> resolvedStatements = new ArrayList<>();

        if (forEachStatement.isStar()) {
            MdxExpression filterExpr = forEachStatement.getFilterExpr();
            for (OlapDimension dimension : schema.getDimensions()) {
                for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                    MdxAuthorizationCurrent current = MdxAuthorizationCurrent.create(hierarchy, dimension, hierarchy);
                    if (filterExpr != null) {
                        if (!evalPPConditionForEachHierarchyFilter(filterExpr, current)) {
                            continue;
                        }
                    }
                    for (MdxAuthorizationStatement innerStatement : innerStatements) {
                        resolvedStatements.add(innerStatement.attachCurrent(current));
                    }
                }
            }
        } else {
            MdxIdentifierExpression dimensionExpr = forEachStatement.getDimension();
            OlapDimension dimension = evalPPConditionForEachHierarchyDimension(dimensionExpr);

            MdxExpression filterExpr = forEachStatement.getFilterExpr();
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                MdxAuthorizationCurrent current = MdxAuthorizationCurrent.create(hierarchy, dimension, hierarchy);
                if (filterExpr != null) {
                    if (!evalPPConditionForEachHierarchyFilter(filterExpr, current)) {
                        continue;
                    }
                }
                for (MdxAuthorizationStatement innerStatement : innerStatements) {
                    resolvedStatements.add(innerStatement.attachCurrent(current));
                }
            }
        }

        return resolvedStatements;
    }

    /**
     * Evaluates with no current hierarchy and empty maps. A result that is not a dimension raises
     * a TYPE_MISMATCH evaluation exception, and the finally block still destroys the session.
     */
    private OlapDimension evalPPConditionForEachHierarchyDimension(MdxExpression expression) {
        OlapEngineRequestContext requestContext = this.context.createdOlapEngineContext__();
        try {
            OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            OlapCube cube = schema.getFirstCube();
            OlapEntity result = helper.executeFlatAuthorizationExpression(schema, cube, Collections.emptyMap(), Collections.emptyMap(), null, expression);
            if (!(result instanceof OlapDimension)) {
                throw new OlapEvaluationException(new OlapError(OlapErrorCode.TYPE_MISMATCH, "dimension", result.getFriendlyTypeName()));
            }
            return (OlapDimension) result;
        } finally {
            requestContext.getSessionContext().onSessionDestroyed();
        }
    }

    /**
     * The filter sees the hierarchy under test as current. A scalar result is tested with isTrue;
     * any other result counts as true unless it is the MDX null.
     */
    private boolean evalPPConditionForEachHierarchyFilter(MdxExpression expression, MdxAuthorizationCurrent current) {
        OlapEngineRequestContext requestContext = this.context.createdOlapEngineContext__();
        try {
            OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            OlapCube cube = schema.getFirstCube();
            OlapEntity result = helper.executeFlatAuthorizationExpression(schema, cube, Collections.emptyMap(), Collections.emptyMap(), current, expression);
            if (result instanceof OlapScalarEntity) {
                OlapScalarEntity sResult = (OlapScalarEntity) result;

                return OlapScalarOperators.isTrue(sResult);
            } else {
                return !result.isMdxNull();
            }
        } finally {
            requestContext.getSessionContext().onSessionDestroyed();
        }
    }

    /**
     * Works as a small state machine. #IF evaluates its condition at once, #ELSE switches to
     * keeping statements only when that condition was false, and #ENDIF returns to keeping
     * everything. Blocks do not nest, since any #ENDIF clears both state values. Example: #IF
     * false, A, #ELSE, B, #ENDIF, C gives B and C.
     */
    private List<MdxAuthorizationStatement> evalPPConditionalStatements(List<MdxAuthorizationStatement> allStatements) {
        List<MdxAuthorizationStatement> resolvedStatements = new ArrayList<>();

        CdMdxPreProcessorTokenKind pp = null;
        Boolean condition = null;
        for (MdxAuthorizationStatement statement : allStatements) {
            if (statement instanceof MdxAuthorizationIfStatement) {
                pp = CdMdxPreProcessorTokenKind.IF;
                condition = evalPPCondition(statement.getMdxExpression());
            } else if (statement instanceof MdxAuthorizationElseStatement) {
                pp = CdMdxPreProcessorTokenKind.ELSE;
            } else if (statement instanceof MdxAuthorizationEndifStatement) {
                pp = null;
                condition = null;
            } else if (pp == null) {
                resolvedStatements.add(statement);
            } else if (condition == null) {
                throw new RuntimeException("internal error: inconsistent #IF/#ELSE/#ENDIF directives");
            } else {
                if (pp == CdMdxPreProcessorTokenKind.IF && condition) {
                    resolvedStatements.add(statement);
                } else if (pp == CdMdxPreProcessorTokenKind.ELSE && !condition) {
                    resolvedStatements.add(statement);
                }
            }
        }
        return resolvedStatements;
    }

    /**
     * Same truth rule as the hierarchy filter, but evaluated with no current hierarchy.
     */
    private boolean evalPPCondition(MdxExpression expression) {
        OlapEngineRequestContext requestContext = this.context.createdOlapEngineContext__();
        try {
            OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            OlapCube cube = schema.getFirstCube();
            OlapEntity result = helper.executeFlatAuthorizationExpression(schema, cube, Collections.emptyMap(), Collections.emptyMap(), null, expression);
            if (result instanceof OlapScalarEntity) {
                OlapScalarEntity sResult = (OlapScalarEntity) result;

                return OlapScalarOperators.isTrue(sResult);
            } else {
                return !result.isMdxNull();
            }
        } finally {
            requestContext.getSessionContext().onSessionDestroyed();
        }
    }

    /**
     * Removes access and drillthrough statements from the list; if either appears more than once,
     * the last one wins, and all other statements keep their order.
     */
    private static Details extractDetails(List<MdxAuthorizationStatement> allStatements) {
        MdxAuthorizationSchemaAccessStatement access = null;
        MdxAuthorizationDrillthroughStatement drillthrough = null;

        List<MdxAuthorizationStatement> statements = new ArrayList<>();
        for (MdxAuthorizationStatement statement : allStatements) {
            if (statement.isPP()) {
                throw new RuntimeException("internal error: unexpected #IF/#ELSE/#ENDIF directive");
            } else if (statement instanceof MdxAuthorizationSchemaAccessStatement) {
                access = (MdxAuthorizationSchemaAccessStatement) statement;
            } else if (statement instanceof MdxAuthorizationDrillthroughStatement) {
                drillthrough = (MdxAuthorizationDrillthroughStatement) statement;
            } else {
                statements.add(statement);
            }
        }
        return new Details(access, drillthrough, statements);
    }

    /**
     * Result holder for extractDetails; access and drillthrough are null when the profile has no
     * such statement.
     */
    static class Details {
        final @Nullable MdxAuthorizationSchemaAccessStatement access;
        final @Nullable MdxAuthorizationDrillthroughStatement drillthrough;
        final List<MdxAuthorizationStatement> statements;

        public Details(@Nullable MdxAuthorizationSchemaAccessStatement access,
                       @Nullable MdxAuthorizationDrillthroughStatement drillthrough,
                       List<MdxAuthorizationStatement> statements) {
            this.access = access;
            this.drillthrough = drillthrough;
            this.statements = statements;
        }
    }
}
