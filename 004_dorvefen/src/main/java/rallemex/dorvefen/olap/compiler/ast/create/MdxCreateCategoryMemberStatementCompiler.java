/*
 * Compiles a CREATE statement for a category member into a single instruction. It builds the
 * entity identifier from the parsed id, compiles the member formula and member properties through
 * the shared helper, and derives hierarchy properties for the same id. Two rules are checked only
 * after those compilations succeed: a calculated member may neither add children nor be session
 * scoped. The instruction receives separate source ranges for the identifier and for the whole
 * statement.
 */
package rallemex.dorvefen.olap.compiler.ast.create;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateCategoryMemberStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryMember;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.select.MdxCreateCategoryExpressionCompilerHelper;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.eval.catmember.OlapCreateCategoryMemberStatementInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

public class MdxCreateCategoryMemberStatementCompiler extends MdxCreateStatementCompiler<MdxCreateCategoryMemberStatementExpression> {
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxCreateCategoryMemberStatementExpression mdx) {
        final MdxSelectCategoryMember categoryMemberExpression = mdx.getCategoryMember();
        final MdxIdentifierExpression parseId = categoryMemberExpression.getId();
        final OlapEntityIdentifier id = createOlapIdentifier(parseId);
        boolean dynamicEvaluation = mdx.getCategoryMember().isDynamicEvaluation();
        // The formula is compiled before the calculated-member checks below, so a faulty formula
        // reports its own error even when the member would also fail those checks.
        final OlapInstr formula = context.compile(categoryMemberExpression.getFormula());
        // The string form of the identifier serves as the member name for property compilation and
        // as the name shown in both errors below.
        final OlapCategoryMemberProperties properties = MdxCreateCategoryExpressionCompilerHelper.compileMemberProperties(context, id.asString(), categoryMemberExpression.getProperties());
        // The category hierarchy the member creates when it is missing takes the default settings.
        final OlapCategoryHierarchyProperties hierarchyProperties = MdxCreateCategoryExpressionCompilerHelper.compileHierarchyProperties(context, id.asString(), null);
        // Two ranges are kept, one covering only the identifier and one covering the whole
        // statement, and both are passed to the instruction.
        final OlapInstrLocationRange idRange = createRange(parseId);
        final OlapInstrLocationRange locationRange = createRange(mdx);
        final boolean calculated = categoryMemberExpression.isCalculated();
        // A calculated member whose properties ask to add children fails with
        // CAT_CALC_WITH_CHILDREN; a member that is not calculated may add children.
        if (calculated && properties.addChildren()) {
            throw new OlapCompilationException(context, OlapErrorCode.CAT_CALC_WITH_CHILDREN, id.asString());
        }
        // Session scope is likewise refused only for calculated members; ordinary members may be
        // session scoped.
        if (calculated && categoryMemberExpression.isSessionScoped()) {
            throw new OlapCompilationException(context, OlapErrorCode.CAT_CALC_SESSION, id.asString());
        }
        // The session scope, dynamic evaluation and calculated flags all come from the member
        // expression, not from the enclosing statement.
        final OlapCreateCategoryMemberStatementInstr instr = new OlapCreateCategoryMemberStatementInstr(
            idRange,
            locationRange,
            categoryMemberExpression.isSessionScoped(),
            parseId,
            id,
            dynamicEvaluation,
            calculated,
            formula,
            properties,
            hierarchyProperties
        );
        return instr;
    }
}
