/*
 * Compiles a CREATE SET statement into an instruction that carries the target cube and set name,
 * the compiled set formula, the set's MDX text and the statement's display folder.
 */
package rallemex.dorvefen.olap.compiler.ast.create;

import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateSetStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.set.OlapCreateSetStatementInstr;

public class MdxCreateSetStatementExpressionCompiler
    extends MdxCreateStatementCompiler<MdxCreateSetStatementExpression> {
    @Override
    protected OlapCreateSetStatementInstr doCompile(final OlapCompilationContext context, final MdxCreateSetStatementExpression mdx) {
        final MdxSelectNamedSet setExpression = mdx.getSet();
        final String cube = setExpression.getCubeName();
        final String name = setExpression.getSetName();
        final OlapInstr formula = context.compile(setExpression.getFormula());
        // Session scope and dynamic evaluation are read from the statement itself, while the cube,
        // the name and the MDX text come from the named set inside it.
        final OlapCreateSetStatementInstr instr = new OlapCreateSetStatementInstr(
            createRange(mdx),
            cube,
            name,
            mdx.isSessionScoped(),
            mdx.isDynamicEvaluation(),
            setExpression.getMdx(),
            formula,
            mdx.getDisplayFolder()
        );
        return instr;
    }
}
