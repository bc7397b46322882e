/*
 * Represents a dimension properties list in a SELECT statement. Its span starts at the keyword
 * token and ends at the last token of the final property identifier, and MdxSelectExtraAxisClause
 * ends its own span with it when one is present.
 */
package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxSelectDimensionPropertyListClause extends MdxSelectEntity {

    private final CdMdxToken dimensionProperties;
    private final List<MdxIdentifierExpression> properties;

    public MdxSelectDimensionPropertyListClause(CdMdxToken dimensionProperties,
            List<MdxIdentifierExpression> properties) {
        this.dimensionProperties = dimensionProperties;
        this.properties = properties;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return dimensionProperties;
    }

    @Override
    public CdMdxToken getLastToken() {
        // Requires a non-empty list, because an empty one makes get(-1) throw
        // IndexOutOfBoundsException.
        MdxIdentifierExpression property = properties.get(properties.size() - 1);
        return property.getLastToken();
    }

    public List<MdxIdentifierExpression> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "DIMENSION PROPERTIES ..."; //$NON-NLS-1$
    }
}
