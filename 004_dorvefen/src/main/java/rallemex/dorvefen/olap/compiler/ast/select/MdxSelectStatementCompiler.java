package rallemex.dorvefen.olap.compiler.ast.select;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectAxisName;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryMember;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectWithClause;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyManager;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.OlapAxisInstr;
import rallemex.dorvefen.olap.eval.select.OlapTopLevelSelectInstr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Compiles a [WITH MEMBER ... | CATEGORY MEMBER ... | SET ... | FUNCTION ...] SELECT axes FROM cube|(SELECT ...) [WHERE slicer] statement: the WITH
 * members and sets are declared for the statement when it is executed, the WITH functions are
 * known to the expressions of the statement only (they are bound when compiled); the axes are sorted by
 * number and must be 0, 1, 2... (the tidy paging axis is not an axis of the result).
 */
public class MdxSelectStatementCompiler extends MdxEntityCompiler<MdxSelectStatementExpression> {
    @Override
    protected OlapTopLevelSelectInstr doCompile(final OlapCompilationContext context, final MdxSelectStatementExpression mdx) {
        // Names of the functions declared by this statement, so that exactly those are undeclared
        // afterwards.
        final List<String> functions = new ArrayList<>();
        try {
            for (MdxSelectWithClause with : mdx.getWithClauses()) {
                if (with instanceof MdxSelectFunction function) {
                    // All WITH functions are declared before any member, set, axis or slicer is
                    // compiled. Those can then call any of them, wherever the function stands in
                    // the WITH clause. A function itself only sees the functions declared before
                    // it.
                    context.declareFunction(context.compileDeclaredFunction(function, true));
                    functions.add(function.getName());
                }
            }
            return doCompileStatement(context, mdx);
        } finally {
            for (String function : functions)
                context.undeclareFunction(function);
        }
    }

    private OlapTopLevelSelectInstr doCompileStatement(final OlapCompilationContext context, final MdxSelectStatementExpression mdx) {
        final List<OlapTopLevelSelectInstr.WithMember> withMembers = new ArrayList<>();
        final List<OlapTopLevelSelectInstr.WithSet> withSets = new ArrayList<>();
        // Function clauses were handled in doCompile and are skipped here; any other unknown kind
        // of clause fails.
        for (MdxSelectWithClause with : mdx.getWithClauses()) {
            if (with instanceof MdxSelectCalcMember member) {
                final OlapEntityIdentifier id = createOlapIdentifier(member.getId());
                final OlapInstr formula = context.compile(member.getFormula());
                final OlapCellProperties properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(context, id.asString(), member.getProperties());
                withMembers.add(new OlapTopLevelSelectInstr.WithMember(createRange(member.getId()), id, formula, properties));
            } else if (with instanceof MdxSelectNamedSet set) {
                final OlapInstr formula = context.compile(set.getFormula());
                withSets.add(new OlapTopLevelSelectInstr.WithSet(createRange(set), set.getCubeName(), set.getSetName(), set.isDynamicEvaluation(), set.getMdx(), formula));
            } else if (with instanceof MdxSelectCategoryMember category) {
                final OlapEntityIdentifier id = createOlapIdentifier(category.getId());
                final OlapInstr formula = context.compile(category.getFormula());
                final OlapCategoryMemberProperties properties = MdxCreateCategoryExpressionCompilerHelper.compileMemberProperties(context, id.asString(), category.getProperties());
                // Category members share the list with calculated members, so the relative order
                // of both kinds in the WITH clause is preserved.
                withMembers.add(new OlapTopLevelSelectInstr.WithCategoryMember(createRange(category.getId()), id, category.isDynamicEvaluation(), formula, properties));
            } else if (!(with instanceof MdxSelectFunction)) {
                throw new OlapCompilationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, "WITH " + with + " is not supported");
            }
        }

        final List<MdxSelectQueryAxisClause> axisClauses = new ArrayList<>();
        for (MdxSelectQueryAxisClause axis : mdx.getAxes()) {
            // The tidy paging axis is dropped before numbering, so it never counts in the 0, 1,
            // 2... sequence.
            if (!axis.isTidyPaging()) {
                axisClauses.add(axis);
            }
        }
        // Sorting by number makes the written order irrelevant, e.g. ROWS before COLUMNS.
        axisClauses.sort(Comparator.comparingInt(axis -> axis.getAxisName().getOrdinal()));
        final List<OlapAxisInstr> axes = new ArrayList<>();
        for (int ii = 0; ii < axisClauses.size(); ii++) {
            final MdxSelectQueryAxisClause axis = axisClauses.get(ii);
            final int number = axis.getAxisName().getOrdinal();
            // After sorting, position ii must hold axis ii. Axes 0 and 2 without 1 fail at 2, and
            // a repeated 0 fails at position 1.
            if (number != ii) {
                throw new OlapCompilationException(context, OlapErrorCode.AXIS_SELECT_SEQUENCE_ERROR, number);
            }
            // Numbers past the named ones are called AXIS(n), e.g. AXIS(5).
            final String name = number < MdxSelectAxisName.NAMES.length ? MdxSelectAxisName.NAMES[number] : "AXIS(" + number + ")";
            final List<OlapEntityIdentifier> dimensionProperties = new ArrayList<>();
            if (axis.getDimensionPropertyListClause() != null) {
                for (MdxIdentifierExpression property : axis.getDimensionPropertyListClause().getProperties())
                    dimensionProperties.add(createOlapIdentifier(property));
            }
            axes.add(new OlapAxisInstr(createRange(axis), number, name, axis.isNonEmpty(), axis.isFromFilterBy(), context.compile(axis.getExpression()), dimensionProperties));
        }

        // CELL PROPERTIES p1, p2...: the properties of the cells of the result (else the ones of the request)
        List<OlapCellProperty> cellProperties = null;
        if (mdx.getCellProperties() != null) {
            cellProperties = new ArrayList<>();
            // Only the last part of each identifier is the property name. An unknown name fails
            // the whole statement.
            for (MdxIdentifierExpression property : mdx.getCellProperties().getProperties()) {
                final String propertyName = createOlapIdentifier(property).getLastPartAsName();
                final OlapCellProperty cellProperty = OlapCellPropertyManager.getProperty(propertyName);
                if (cellProperty == null)
                    throw new OlapCompilationException(context, OlapErrorCode.CELL_PROPERTY_UNKNOWN, propertyName);
                cellProperties.add(cellProperty);
            }
        }

        final OlapInstr slicer = mdx.getSlicer() != null ? context.compile(mdx.getSlicer()) : null;
        // The sub-select goes through doCompile again, so its own WITH functions are declared only
        // while it is compiled. The outer ones stay visible to it.
        final OlapTopLevelSelectInstr subSelect = mdx.getSubSelect() != null ? doCompile(context, mdx.getSubSelect()) : null;
        // With a sub-select the cube is the sub-select's own, down to the innermost FROM;
        // otherwise it is the last part of the FROM identifier.
        final String cubeName = subSelect != null ? subSelect.getCubeName() : createOlapIdentifier(mdx.getCube()).getLastPartAsName();
        return new OlapTopLevelSelectInstr(createRange(mdx), mdx.asMdx(), cubeName, withMembers, withSets, axes, slicer, subSelect, cellProperties);
    }
}
