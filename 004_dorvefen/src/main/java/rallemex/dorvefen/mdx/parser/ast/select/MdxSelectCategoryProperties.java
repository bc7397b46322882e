package rallemex.dorvefen.mdx.parser.ast.select;

import java.util.List;

/**
 * Properties of a category member or category hierarchy.
 */
public class MdxSelectCategoryProperties extends MdxSelectMemberProperties<MdxSelectCategoryProperty> {
    /**
     * Restricted to category properties, so calculated member properties cannot be mixed in.
     */
    public MdxSelectCategoryProperties(List<MdxSelectCategoryProperty> properties) {
        super(properties);
    }
}
