package rallemex.dorvefen.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE [SESSION] FUNCTION name(args) AS body.
 */
public class MdxCreateFunctionStatementExpression extends MdxCreateStatementExpression {
    private final boolean sessionScoped;
    private final MdxSelectFunction function;

    public MdxCreateFunctionStatementExpression(CdMdxToken createToken, boolean sessionScoped, MdxSelectFunction function) {
        super(createToken);
        this.sessionScoped = sessionScoped;
        this.function = function;
    }

    /**
     * The span ends where the function definition ends; the start is always the CREATE keyword
     * kept by the parent class.
     */
    @Override
    protected CdMdxToken doGetLastToken() {
        return function.getLastToken();
    }

    /**
     * Only the body is a child, so tree walks never visit the function name or its parameters as
     * expressions.
     */
    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(function.getBody());
        return children;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public MdxSelectFunction getFunction() {
        return function;
    }

    /**
     * This is a label only: it never shows SESSION or the arguments.
     */
    @Override
    public String toString() {
        return "CREATE FUNCTION " + function.getName();
    }
}
