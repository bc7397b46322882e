package rallemex.dorvefen.mdx.parser.ast.expression.operator;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefix operator call: -x, +x, NOT x.
 */
public class MdxUnaryOperatorCallExpression extends MdxOperatorCallExpression {
    private final MdxExpression operand;

    /**
     * Prefix operators are one token, so there is never a second operator token.
     */
    public MdxUnaryOperatorCallExpression(CdMdxToken operator, MdxExpression operand) {
        super(operator, null);
        this.operand = operand;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(operand);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return token1;
    }

    /**
     * The span runs from the operator to the end of the operand, e.g. from NOT to x in NOT x.
     */
    @Override
    protected CdMdxToken doGetLastToken() {
        return operand.getLastToken();
    }

    public MdxExpression operand() {
        return operand;
    }
}
