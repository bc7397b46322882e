/*
 * Represents a brace-delimited set in the MDX syntax tree. It spans from its opening token to its
 * closing token and exposes its member expressions as children.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.set;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MdxSetExpression extends MdxExpression {

    private final CdMdxToken open;
    private final CdMdxToken close;
    private final List<MdxExpression> exprs;

    public MdxSetExpression(CdMdxToken open, CdMdxToken close, List<MdxExpression> exprs) {
        this.open = open;
        this.close = close;
        // A null list becomes an empty immutable list, so exprs is never null and both getChildren
        // and getExprs can iterate it without a check.
        this.exprs = exprs == null ? Collections.emptyList() : exprs;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Copies the members into a new list, so callers may change the result without altering
        // exprs.
        List<MdxExpression> children = new ArrayList<MdxExpression>();
        for(MdxExpression expr : this.exprs) {
            children.add(expr);
        }
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return open;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return close;
    }
    
    public List<MdxExpression> getExprs() {
        return exprs;
    }

    @Override
    public String toString() {
        return "{ ... }"; //$NON-NLS-1$
    }
}
