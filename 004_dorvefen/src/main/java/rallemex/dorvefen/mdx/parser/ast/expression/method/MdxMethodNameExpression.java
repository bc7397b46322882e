package rallemex.dorvefen.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * Dotted method name, e.g. java.lang.Math.max; the parts are joined with dots.
 */
public class MdxMethodNameExpression extends MdxExpression {
    private final List<CdMdxIdentifierToken> parts;

    public MdxMethodNameExpression(List<CdMdxIdentifierToken> parts) {
        this.parts = parts;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    /**
     * parts must be non-empty, or this call and doGetLastToken throw IndexOutOfBoundsException.
     */
    @Override
    public CdMdxToken getFirstToken() {
        return parts.get(0);
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return parts.get(parts.size() - 1);
    }

    /**
     * Parts are joined with dots, e.g. java, lang, Math and max give "java.lang.Math.max".
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();
        for (CdMdxIdentifierToken part : parts) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part.getIdentifier());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getName();
    }
}
