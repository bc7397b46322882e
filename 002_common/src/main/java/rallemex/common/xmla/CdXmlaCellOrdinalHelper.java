package rallemex.common.xmla;

/**
 * The XMLA ordinal of a cell from its coordinates on the axes: the first axis varies fastest,
 * ordinal = c0 + c1 * n0 + c2 * n0 * n1 + ... (ni the number of positions of the axis i).
 */
public class CdXmlaCellOrdinalHelper {

    private final int[] axisLengths;

    public CdXmlaCellOrdinalHelper(final int[] axisLengths) {
        this.axisLengths = axisLengths;
    }

    /**
     * E.g. axis lengths {3, 4} and coordinates {2, 1} give 2 + 1*3 = 5. The length of the last
     * axis never affects the result.
     */
    public int computeCellOrdinal(final int[] coordinates) {
        int ordinal = 0;
        int factor = 1;
        for (int i = 0; i < coordinates.length; i++) {
            ordinal += coordinates[i] * factor;
            factor *= axisLengths[i];
        }
        return ordinal;
    }
}
