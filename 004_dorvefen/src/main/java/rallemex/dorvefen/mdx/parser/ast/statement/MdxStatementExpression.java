package rallemex.dorvefen.mdx.parser.ast.statement;

import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

/**
 * A top-level statement of a script (SELECT, CREATE, DRILLTHROUGH, ...).
 */
public abstract class MdxStatementExpression extends MdxExpression {
    /**
     * Protected: only subclasses create statements.
     */
    protected MdxStatementExpression() {
    }
}
