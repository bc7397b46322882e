/*
 * Represents an operator call with a left and a right operand in the MDX syntax tree. The operator
 * token and an optional second token go to the parent class, while the two operands set the node's
 * source span and make up its children.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.operator;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxBinaryOperatorCallExpression extends MdxOperatorCallExpression {
    private final MdxExpression left;
    private final MdxExpression right;

    public MdxBinaryOperatorCallExpression(CdMdxToken operator, MdxExpression left, MdxExpression right) {
        this(operator, null, left, right);
    }


    /**
     * Accepts an optional second operator token; the one-token constructor passes null here.
     */
    public MdxBinaryOperatorCallExpression(CdMdxToken token1, @Nullable CdMdxToken token2, MdxExpression left, MdxExpression right) {
        super(token1, token2);
        this.left = left;
        this.right = right;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Builds a new list on each call, always ordered left then right.
        List<MdxExpression> children = new ArrayList<>();
        children.add(left);
        children.add(right);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return left.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return right.getLastToken();
    }

    public MdxExpression left() {
        return left;
    }

    public MdxExpression right() {
        return right;
    }
}
