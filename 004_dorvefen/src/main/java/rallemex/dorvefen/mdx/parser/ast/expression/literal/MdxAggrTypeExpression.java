package rallemex.dorvefen.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * An aggregation type keyword (e.g. AGGR_SUM) given as a property value.
 */
public class MdxAggrTypeExpression extends MdxExpression {
    /**
     * A single token that is both the first and the last token of this node.
     */
    private final CdMdxToken token;

    public MdxAggrTypeExpression(CdMdxToken token) {
        this.token = token;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return token;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return token;
    }

    @Override
    public String toString() {
        // Prints the keyword as it was written in the source.
        return token.getLexeme();
    }
}
