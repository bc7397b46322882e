/*
 * Compiles a call on a named module into an instruction built by that module's factory from the
 * context, and fails when the context has no factory for the module.
 */
package rallemex.dorvefen.olap.compiler.ast.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxModuleMethodCallExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.method.OlapMethodCallArgInstr;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;

public class MdxModuleMethodCallExpressionCompiler extends MdxEntityCompiler<MdxModuleMethodCallExpression> {
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxModuleMethodCallExpression mdx) {
        final CdMdxToken moduleToken = mdx.getModuleToken();
        final String lexeme = moduleToken.getLexeme();
        // The module name is the module token's lexeme with its last character dropped, so a
        // lexeme of n characters gives its first n-1.
        final String moduleName = lexeme.substring(0, lexeme.length() - 1);
        final OlapModuleMethodCallInstrFactory moduleFactory = context.lookupModuleMethods(moduleName);
        // When no factory is found, the name J gets JAVA_MODULE_NOT_ACTIVE, which tells that
        // module apart from any other unknown name; all other names get
        // METHOD_MODULE_NAME_INVALID.
        if (moduleFactory == null) {
            if ("J".equals(moduleName)) {
                throw new OlapCompilationException(context, OlapErrorCode.JAVA_MODULE_NOT_ACTIVE, moduleName);
            }
            throw new OlapCompilationException(context, OlapErrorCode.METHOD_MODULE_NAME_INVALID, moduleName);
        }
        // Arguments are compiled only after the module is found, so an unknown module is reported
        // before any argument error.
        final OlapMethodCallArgInstr[] args = compileMethodCallArgs(context, mdx);
        return moduleFactory.create(context, createRange(mdx), mdx.getMethodName().getName(), mdx.isField(), args);
    }
}
