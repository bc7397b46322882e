/*
 * Compiles a method call or field access on the value of another expression into a Java object
 * method call instruction.
 */
package rallemex.dorvefen.olap.compiler.ast.method;

import rallemex.common.classes.CdClassRepository;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxObjectMethodCallExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.method.OlapJavaObjectMethodCallInstr;
import rallemex.dorvefen.olap.eval.method.OlapMethodCallArgInstr;

public class MdxObjectMethodCallExpressionCompiler extends MdxEntityCompiler<MdxObjectMethodCallExpression> {
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxObjectMethodCallExpression mdx) {
        final CdClassRepository classRepository = context.getClassRepository();
        final MdxExpression currentObject = mdx.getThisObject();
        // The receiver is compiled before the arguments, so any error in it is raised first.
        final OlapInstr thisObject = context.compile(currentObject);
        final OlapMethodCallArgInstr[] args = compileMethodCallArgs(context, mdx);
        // Unlike a module call, no factory lookup or name check happens here: the method name, the
        // field flag and the class repository go straight into the instruction.
        return new OlapJavaObjectMethodCallInstr(
            createRange(mdx),
            thisObject,
            classRepository,
            mdx.getMethodName().getName(),
            mdx.isField(),
            args
        );
    }
}
