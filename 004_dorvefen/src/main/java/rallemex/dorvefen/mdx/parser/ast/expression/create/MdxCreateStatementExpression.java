package rallemex.dorvefen.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;

/**
 * CREATE statement; the span starts at the CREATE keyword.
 */
public abstract class MdxCreateStatementExpression extends MdxStatementExpression {
    /**
     * Subclasses supply only the last token; the first is always the CREATE keyword, whatever
     * follows it.
     */
    protected final CdMdxToken createToken;

    protected MdxCreateStatementExpression(CdMdxToken createToken) {
        this.createToken = createToken;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return createToken;
    }
}
