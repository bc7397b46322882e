package rallemex.dorvefen.mdx.parser.ast.select;

import java.util.List;

/**
 * Properties of a calculated member or measure (CAPTION, FORMAT_STRING, SOLVE_ORDER, ...).
 */
public class MdxSelectCalcMemberProperties extends MdxSelectMemberProperties<MdxSelectMemberProperty> {
    /**
     * Restricted to plain member properties, so category properties cannot be mixed in.
     */
    public MdxSelectCalcMemberProperties(List<MdxSelectMemberProperty> properties) {
        super(properties);
    }
}
