package rallemex.dorvefen.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * One argument of a method call with its position.
 */
public class MdxMethodArgExpression extends MdxExpression {
    /**
     * The argument's position in the call, stored because this wrapper, not the bare argument, is
     * the child of the call.
     */
    private final int index;
    private final MdxExpression arg;

    public MdxMethodArgExpression(int index, MdxExpression arg) {
        this.index = index;
        this.arg = arg;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(arg);
        return children;
    }

    /**
     * The span equals that of the wrapped argument, so separating commas are never included.
     */
    @Override
    public CdMdxToken getFirstToken() {
        return arg.getFirstToken();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return arg.getLastToken();
    }

    public int getIndex() {
        return index;
    }

    public MdxExpression getArg() {
        return arg;
    }
}
