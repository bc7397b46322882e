package rallemex.dorvefen.olap.compiler.ast.create;

import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateCalcMemberStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.select.MdxCreateXyzExpressionPropertiesCompilerHelper;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.calcmember.OlapCreateCalcMemberStatementInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * Compiles a CREATE [SESSION] MEMBER statement: the member id, its formula and its cell properties.
 */
public class MdxCreateCalcMemberStatementCompiler extends MdxCreateStatementCompiler<MdxCreateCalcMemberStatementExpression> {
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxCreateCalcMemberStatementExpression mdx) {
        final MdxSelectCalcMember member = mdx.getMember();
        final MdxIdentifierExpression parseId = member.getId();
        final OlapEntityIdentifier id = createOlapIdentifier(parseId);
        final OlapInstr formula = context.compile(member.getFormula());
        // The properties are compiled after the formula and receive the member id as text.
        final OlapCellProperties properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(context, id.asString(), member.getProperties());
        // Two ranges are kept: the id alone and the whole statement. The parsed id travels with
        // the resolved one.
        return new OlapCreateCalcMemberStatementInstr(createRange(parseId), createRange(mdx), mdx.isSessionScoped(), parseId, id, formula, properties);
    }
}
