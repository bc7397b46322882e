package rallemex.common.mdx.scanner;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxDelimitedIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxKeywordToken;
import rallemex.common.mdx.scanner.token.CdMdxNumberToken;
import rallemex.common.mdx.scanner.token.CdMdxPreProcessorToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an MDX text into tokens, the invisible ones (blanks, end of lines, comments) included:
 * <ul>
 * <li>regular identifiers (a letter or '_' then letters, digits, '_' or '$') and keywords,</li>
 * <li>[delimited identifiers] (']]' for a ']') and keys &amp;[Key],</li>
 * <li>numbers: 12 (long), 1.5 .5 1e3 1.5E-2 (double),</li>
 * <li>strings 'abc' and "abc" (the quote doubled within),</li>
 * <li>operators . , ; : ( ) { } + - * / ^ = &lt;&gt; &lt; &lt;= &gt; &gt;= || :=,</li>
 * <li>comments // and -- (to the end of the line) and &#47;* ... *&#47;,</li>
 * <li>annotations @Name, parameters $Name and pre-processor directives #IF #ELSE #ENDIF #FOREACH #ENDFOREACH,</li>
 * <li>modules of method calls: the name and its '!' (J!java.lang.Math.max(1, 2)).</li>
 * </ul>
 * Lines and columns are 1 based; "\r\n", "\n" and "\r" are end of lines.
 */
public class CdMdxScanner {

    /**
     * These fields are reset by every scan call, so one scanner instance must not scan two texts
     * at the same time.
     */
    private String mdx;
    private String mdxHash;
    private int pos;
    private int line;
    private int lineStart;

    public CdMdxScanner() {
    }

    /**
     * All the tokens of the text, invisible ones included.
     */
    public List<CdMdxToken> scan(final String mdx, final String mdxHash) throws CdMdxScannerException {
        this.mdx = mdx;
        this.mdxHash = mdxHash;
        this.pos = 0;
        this.line = 1;
        this.lineStart = 0;
        final List<CdMdxToken> tokens = new ArrayList<>();
        // Every next() call consumes at least one character or throws, so this loop ends. An empty
        // text gives an empty list.
        while (pos < mdx.length()) {
            tokens.add(next());
        }
        return tokens;
    }

    /**
     * The visible tokens only.
     */
    public List<CdMdxToken> scanVisible(final String mdx, final String mdxHash) throws CdMdxScannerException {
        final List<CdMdxToken> tokens = scan(mdx, mdxHash);
        tokens.removeIf(CdMdxToken::isInvisible);
        return tokens;
    }

    private CdMdxToken next() throws CdMdxScannerException {
        final int start = pos;
        final char c = mdx.charAt(pos);

        // A "\r\n" pair is a single EOL token. The line counter moves only after the token is
        // built, so the EOL token sits on the line it ends.
        if (c == '\r' || c == '\n') {
            pos += (c == '\r' && peek(1) == '\n') ? 2 : 1;
            final CdMdxToken eol = simple(CdMdxTokenKind.EOL, start);
            line++;
            lineStart = pos;
            return eol;
        }
        // The run stops before '\r' and '\n' so that end of lines stay separate EOL tokens and are
        // counted as lines.
        if (Character.isWhitespace(c)) {
            while (pos < mdx.length() && Character.isWhitespace(mdx.charAt(pos)) && mdx.charAt(pos) != '\r' && mdx.charAt(pos) != '\n') {
                pos++;
            }
            return simple(CdMdxTokenKind.WHITESPACE, start);
        }
        // Comments are tested before numbers and operators, so "1--2" is 1 followed by a comment,
        // not two minus signs. The comment stops before the end of line.
        if ((c == '/' && peek(1) == '/') || (c == '-' && peek(1) == '-')) {
            while (pos < mdx.length() && mdx.charAt(pos) != '\r' && mdx.charAt(pos) != '\n') {
                pos++;
            }
            return simple(CdMdxTokenKind.SINGLE_LINE_COMMENT, start);
        }
        if (c == '/' && peek(1) == '*') {
            return multiLineComment(start);
        }
        if (isIdentifierStart(c)) {
            pos++;
            while (pos < mdx.length() && isIdentifierPart(mdx.charAt(pos))) {
                pos++;
            }
            // A name directly followed by '!' is a MODULE whose lexeme includes the '!'. This is
            // tested before the keyword lookup, so "SELECT!" is a module too.
            if (peek(0) == '!') {
                pos++;
                return simple(CdMdxTokenKind.MODULE, start);
            }
            final String lexeme = mdx.substring(start, pos);
            final CdMdxTokenKind keyword = CdMdxTokenKind.keyword(lexeme);
            return keyword != null
                    ? new CdMdxKeywordToken(keyword, lexeme, location(start))
                    : new CdMdxRegularIdentifierToken(lexeme, location(start));
        }
        if (c == '[') {
            return delimitedIdentifier(start, false);
        }
        // '&' is only valid as the start of a key &[...]; anywhere else it is an error.
        if (c == '&') {
            if (peek(1) != '[') {
                throw error(start, CdMdxErrorCode.SCAN_INVALID_AMP_DELIMITED_ID_START);
            }
            pos++;
            return delimitedIdentifier(start, true);
        }
        // ".5" is a number, while a '.' not followed by a digit falls through to the DOT operator.
        // This test must stay before operator().
        if (isDigit(c) || (c == '.' && isDigit(peek(1)))) {
            return number(start);
        }
        if (c == '\'' || c == '"') {
            return string(start, c);
        }
        if (c == '@' || c == '$') {
            pos++;
            // The name must start right after '@' or '$', so "$1" and a lone "@" are errors.
            if (!isIdentifierStart(peek(0))) {
                throw error(start, c == '@' ? CdMdxErrorCode.SCAN_INVALID_ANNOTATION : CdMdxErrorCode.SCAN_INVALID_PARAM);
            }
            while (pos < mdx.length() && isIdentifierPart(mdx.charAt(pos))) {
                pos++;
            }
            return simple(c == '@' ? CdMdxTokenKind.ANNOTATION : CdMdxTokenKind.PARAM, start);
        }
        if (c == '#') {
            pos++;
            while (pos < mdx.length() && isIdentifierPart(mdx.charAt(pos))) {
                pos++;
            }
            // The name after '#' is matched case insensitively. An unknown name, or no name at
            // all, is an error.
            final CdMdxPreProcessorTokenKind ppKind = CdMdxPreProcessorTokenKind.fromName(mdx.substring(start + 1, pos));
            if (ppKind == null) {
                throw error(start, CdMdxErrorCode.SCAN_INVALID_PREPROCESSOR, mdx.substring(start, pos));
            }
            return new CdMdxPreProcessorToken(ppKind, mdx.substring(start, pos), location(start));
        }
        return operator(start, c);
    }

    private CdMdxToken operator(final int start, final char c) throws CdMdxScannerException {
        // n is '\0' at the end of the text, which matches none of the second characters tested
        // below.
        final char n = peek(1);
        final CdMdxTokenKind kind;
        int length = 1;
        switch (c) {
            case '.': kind = CdMdxTokenKind.DOT; break;
            case ',': kind = CdMdxTokenKind.COMMA; break;
            case ';': kind = CdMdxTokenKind.SEMICOLON; break;
            case '(': kind = CdMdxTokenKind.OPEN_PAREN; break;
            case ')': kind = CdMdxTokenKind.CLOSE_PAREN; break;
            case '{': kind = CdMdxTokenKind.OPEN_BRACE; break;
            case '}': kind = CdMdxTokenKind.CLOSE_BRACE; break;
            case '+': kind = CdMdxTokenKind.PLUS; break;
            case '-': kind = CdMdxTokenKind.MINUS; break;
            case '*': kind = CdMdxTokenKind.STAR; break;
            case '/': kind = CdMdxTokenKind.SLASH; break;
            case '^': kind = CdMdxTokenKind.CARET; break;
            case '=': kind = CdMdxTokenKind.EQ; break;
            case ':':
                if (n == '=') {
                    kind = CdMdxTokenKind.ASSIGN;
                    length = 2;
                } else {
                    kind = CdMdxTokenKind.RANGE;
                }
                break;
            case '<':
                if (n == '>') {
                    kind = CdMdxTokenKind.NE;
                    length = 2;
                } else if (n == '=') {
                    kind = CdMdxTokenKind.LE;
                    length = 2;
                } else {
                    kind = CdMdxTokenKind.LT;
                }
                break;
            case '>':
                if (n == '=') {
                    kind = CdMdxTokenKind.GE;
                    length = 2;
                } else {
                    kind = CdMdxTokenKind.GT;
                }
                break;
            case '|':
                // A single '|' is not an operator; only "||" is.
                if (n != '|') {
                    throw error(start, CdMdxErrorCode.SCAN_UNSUPPORTED_CHAR, String.valueOf(c));
                }
                kind = CdMdxTokenKind.CONCAT;
                length = 2;
                break;
            default:
                throw error(start, CdMdxErrorCode.SCAN_UNSUPPORTED_CHAR, String.valueOf(c));
        }
        pos += length;
        return simple(kind, start);
    }

    private CdMdxToken multiLineComment(final int start) throws CdMdxScannerException {
        final int startLine = line;
        final int startColumn = start - lineStart + 1;
        pos += 2;
        while (true) {
            if (pos >= mdx.length()) {
                throw error(start, CdMdxErrorCode.SCAN_INVALID_MULTI_LINE_COMMENT_END);
            }
            final char c = mdx.charAt(pos);
            if (c == '*' && peek(1) == '/') {
                pos += 2;
                break;
            }
            pos++;
            // '\r' counts as a line only when no '\n' follows it, so "\r\n" advances the line
            // once.
            if (c == '\n' || (c == '\r' && peek(0) != '\n')) {
                line++;
                lineStart = pos;
            }
        }
        final CdMdxLocation location = new CdMdxLocation(mdx, mdxHash, start, pos - start, startLine, startColumn);
        return new CdMdxToken(CdMdxTokenKind.MULTI_LINE_COMMENT, mdx.substring(start, pos), location);
    }

    /**
     * pos is on the '['; start is on the '&amp;' for a key.
     */
    private CdMdxToken delimitedIdentifier(final int start, final boolean key) throws CdMdxScannerException {
        pos++;
        final StringBuilder identifier = new StringBuilder();
        while (true) {
            if (pos >= mdx.length()) {
                throw error(start, key ? CdMdxErrorCode.SCAN_INVALID_AMP_DELIMITED_ID_END : CdMdxErrorCode.SCAN_INVALID_DELIMITED_ID_END);
            }
            final char c = mdx.charAt(pos);
            if (c == ']') {
                // "]]" stands for one ']' in the name, so "[a]]]" is the name "a]".
                if (peek(1) == ']') {
                    identifier.append(']');
                    pos += 2;
                    continue;
                }
                pos++;
                break;
            }
            // An end of line inside the brackets is an error located at that character, not at the
            // '['.
            if (c == '\r' || c == '\n') {
                throw error(pos, CdMdxErrorCode.SCAN_INVALID_EOL);
            }
            identifier.append(c);
            pos++;
        }
        // "[]" is an error, while "[]]]" is valid and gives the name "]".
        if (identifier.length() == 0) {
            throw error(start, CdMdxErrorCode.SCAN_EMPTY_DELIMITED_ID);
        }
        // The lexeme keeps the '&', the brackets and the "]]" escapes; the identifier has them
        // removed.
        return new CdMdxDelimitedIdentifierToken(key, mdx.substring(start, pos), identifier.toString(), location(start));
    }

    private CdMdxToken number(final int start) throws CdMdxScannerException {
        boolean isDouble = false;
        // For ".5" this loop consumes no digits and the fraction branch does the work.
        while (isDigit(peek(0))) {
            pos++;
        }
        // The '.' is taken only when a digit follows it, so "1." gives LONG 1 followed by DOT.
        if (peek(0) == '.' && isDigit(peek(1))) {
            isDouble = true;
            pos++;
            while (isDigit(peek(0))) {
                pos++;
            }
        }
        if (peek(0) == 'e' || peek(0) == 'E') {
            isDouble = true;
            pos++;
            if (peek(0) == '+' || peek(0) == '-') {
                pos++;
            }
            // An exponent needs at least one digit: "1e" and "1e+" are errors.
            if (!isDigit(peek(0))) {
                throw error(start, CdMdxErrorCode.SCAN_INVALID_NUMBER, mdx.substring(start, pos));
            }
            while (isDigit(peek(0))) {
                pos++;
            }
        }
        if (isIdentifierStart(peek(0))) {
            // A letter right after a number is an error, and the message includes that letter,
            // e.g. "12a" for "12abc".
            throw error(start, CdMdxErrorCode.SCAN_INVALID_NUMBER, mdx.substring(start, pos + 1));
        }
        final String lexeme = mdx.substring(start, pos);
        // Only longs are range checked, so "9223372036854775808" is rejected here. The parsed
        // value is discarded; CdMdxNumberToken parses the lexeme again.
        if (!isDouble) {
            try {
                Long.parseLong(lexeme);
            } catch (NumberFormatException ex) {
                throw error(start, CdMdxErrorCode.SCAN_INVALID_NUMBER, lexeme);
            }
        }
        return new CdMdxNumberToken(isDouble, lexeme, location(start));
    }

    private CdMdxToken string(final int start, final char quote) throws CdMdxScannerException {
        final int startLine = line;
        final int startColumn = start - lineStart + 1;
        pos++;
        final StringBuilder value = new StringBuilder();
        while (true) {
            if (pos >= mdx.length()) {
                // This exception is built by hand because error() uses the current line, which may
                // have moved past the opening quote by now.
                throw new CdMdxScannerException(new CdMdxLocation(mdx, mdxHash, start, 1, startLine, startColumn),
                        quote == '"' ? CdMdxErrorCode.SCAN_INVALID_DOUBLE_STRING_END : CdMdxErrorCode.SCAN_INVALID_SINGLE_STRING_END);
            }
            final char c = mdx.charAt(pos);
            if (c == quote) {
                if (peek(1) == quote) {
                    value.append(quote);
                    pos += 2;
                    continue;
                }
                pos++;
                break;
            }
            // The value keeps end of lines exactly as written.
            value.append(c);
            pos++;
            // strings may span several lines (e.g. a calculated member formula)
            if (c == '\n' || (c == '\r' && peek(0) != '\n')) {
                line++;
                lineStart = pos;
            }
        }
        final CdMdxLocation location = new CdMdxLocation(mdx, mdxHash, start, pos - start, startLine, startColumn);
        return new CdMdxStringToken(quote == '"', mdx.substring(start, pos), value.toString(), location);
    }

    private CdMdxToken simple(final CdMdxTokenKind kind, final int start) {
        return new CdMdxToken(kind, mdx.substring(start, pos), location(start));
    }

    /**
     * The current line is used here, so this is only right for tokens that do not span lines.
     * Multi-line comments and strings build their own location.
     */
    private CdMdxLocation location(final int start) {
        return new CdMdxLocation(mdx, mdxHash, start, pos - start, line, start - lineStart + 1);
    }

    private CdMdxScannerException error(final int at, final CdMdxErrorCode code, final String... params) {
        // An error always covers a single character.
        final CdMdxLocation location = new CdMdxLocation(mdx, mdxHash, at, 1, line, at - lineStart + 1);
        return new CdMdxScannerException(location, code, (java.io.Serializable[]) params);
    }

    private char peek(final int delta) {
        final int p = pos + delta;
        // Returns '\0' past the end of the text, which none of the callers' tests match.
        return p < mdx.length() ? mdx.charAt(p) : '\0';
    }

    private static boolean isDigit(final char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isIdentifierStart(final char c) {
        // Character.isLetter accepts any Unicode letter, not only ASCII. '$' may follow the first
        // character but cannot start a name.
        return c == '_' || Character.isLetter(c);
    }

    public static boolean isIdentifierPart(final char c) {
        return c == '_' || c == '$' || Character.isLetterOrDigit(c);
    }
}
