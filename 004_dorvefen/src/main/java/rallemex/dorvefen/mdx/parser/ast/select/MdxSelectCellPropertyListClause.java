/*
 * Represents a list of cell properties in a SELECT statement. It spans from the introducing
 * keyword token to the last token of the final property identifier.
 */
package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public class MdxSelectCellPropertyListClause extends MdxSelectEntity {

    private final CdMdxToken cellProperties;
    private final List<MdxIdentifierExpression> properties;

    public MdxSelectCellPropertyListClause(CdMdxToken cellProperties, List<MdxIdentifierExpression> properties) {
        this.cellProperties = cellProperties;
        this.properties = properties;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return cellProperties;
    }

    @Override
    public CdMdxToken getLastToken() {
        // Expects at least one property: an empty list makes get(-1) throw
        // IndexOutOfBoundsException, and a null list throws NullPointerException.
        MdxIdentifierExpression property = properties.get(properties.size() - 1);
        return property.getLastToken();
    }

    public List<MdxIdentifierExpression> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "CELL PROPERITIES ..."; //$NON-NLS-1$
    }
}
