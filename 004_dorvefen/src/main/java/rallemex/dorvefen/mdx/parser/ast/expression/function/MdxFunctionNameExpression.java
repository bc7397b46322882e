package rallemex.dorvefen.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * A known function name written without parentheses where a value is expected, e.g.
 * AGGREGATION = Sum.
 */
public class MdxFunctionNameExpression extends MdxExpression {
    /**
     * A single token that is both the first and the last token of this node.
     */
    private final CdMdxIdentifierToken tkName;

    public MdxFunctionNameExpression(CdMdxIdentifierToken tkName) {
        this.tkName = tkName;
    }

    /**
     * A bare name is a leaf: it has no arguments to visit.
     */
    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return tkName;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return tkName;
    }

    /**
     * toString prints this same identifier, so both give the name without any call syntax.
     */
    public String getName() {
        return tkName.getIdentifier();
    }

    @Override
    public String toString() {
        return getName();
    }
}
