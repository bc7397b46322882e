package rallemex.common.mdx.scanner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The kinds of the MDX tokens: invisible ones (blanks, end of lines, comments), literals and
 * identifiers, operators (with their fixed text) and keywords (case insensitive, their text is
 * their name).
 */
public enum CdMdxTokenKind {
    // invisible
    WHITESPACE(Category.INVISIBLE, null),
    /**
     * A "\r\n" pair makes one EOL token, not two.
     */
    EOL(Category.INVISIBLE, null),
    SINGLE_LINE_COMMENT(Category.INVISIBLE, null),
    MULTI_LINE_COMMENT(Category.INVISIBLE, null),

    // identifiers and literals
    REGULAR_IDENTIFIER(Category.IDENTIFIER, null),
    DELIMITED_IDENTIFIER(Category.IDENTIFIER, null),
    /**
     * The key form &[Key].
     */
    AMP_DELIMITED_IDENTIFIER(Category.IDENTIFIER, null),
    /**
     * Literals are unsigned; a leading '-' is a separate MINUS token.
     */
    LONG_LITERAL(Category.LITERAL, null),
    DOUBLE_LITERAL(Category.LITERAL, null),
    SINGLE_QUOTED_STRING(Category.LITERAL, null),
    DOUBLE_QUOTED_STRING(Category.LITERAL, null),
    PARAM(Category.OTHER, null),
    ANNOTATION(Category.OTHER, null),
    PREPROCESSOR(Category.OTHER, null),
    MODULE(Category.OTHER, null),

    // operators and punctuation
    DOT(Category.OPERATOR, "."),
    COMMA(Category.OPERATOR, ","),
    SEMICOLON(Category.OPERATOR, ";"),
    /**
     * ':' alone is RANGE; ":=" is ASSIGN, because the scanner looks one character ahead.
     */
    RANGE(Category.OPERATOR, ":"),
    OPEN_PAREN(Category.OPERATOR, "("),
    CLOSE_PAREN(Category.OPERATOR, ")"),
    OPEN_BRACE(Category.OPERATOR, "{"),
    CLOSE_BRACE(Category.OPERATOR, "}"),
    PLUS(Category.OPERATOR, "+"),
    MINUS(Category.OPERATOR, "-"),
    STAR(Category.OPERATOR, "*"),
    SLASH(Category.OPERATOR, "/"),
    CARET(Category.OPERATOR, "^"),
    EQ(Category.OPERATOR, "="),
    NE(Category.OPERATOR, "<>"),
    LT(Category.OPERATOR, "<"),
    LE(Category.OPERATOR, "<="),
    GT(Category.OPERATOR, ">"),
    GE(Category.OPERATOR, ">="),
    CONCAT(Category.OPERATOR, "||"),
    ASSIGN(Category.OPERATOR, ":="),

    // keywords
    SELECT(Category.KEYWORD, "SELECT"),
    FROM(Category.KEYWORD, "FROM"),
    WHERE(Category.KEYWORD, "WHERE"),
    WITH(Category.KEYWORD, "WITH"),
    MEMBER(Category.KEYWORD, "MEMBER"),
    SET(Category.KEYWORD, "SET"),
    AS(Category.KEYWORD, "AS"),
    ON(Category.KEYWORD, "ON"),
    NON(Category.KEYWORD, "NON"),
    EMPTY(Category.KEYWORD, "EMPTY"),
    AND(Category.KEYWORD, "AND"),
    OR(Category.KEYWORD, "OR"),
    XOR(Category.KEYWORD, "XOR"),
    NOT(Category.KEYWORD, "NOT"),
    IS(Category.KEYWORD, "IS"),
    IN(Category.KEYWORD, "IN"),
    NULL(Category.KEYWORD, "NULL"),
    CASE(Category.KEYWORD, "CASE"),
    WHEN(Category.KEYWORD, "WHEN"),
    THEN(Category.KEYWORD, "THEN"),
    /**
     * This keyword is separate from the #ELSE directive, which has its own enum.
     */
    ELSE(Category.KEYWORD, "ELSE"),
    END(Category.KEYWORD, "END"),
    CREATE(Category.KEYWORD, "CREATE"),
    DROP(Category.KEYWORD, "DROP"),
    SESSION(Category.KEYWORD, "SESSION"),
    GLOBAL(Category.KEYWORD, "GLOBAL"),
    CELL(Category.KEYWORD, "CELL"),
    PROPERTIES(Category.KEYWORD, "PROPERTIES"),
    DIMENSION(Category.KEYWORD, "DIMENSION"),
    FUNCTION(Category.KEYWORD, "FUNCTION"),
    CONST(Category.KEYWORD, "CONST"),
    CUBE(Category.KEYWORD, "CUBE"),
    CALCULATED(Category.KEYWORD, "CALCULATED"),
    CATEGORY(Category.KEYWORD, "CATEGORY"),
    DRILLTHROUGH(Category.KEYWORD, "DRILLTHROUGH"),
    MAXROWS(Category.KEYWORD, "MAXROWS"),
    RETURN(Category.KEYWORD, "RETURN"),
    UPDATE(Category.KEYWORD, "UPDATE"),
    BY(Category.KEYWORD, "BY"),
    COLUMNS(Category.KEYWORD, "COLUMNS"),
    ROWS(Category.KEYWORD, "ROWS"),
    PAGES(Category.KEYWORD, "PAGES"),
    SECTIONS(Category.KEYWORD, "SECTIONS"),
    CHAPTERS(Category.KEYWORD, "CHAPTERS"),
    AXIS(Category.KEYWORD, "AXIS"),
    TRUE(Category.KEYWORD, "TRUE"),
    FALSE(Category.KEYWORD, "FALSE"),
    EXISTING(Category.KEYWORD, "EXISTING"),
    STATIC(Category.KEYWORD, "STATIC"),
    DYNAMIC(Category.KEYWORD, "DYNAMIC"),
    BEGIN(Category.KEYWORD, "BEGIN"),
    COMMIT(Category.KEYWORD, "COMMIT"),
    ROLLBACK(Category.KEYWORD, "ROLLBACK"),
    TRAN(Category.KEYWORD, "TRAN"),
    TRANSACTION(Category.KEYWORD, "TRANSACTION"),
    /**
     * The scanner reads these as single keywords because '_' is part of an identifier.
     */
    USE_EQUAL_ALLOCATION(Category.KEYWORD, "USE_EQUAL_ALLOCATION"),
    USE_EQUAL_INCREMENT(Category.KEYWORD, "USE_EQUAL_INCREMENT"),
    USE_WEIGHTED_ALLOCATION(Category.KEYWORD, "USE_WEIGHTED_ALLOCATION"),
    USE_WEIGHTED_INCREMENT(Category.KEYWORD, "USE_WEIGHTED_INCREMENT"),
    ADD_TO_RESULT(Category.KEYWORD, "ADD_TO_RESULT"),
    AFTER(Category.KEYWORD, "AFTER"),
    ALL(Category.KEYWORD, "ALL"),
    ASC(Category.KEYWORD, "ASC"),
    BASC(Category.KEYWORD, "BASC"),
    BDESC(Category.KEYWORD, "BDESC"),
    BEFORE(Category.KEYWORD, "BEFORE"),
    BEFORE_AND_AFTER(Category.KEYWORD, "BEFORE_AND_AFTER"),
    CASE_SENSITIVE(Category.KEYWORD, "CASE_SENSITIVE"),
    CASE_INSENSITIVE(Category.KEYWORD, "CASE_INSENSITIVE"),
    CONSTRAINED(Category.KEYWORD, "CONSTRAINED"),
    DESC(Category.KEYWORD, "DESC"),
    EXCLUDEEMPTY(Category.KEYWORD, "EXCLUDEEMPTY"),
    INCLUDEEMPTY(Category.KEYWORD, "INCLUDEEMPTY"),
    LEAVES(Category.KEYWORD, "LEAVES"),
    POST(Category.KEYWORD, "POST"),
    RECURSIVE(Category.KEYWORD, "RECURSIVE"),
    SELF(Category.KEYWORD, "SELF"),
    SELF_AND_AFTER(Category.KEYWORD, "SELF_AND_AFTER"),
    SELF_AND_BEFORE(Category.KEYWORD, "SELF_AND_BEFORE"),
    SELF_BEFORE_AFTER(Category.KEYWORD, "SELF_BEFORE_AFTER"),
    TYPED(Category.KEYWORD, "TYPED");

    /**
     * OTHER covers PARAM, ANNOTATION, PREPROCESSOR and MODULE, which count as neither invisible
     * nor identifiers.
     */
    public enum Category {
        INVISIBLE, IDENTIFIER, LITERAL, OPERATOR, KEYWORD, OTHER
    }

    /**
     * Filled once in the static block, which runs after all the constants exist. Nothing here
     * modifies the map afterwards.
     */
    private static final Map<String, CdMdxTokenKind> KEYWORDS = new HashMap<>();

    static {
        for (CdMdxTokenKind kind : values()) {
            if (kind.category == Category.KEYWORD) {
                // Two keywords with the same text would leave only the last one in the map.
                KEYWORDS.put(kind.text, kind);
            }
        }
    }

    private final Category category;

    @Nullable
    private final String text;

    CdMdxTokenKind(final Category category, @Nullable final String text) {
        this.category = category;
        this.text = text;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * The fixed text of an operator or a keyword, null for the other kinds.
     */
    @Nullable
    public String getText() {
        return text;
    }

    public boolean isInvisible() {
        return category == Category.INVISIBLE;
    }

    public boolean isKeyword() {
        return category == Category.KEYWORD;
    }

    public boolean isIdentifier() {
        return category == Category.IDENTIFIER;
    }

    /**
     * The keyword of that text (case insensitive), or null when it is not a keyword.
     */
    @Nullable
    public static CdMdxTokenKind keyword(final String text) {
        // Locale.ROOT keeps the upper-casing independent of the default locale; under a Turkish
        // locale, 'i' would otherwise become a dotted capital and "where" would miss WHERE.
        return KEYWORDS.get(text.toUpperCase(Locale.ROOT));
    }
}
