package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;

/**
 * Name of an axis after ON: COLUMNS, ROWS, PAGES, ..., AXIS(n) or a plain number. The tidy
 * paging axis (ON PAGING) carries no ordinal.
 */
public class MdxSelectAxisName extends MdxSelectEntity {
    /**
     * Indexed by ordinal: 0 is COLUMNS, 1 is ROWS and so on up to 4 for CHAPTERS.
     */
    public static final String[] NAMES = {"COLUMNS", "ROWS", "PAGES", "SECTIONS", "CHAPTERS"};

    private final CdMdxToken firstToken;
    private final CdMdxToken lastToken;
    private final int ordinal;
    private final boolean tidyPaging;

    public MdxSelectAxisName(CdMdxToken firstToken, CdMdxToken lastToken, int ordinal, boolean tidyPaging) {
        this.firstToken = firstToken;
        this.lastToken = lastToken;
        this.ordinal = ordinal;
        this.tidyPaging = tidyPaging;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return firstToken;
    }

    /**
     * The last token is stored directly, since AXIS(n) spans several tokens.
     */
    @Override
    public CdMdxToken getLastToken() {
        return lastToken;
    }

    /**
     * 0 for COLUMNS, 1 for ROWS, ...; -1 for the tidy paging axis.
     */
    public int getOrdinal() {
        return ordinal;
    }

    public boolean isTidyPaging() {
        return tidyPaging;
    }

    @Override
    public String toString() {
        // Checked first because the tidy paging ordinal is -1, which would fail as an index into
        // NAMES.
        if (tidyPaging) {
            return "PAGING";
        }
        // Ordinals past the named axes print in AXIS form, e.g. 5 gives "AXIS(5)".
        return ordinal < NAMES.length ? NAMES[ordinal] : "AXIS(" + ordinal + ")";
    }
}
