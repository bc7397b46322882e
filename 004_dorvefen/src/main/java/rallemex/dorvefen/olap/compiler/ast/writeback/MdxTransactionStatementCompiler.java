package rallemex.dorvefen.olap.compiler.ast.writeback;

import rallemex.dorvefen.mdx.parser.ast.expression.writeback.MdxTransactionStatementExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.goodies.writeback.OlapTransactionInstr;

/**
 * Compiles a BEGIN, COMMIT or ROLLBACK [TRAN | TRANSACTION] statement: its first keyword is its type.
 */
public class MdxTransactionStatementCompiler extends MdxEntityCompiler<MdxTransactionStatementExpression> {
    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxTransactionStatementExpression mdx) {
        // The name of the first token's kind must match a Type constant exactly; valueOf throws
        // IllegalArgumentException otherwise.
        final OlapTransactionInstr.Type type = OlapTransactionInstr.Type.valueOf(mdx.getFirstToken().getKind().name());
        return new OlapTransactionInstr(createRange(mdx), type);
    }
}
