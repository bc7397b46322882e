package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;

/**
 * One "name = value" property after a calculated member formula, e.g. FORMAT_STRING = '#,##0'.
 */
public class MdxSelectMemberProperty extends MdxSelectEntity {
    private final MdxIdentifierExpression name;
    private final MdxExpression value;

    public MdxSelectMemberProperty(MdxIdentifierExpression name, MdxExpression value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public CdMdxToken getFirstToken() {
        // The span runs from the name's first token to the value's last, so it covers the "="
        // between them.
        return name.getFirstToken();
    }

    @Override
    public CdMdxToken getLastToken() {
        return value.getLastToken();
    }

    public MdxIdentifierExpression getName() {
        return name;
    }

    /**
     * The property name without delimiters, e.g. FORMAT_STRING for [FORMAT_STRING].
     */
    public String getResolvedName() {
        // Only the last part of the identifier is used, so a qualified name resolves like its
        // final part.
        return name.getLastPartAsString();
    }

    public MdxExpression getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getResolvedName() + " = ...";
    }
}
