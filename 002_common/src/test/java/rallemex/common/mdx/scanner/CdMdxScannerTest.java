package rallemex.common.mdx.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.junit.jupiter.api.Test;

class CdMdxScannerTest {

    /**
     * Reduces tokens to their kinds so that a whole scan can be checked with one list comparison.
     */
    private static List<CdMdxTokenKind> kinds(final List<CdMdxToken> tokens) {
        final List<CdMdxTokenKind> kinds = new ArrayList<>();
        tokens.forEach(t -> kinds.add(t.getKind()));
        return kinds;
    }

    @Test
    void scansASelect() throws CdMdxScannerException {
        // The query mixes a lower-case "on rows", both comment styles, &[...] keys, a "]]" escape,
        // a doubled quote, and the number forms 1.5e3, 42 and .5.
        final String mdx = "SELECT {[Measures].[Sales]} ON 0,\n"
                + "  [Time].&[2024] : [Time].&[2025] on rows -- comment\n"
                + "FROM [Sales Cube] /* multi\nline */ WHERE ([Geo].[Fr]]ance], 'it''s', \"x\", 1.5e3, 42, .5)";
        // scanVisible drops whitespace, end-of-line and comment tokens, so the indexes below count
        // visible tokens only.
        final List<CdMdxToken> tokens = new CdMdxScanner().scanVisible(mdx, "hash");

        assertEquals(List.of(
                CdMdxTokenKind.SELECT, CdMdxTokenKind.OPEN_BRACE, CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxTokenKind.DOT,
                CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxTokenKind.CLOSE_BRACE, CdMdxTokenKind.ON, CdMdxTokenKind.LONG_LITERAL,
                CdMdxTokenKind.COMMA,
                CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxTokenKind.DOT, CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER, CdMdxTokenKind.RANGE,
                CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxTokenKind.DOT, CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER, CdMdxTokenKind.ON,
                CdMdxTokenKind.ROWS,
                CdMdxTokenKind.FROM, CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxTokenKind.WHERE, CdMdxTokenKind.OPEN_PAREN,
                CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxTokenKind.DOT, CdMdxTokenKind.DELIMITED_IDENTIFIER, CdMdxTokenKind.COMMA,
                CdMdxTokenKind.SINGLE_QUOTED_STRING, CdMdxTokenKind.COMMA, CdMdxTokenKind.DOUBLE_QUOTED_STRING, CdMdxTokenKind.COMMA,
                CdMdxTokenKind.DOUBLE_LITERAL, CdMdxTokenKind.COMMA, CdMdxTokenKind.LONG_LITERAL, CdMdxTokenKind.COMMA,
                CdMdxTokenKind.DOUBLE_LITERAL, CdMdxTokenKind.CLOSE_PAREN), kinds(tokens));

        // The identifier is the text without brackets; the lexeme keeps them.
        final CdMdxDelimitedIdentifierToken sales = (CdMdxDelimitedIdentifierToken) tokens.get(4);
        assertEquals("Sales", sales.getIdentifier());
        assertEquals("[Sales]", sales.getLexeme());

        final CdMdxDelimitedIdentifierToken key = (CdMdxDelimitedIdentifierToken) tokens.get(11);
        assertTrue(key.isKey());
        assertEquals("2024", key.getIdentifier());
        assertEquals(2, key.getLineNumber());
        assertEquals(10, key.getColumn());

        // "]]" inside a delimited identifier stands for one ']'.
        assertEquals("Fr]ance", ((CdMdxDelimitedIdentifierToken) tokens.get(24)).getIdentifier());
        // A doubled quote inside a single-quoted string stands for one quote.
        assertEquals("it's", ((CdMdxStringToken) tokens.get(26)).getValue());
        // 1.5e3 gives the double 1500.0; 42 stays a long.
        assertEquals(1500.0, ((CdMdxNumberToken) tokens.get(30)).getValue());
        assertEquals(42L, ((CdMdxNumberToken) tokens.get(32)).getValue());

        // lower case keyword, its text kept
        assertInstanceOf(CdMdxKeywordToken.class, tokens.get(16));
        assertEquals("on", tokens.get(16).getLexeme());

        final CdMdxToken where = tokens.get(20);
        assertEquals(4, where.getLineNumber());
        assertEquals(mdx.indexOf("WHERE"), where.getStartOffset());
        assertEquals(mdx.indexOf("WHERE") + 5, where.getEndOffset());
        assertEquals("WHERE", mdx.substring(where.getLocation().offset(), where.getEndOffset()));
        assertEquals("hash", where.getMdxHash());
    }

    @Test
    void keepsInvisibleTokens() throws CdMdxScannerException {
        final List<CdMdxToken> tokens = new CdMdxScanner().scan("a // x\r\n--y\n/*z*/b", "h");
        assertEquals(List.of(CdMdxTokenKind.REGULAR_IDENTIFIER, CdMdxTokenKind.WHITESPACE, CdMdxTokenKind.SINGLE_LINE_COMMENT,
                CdMdxTokenKind.EOL, CdMdxTokenKind.SINGLE_LINE_COMMENT, CdMdxTokenKind.EOL, CdMdxTokenKind.MULTI_LINE_COMMENT,
                CdMdxTokenKind.REGULAR_IDENTIFIER), kinds(tokens));
        assertTrue(tokens.get(2).isInvisible());
        final CdMdxToken b = tokens.get(7);
        assertInstanceOf(CdMdxRegularIdentifierToken.class, b);
        assertEquals(3, b.getLineNumber());
        assertEquals(6, b.getColumn());
    }

    @Test
    void scansOperatorsAnnotationsAndDirectives() throws CdMdxScannerException {
        // "#IF" and "#ENDIF" are both PREPROCESSOR tokens, told apart by their preprocessor kind.
        // "-1" scans as MINUS then a LONG_LITERAL, so the sign is never part of the number.
        final List<CdMdxToken> tokens = new CdMdxScanner().scanVisible("#IF @Cache $p <> <= >= || := ^ -1 #ENDIF", "h");
        assertEquals(List.of(CdMdxTokenKind.PREPROCESSOR, CdMdxTokenKind.ANNOTATION, CdMdxTokenKind.PARAM, CdMdxTokenKind.NE,
                CdMdxTokenKind.LE, CdMdxTokenKind.GE, CdMdxTokenKind.CONCAT, CdMdxTokenKind.ASSIGN, CdMdxTokenKind.CARET,
                CdMdxTokenKind.MINUS, CdMdxTokenKind.LONG_LITERAL, CdMdxTokenKind.PREPROCESSOR), kinds(tokens));
        assertEquals(CdMdxPreProcessorTokenKind.IF, ((CdMdxPreProcessorToken) tokens.get(0)).getPreProcessorKind());
        assertEquals(CdMdxPreProcessorTokenKind.ENDIF, ((CdMdxPreProcessorToken) tokens.get(11)).getPreProcessorKind());
    }

    @Test
    void errorsTellWhere() {
        // The location is the opening '[' of the unterminated identifier. After two spaces,
        // "[Measures]." takes columns 3 to 13, so the '[' is at column 14.
        final CdMdxScannerException unterminated = assertThrows(CdMdxScannerException.class,
                () -> new CdMdxScanner().scan("SELECT\n  [Measures].[Sales", "h"));
        assertEquals(CdMdxErrorCode.SCAN_INVALID_DELIMITED_ID_END, unterminated.getErrorCode());
        assertEquals(2, unterminated.getLocation().lineNumber());
        assertEquals(14, unterminated.getLocation().column());

        // The '?' is at 0-based offset 2, which is 1-based column 3.
        final CdMdxScannerException badChar = assertThrows(CdMdxScannerException.class,
                () -> new CdMdxScanner().scan("a ? b", "h"));
        assertEquals(CdMdxErrorCode.SCAN_UNSUPPORTED_CHAR, badChar.getErrorCode());
        assertEquals(1, badChar.getLocation().lineNumber());
        assertEquals(3, badChar.getLocation().column());
        assertEquals(2, badChar.getLocation().offset());

        assertEquals(CdMdxErrorCode.SCAN_INVALID_SINGLE_STRING_END,
                assertThrows(CdMdxScannerException.class, () -> new CdMdxScanner().scan("'abc", "h")).getErrorCode());
        // An empty delimited identifier is an error, not an empty name.
        assertEquals(CdMdxErrorCode.SCAN_EMPTY_DELIMITED_ID,
                assertThrows(CdMdxScannerException.class, () -> new CdMdxScanner().scan("[]", "h")).getErrorCode());
        assertEquals(CdMdxErrorCode.SCAN_INVALID_MULTI_LINE_COMMENT_END,
                assertThrows(CdMdxScannerException.class, () -> new CdMdxScanner().scan("/* x", "h")).getErrorCode());
        // Letters right after digits make an invalid number rather than a number followed by an
        // identifier.
        assertEquals(CdMdxErrorCode.SCAN_INVALID_NUMBER,
                assertThrows(CdMdxScannerException.class, () -> new CdMdxScanner().scan("12abc", "h")).getErrorCode());
    }
}
