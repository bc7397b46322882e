package rallemex.dorvefen.mdx.parser.ast.expression.id;

import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Name of a named set: [Set] or [Cube].[Set].
 */
public class MdxNamedSetIdentifierExpression extends MdxIdentifierExpression {
    public MdxNamedSetIdentifierExpression(List<CdMdxIdentifierToken> parts) {
        super(parts);
    }

    /**
     * With two or more parts the first part names the cube; a single part yields null.
     */
    @Nullable
    public String getCubeName() {
        return getPartCount() > 1 ? getPart(0).getIdentifier() : null;
    }

    /**
     * The last part is always the set name, whether or not a cube is given.
     */
    public String getSetName() {
        return getLastPartAsString();
    }
}
