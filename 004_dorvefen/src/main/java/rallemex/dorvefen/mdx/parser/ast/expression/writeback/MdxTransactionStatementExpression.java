/*
 * Represents a transaction statement as a leaf of the MDX syntax tree. It holds only the two
 * tokens that bound it, reports no children, and returns those tokens as its first and last.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.writeback;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.Collections;
import java.util.List;

public class MdxTransactionStatementExpression extends MdxStatementExpression {
    
    private final CdMdxToken firstToken;
    private final CdMdxToken lastToken;
    
    public MdxTransactionStatementExpression(CdMdxToken firstToken, CdMdxToken lastToken) {
        this.firstToken = firstToken;
        this.lastToken = lastToken;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // No sub-expressions are recorded, so a traversal through getChildren stops at this node.
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return this.firstToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return this.lastToken;
    }
}
