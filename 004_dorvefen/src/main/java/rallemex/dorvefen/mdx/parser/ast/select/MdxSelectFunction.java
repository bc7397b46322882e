package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * FUNCTION name(arg [AS type], ...) AS body of a WITH clause or CREATE FUNCTION statement. The body
 * is an MDX expression or a native body (MdxFunctionNativeBodyExpression).
 */
public class MdxSelectFunction extends MdxSelectWithClause {
    private final CdMdxToken function;
    private final CdMdxIdentifierToken name;
    private final List<CdMdxIdentifierToken> argNames;
    /**
     * Same order and length as argNames; an entry is null where the argument has no declared type.
     */
    private final List<CdMdxToken> argTypes;
    private final MdxExpression body;

    public MdxSelectFunction(CdMdxToken function, CdMdxIdentifierToken name, List<CdMdxIdentifierToken> argNames, List<CdMdxToken> argTypes, MdxExpression body) {
        this.function = function;
        this.name = name;
        this.argNames = argNames;
        this.argTypes = argTypes;
        this.body = body;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return function;
    }

    @Override
    public CdMdxToken getLastToken() {
        // The declaration ends where its body ends, so the last token comes from the body rather
        // than a stored token.
        return body.getLastToken();
    }

    public String getName() {
        return name.getIdentifier();
    }

    /**
     * The count comes from argNames; getArgType assumes argTypes has an entry at every one of
     * these indexes.
     */
    public int getArgCount() {
        return argNames.size();
    }

    public String getArgName(int index) {
        return argNames.get(index).getIdentifier();
    }

    /**
     * Null when the argument has no declared type.
     */
    @Nullable
    public CdMdxToken getArgType(int index) {
        return argTypes.get(index);
    }

    public MdxExpression getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Neither arguments nor body are rendered, so this text cannot be parsed back.
        return "FUNCTION " + getName() + "( ... ) AS ...";
    }
}
