package rallemex.dorvefen.olap.eval.instr;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.exception.OlapErrorLocation;

/**
 * Where an instruction comes from: the whole MDX text with its hash, and the [from, to) offsets
 * of the instruction in it plus the line where it starts (1 based; -1 when unknown).
 */
public class OlapInstrLocationRange extends OlapErrorLocation {
    private static final long serialVersionUID = -6021407380436815046L;

    private final String mdx;
    private final String mdxHash;
    private final int from;
    private final int to;
    private final int lineNumber;

    public OlapInstrLocationRange(String mdx, String mdxHash, int from, int to, int lineNumber) {
        this.mdx = mdx;
        this.mdxHash = mdxHash;
        this.from = from;
        this.to = to;
        this.lineNumber = lineNumber;
    }

    public String mdx() {
        return mdx;
    }

    public String mdxHash() {
        return mdxHash;
    }

    public int from() {
        return from;
    }

    public int to() {
        return to;
    }

    public int lineNumber() {
        return lineNumber;
    }

    /**
     * The text of the instruction itself; the whole text when the offsets are unknown.
     */
    public String text() {
        // Offsets that do not fit the text fall back to the whole text instead of letting
        // substring throw. Examples are from = -1, or to = 12 on a 10 character text.
        if (from < 0 || to < from || to > mdx.length()) {
            return mdx;
        }
        return mdx.substring(from, to);
    }

    @Override
    public String asString(CdBabylonService babylonService) {
        // Unlike toString, this includes the instruction text; babylonService is not used.
        return "line " + lineNumber + " [" + from + ":" + to + "] " + text();
    }

    @Override
    public String toString() {
        // Leaves out the text, which can be the whole statement.
        return "[" + from + ":" + to + "] line " + lineNumber;
    }
}
