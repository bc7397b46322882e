package rallemex.common.mdx.scanner;

import java.io.Serializable;

/**
 * A token of an MDX text: its kind, its text as written (lexeme) and its location.
 */
public class CdMdxToken implements Serializable {
    private static final long serialVersionUID = -2425000958826331706L;

    /**
     * Tokens are contiguous substrings of the text, so joining the lexemes of all tokens returned
     * by scan() rebuilds the text.
     */
    private final CdMdxTokenKind kind;
    private final String lexeme;
    private final CdMdxLocation location;

    public CdMdxToken(final CdMdxTokenKind kind, final String lexeme, final CdMdxLocation location) {
        this.kind = kind;
        this.lexeme = lexeme;
        this.location = location;
    }

    public CdMdxTokenKind getKind() {
        return kind;
    }

    public boolean is(final CdMdxTokenKind kind) {
        // Kinds are enum constants, so == is enough.
        return this.kind == kind;
    }

    public String getLexeme() {
        return lexeme;
    }

    /**
     * True when the lexeme is the given text, ignoring the case (e.g. soft keywords).
     */
    public boolean isLexeme(final String text) {
        // Case insensitive, so isLexeme("select") matches a lexeme written "Select".
        return lexeme.equalsIgnoreCase(text);
    }

    public CdMdxLocation getLocation() {
        return location;
    }

    /**
     * The whole MDX text the token comes from.
     */
    public String getMdx() {
        return location.mdx();
    }

    public String getMdxHash() {
        return location.mdxHash();
    }

    public int getStartOffset() {
        // Offsets are char positions within getMdx(), 0 based, while lines and columns are 1
        // based.
        return location.offset();
    }

    /**
     * Exclusive.
     */
    public int getEndOffset() {
        return location.endOffset();
    }

    public int getLineNumber() {
        return location.lineNumber();
    }

    public int getColumn() {
        return location.column();
    }

    /**
     * Blanks, end of lines and comments.
     */
    public boolean isInvisible() {
        return kind.isInvisible();
    }

    public boolean isKeyword() {
        return kind.isKeyword();
    }

    @Override
    public String toString() {
        return kind + "[" + lexeme + "]" + location;
    }
}
