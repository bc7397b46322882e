package rallemex.dorvefen.mdx.parser.ast.select;

import java.io.Serializable;

/**
 * What the SELECT statement asked for, as kept with its result.
 */
public class MdxSelectQueryInfo implements Serializable {
    /**
     * Fixed so stored results stay readable; changing it or the fields makes earlier serialized
     * instances fail to load.
     */
    private static final long serialVersionUID = -3561794082349117153L;

    private final int specifiedAxisCount;

    public MdxSelectQueryInfo(int specifiedAxisCount) {
        // Taken as given: no range check, so zero or a negative count is kept as is.
        this.specifiedAxisCount = specifiedAxisCount;
    }

    /**
     * Number of axes written in the statement, slicer not included.
     */
    public int getSpecifiedAxisCount() {
        return specifiedAxisCount;
    }
}
