package rallemex.common.mdx.scanner;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdErrorLocation;

/**
 * A position in an MDX text: offset (0 based) and length of the token, line and column (1 based).
 */
public record CdMdxLocation(String mdx, String mdxHash, int offset, int length, int lineNumber, int column)
        implements CdErrorLocation {

    public int endOffset() {
        // Exclusive end, e.g. offset 10, length 3 gives 13.
        return offset + length;
    }

    @Override
    public String asString(final CdBabylonService babylon) {
        // Line and column only, without the offset shown by toString.
        return "line:" + lineNumber + " column:" + column;
    }

    @Override
    public String toString() {
        return "[line:" + lineNumber + " column:" + column + " offset:" + offset + "]";
    }
}
