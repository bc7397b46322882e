package rallemex.dorvefen.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Method call or field access on the value of an expression, e.g. x->toUpperCase().
 */
public class MdxObjectMethodCallExpression extends MdxMethodCallExpression {
    private final MdxExpression thisObject;

    public MdxObjectMethodCallExpression(MdxExpression thisObject, MdxMethodNameExpression name, @Nullable CdMdxToken tkOpenParen, List<MdxMethodArgExpression> args, @Nullable CdMdxToken tkCloseParen) {
        super(name, tkOpenParen, args, tkCloseParen);
        this.thisObject = thisObject;
    }

    /**
     * The receiver comes first, then the arguments in order; the method name is not a child.
     */
    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(thisObject);
        children.addAll(args);
        return children;
    }

    /**
     * The span starts at the receiver, e.g. at x in x->toUpperCase().
     */
    @Override
    public CdMdxToken getFirstToken() {
        return thisObject.getFirstToken();
    }

    public MdxExpression getThisObject() {
        return thisObject;
    }
}
