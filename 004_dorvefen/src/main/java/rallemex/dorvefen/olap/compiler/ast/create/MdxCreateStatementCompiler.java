package rallemex.dorvefen.olap.compiler.ast.create;

import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateStatementExpression;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;

/**
 * Compiler of a CREATE statement.
 */
public abstract class MdxCreateStatementCompiler<T extends MdxCreateStatementExpression> extends MdxEntityCompiler<T> {
}
