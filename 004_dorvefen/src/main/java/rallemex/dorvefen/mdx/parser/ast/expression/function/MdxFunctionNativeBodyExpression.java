package rallemex.dorvefen.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Body of a native function: a multi-line block comment whose first line names the module (e.g.
 * JAVA). The function name and parameters are kept alongside for code generation.
 */
public class MdxFunctionNativeBodyExpression extends MdxExpression {
    private final boolean withFunction;
    private final CdMdxIdentifierToken functionName;
    private final List<CdMdxIdentifierToken> argNames;
    private final List<CdMdxToken> argTypes;
    /**
     * The native source is one comment token, so its text is never parsed as MDX.
     */
    private final CdMdxToken body;

    /**
     * argTypes is parallel to argNames and holds null where a parameter has no declared type.
     */
    public MdxFunctionNativeBodyExpression(boolean withFunction, CdMdxIdentifierToken functionName, List<CdMdxIdentifierToken> argNames, List<CdMdxToken> argTypes, CdMdxToken body) {
        this.withFunction = withFunction;
        this.functionName = functionName;
        this.argNames = argNames;
        this.argTypes = argTypes;
        this.body = body;
    }

    /**
     * There are no children, so tree walks never enter the native code.
     */
    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    /**
     * The span covers only the comment token, not the function name or the parameters kept here.
     */
    @Override
    public CdMdxToken getFirstToken() {
        return body;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return body;
    }

    /**
     * Returns itself so that callers holding this node can reach the native source directly.
     */
    @Nullable
    @Override
    public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
        return this;
    }

    public boolean isWithFunction() {
        return withFunction;
    }

    public String getFunctionName() {
        return functionName.getIdentifier();
    }

    /**
     * The count comes from argNames, and argTypes must have the same size, or getFunctionArgType
     * throws IndexOutOfBoundsException.
     */
    public int getFunctionArgCount() {
        return argNames.size();
    }

    /**
     * The index runs from 0 to getFunctionArgCount() - 1.
     */
    public String getFunctionArgName(int index) {
        return argNames.get(index).getIdentifier();
    }

    /**
     * Null when the parameter declared no type; identifier tokens give their identifier and other
     * tokens their raw text.
     */
    @Nullable
    public String getFunctionArgType(int index) {
        CdMdxToken type = argTypes.get(index);
        if (type == null) {
            return null;
        }
        return type instanceof CdMdxIdentifierToken ? ((CdMdxIdentifierToken) type).getIdentifier() : type.getLexeme();
    }

    /**
     * The comment text including its opening and closing marks.
     */
    public String getBody() {
        return body.getLexeme();
    }

    @Override
    public String toString() {
        return getFunctionName() + "( ... ) AS /* native */";
    }
}
