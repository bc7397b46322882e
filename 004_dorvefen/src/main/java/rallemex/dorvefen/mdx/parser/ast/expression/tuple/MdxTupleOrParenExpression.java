package rallemex.dorvefen.mdx.parser.ast.expression.tuple;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * "( a, b, ... )": a tuple, or a parenthesized expression when there is a single item.
 */
public class MdxTupleOrParenExpression extends MdxExpression {
    private final CdMdxToken open;
    private final CdMdxToken close;
    private final List<MdxExpression> exprs;

    public MdxTupleOrParenExpression(CdMdxToken open, CdMdxToken close, List<MdxExpression> exprs) {
        this.open = open;
        this.close = close;
        this.exprs = exprs;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Returns a copy, so changing the returned list leaves exprs untouched.
        return new ArrayList<>(exprs);
    }

    @Override
    public CdMdxToken getFirstToken() {
        return open;
    }

    /**
     * The span includes both parentheses.
     */
    @Override
    protected CdMdxToken doGetLastToken() {
        return close;
    }

    public List<MdxExpression> getExprs() {
        return exprs;
    }

    /**
     * Only exactly one item counts as parentheses; an empty list and two or more items are tuples.
     */
    public boolean isParen() {
        return exprs.size() == 1;
    }

    @Override
    public String toString() {
        return "( ... )";
    }
}
