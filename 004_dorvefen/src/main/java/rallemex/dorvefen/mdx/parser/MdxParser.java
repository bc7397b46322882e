package rallemex.dorvefen.mdx.parser;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxPreProcessorToken;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationDenySchemasStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationDrillthroughStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationElseStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationEndforeachStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationEndifStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationForEachStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationIfStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationMembersStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaAccessStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaScopeStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.caseexpr.MdxCaseExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateCalcMemberStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateCategoryMemberStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateFunctionStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateSetStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.drillthrough.MdxDrillthroughReturnExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.drillthrough.MdxDrillthroughStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNameExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxNamedSetIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxCubeExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxDoubleLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxNoFunctionArgExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxNullLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxMethodArgExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxMethodNameExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxModuleMethodCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.option.MdxOptionExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.tuple.MdxTupleOrParenExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.writeback.MdxTransactionStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.writeback.MdxUpdateCubeStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectAxisName;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryMember;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryProperties;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryProperty;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCellPropertyListClause;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectDimensionPropertyListClause;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectMemberProperty;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectWithClause;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Recursive-descent MDX parser over the visible tokens of the scanner. Operator precedence, from
 * the loosest: OR XOR, AND, NOT, comparisons (= &lt;&gt; &lt; &lt;= &gt; &gt;= IS [NOT] [NOT] IN),
 * + - ||, * /, ^, unary - + EXISTING, range ':', then the postfix dot calls (x.Name, x.Name(args)).
 * Every syntax error is an MdxParserException located at the offending token (the last token when
 * the text ends too early).
 */
public class MdxParser {
    /**
     * Keywords read as the flag argument of a function, e.g. Descendants(x, 2, SELF_AND_AFTER).
     */
    private static final Set<CdMdxTokenKind> OPTIONS = EnumSet.of(
            CdMdxTokenKind.ADD_TO_RESULT, CdMdxTokenKind.AFTER, CdMdxTokenKind.ALL, CdMdxTokenKind.ASC,
            CdMdxTokenKind.BASC, CdMdxTokenKind.BDESC, CdMdxTokenKind.BEFORE, CdMdxTokenKind.BEFORE_AND_AFTER,
            CdMdxTokenKind.CASE_SENSITIVE, CdMdxTokenKind.CASE_INSENSITIVE, CdMdxTokenKind.CONSTRAINED,
            CdMdxTokenKind.DESC, CdMdxTokenKind.EXCLUDEEMPTY, CdMdxTokenKind.INCLUDEEMPTY, CdMdxTokenKind.LEAVES,
            CdMdxTokenKind.POST, CdMdxTokenKind.RECURSIVE, CdMdxTokenKind.SELF, CdMdxTokenKind.SELF_AND_AFTER,
            CdMdxTokenKind.SELF_AND_BEFORE, CdMdxTokenKind.SELF_BEFORE_AFTER, CdMdxTokenKind.TYPED);

    /**
     * Comparisons chain to the left: a < b = c is (a < b) = c.
     */
    private static final Set<CdMdxTokenKind> COMPARISONS = EnumSet.of(
            CdMdxTokenKind.EQ, CdMdxTokenKind.NE, CdMdxTokenKind.LT, CdMdxTokenKind.LE, CdMdxTokenKind.GT, CdMdxTokenKind.GE);

    /**
     * Allocation keywords that may follow a value of UPDATE CUBE; USE_EQUAL_ALLOCATION applies
     * when none is given.
     */
    private static final Set<CdMdxTokenKind> ALLOCATIONS = EnumSet.of(
            CdMdxTokenKind.USE_EQUAL_ALLOCATION, CdMdxTokenKind.USE_EQUAL_INCREMENT,
            CdMdxTokenKind.USE_WEIGHTED_ALLOCATION, CdMdxTokenKind.USE_WEIGHTED_INCREMENT);

    private final MdxParsingContext context;
    /**
     * All the tokens (invisible ones included), used to find the comment of a native body.
     */
    private final List<CdMdxToken> all;
    /**
     * The visible tokens only; pos and limit index this list, not all.
     */
    private final List<CdMdxToken> tokens = new ArrayList<>();
    /**
     * For each visible token, its index in all.
     */
    private final List<Integer> allIndexes = new ArrayList<>();
    /**
     * Index in tokens of the next token to read.
     */
    private int pos;
    /**
     * Tokens from this index are out of reach (end of the current line of an authorization).
     */
    private int limit = Integer.MAX_VALUE;

    private MdxParser(MdxParsingContext context, String mdx, String mdxHash) throws CdMdxScannerException {
        this.context = context;
        // Scanning errors are thrown here, before any parsing.
        this.all = new CdMdxScanner().scan(mdx, mdxHash);
        // Invisible tokens (e.g. comments) are kept out of tokens but stay in all; allIndexes maps
        // back to them for nativeBodyAfterLastToken().
        for (int ii = 0; ii < all.size(); ii++) {
            if (!all.get(ii).isInvisible()) {
                tokens.add(all.get(ii));
                allIndexes.add(ii);
            }
        }
    }

    // entry points

    /**
     * The whole text must be one identifier, e.g. [Time].[Calendar].[2020]. identifierKind names
     * what is expected in the error message (e.g. "rollup hierarchy").
     */
    public static MdxIdentifierExpression parseIdentifierExpression(MdxParsingContext context, String mdx, String mdxHash, String identifierKind) throws MdxParserException, CdMdxScannerException {
        MdxParser parser = new MdxParser(context, mdx, mdxHash);
        // first is null for an empty text, which error() reports as an unexpected end of
        // statement.
        CdMdxToken first = parser.peek();
        if (!(first instanceof CdMdxIdentifierToken)) {
            throw parser.error(first, CdMdxErrorCode.PARSE_MISSING_IDENTIFIER, identifierKind);
        }
        // Keywords are not accepted as parts here.
        MdxIdentifierExpression id = parser.parseIdentifierParts(false);
        // Anything after the identifier is an error: "[Time].Children" stops at the dot, and
        // expectEnd() then fails.
        parser.expectEnd();
        return id;
    }

    /**
     * Properties of a calculated measure written on their own: "NAME = value, ...", an optional
     * leading comma being accepted.
     */
    public static MdxSelectCalcMemberProperties parseCalcMemberProperties(MdxParsingContext context, String mdx, String mdxHash) throws MdxParserException, CdMdxScannerException {
        MdxParser parser = new MdxParser(context, mdx, mdxHash);
        // The leading comma is optional: ", FORMAT_STRING = '0'" and "FORMAT_STRING = '0'" both
        // parse.
        parser.accept(CdMdxTokenKind.COMMA);
        List<MdxSelectMemberProperty> properties = parser.parseProperties(false, CdMdxErrorCode.PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME);
        // An empty text, or a lone comma, gives no property and is refused.
        if (properties.isEmpty()) {
            throw parser.error(parser.peek(), CdMdxErrorCode.PARSE_MEASURE_MISSING_PROPERTIES);
        }
        parser.expectEnd();
        return new MdxSelectCalcMemberProperties(properties);
    }

    /**
     * One MDX value expression (e.g. a calculated member formula).
     */
    public static MdxExpression parseExpression(MdxParsingContext context, String mdx, String mdxHash) throws MdxParserException, CdMdxScannerException {
        MdxParser parser = new MdxParser(context, mdx, mdxHash);
        MdxExpression expression = parser.parseExpr();
        parser.expectEnd();
        return expression;
    }

    /**
     * A script: statements, possibly separated by semicolons; none for an empty script.
     */
    public static List<MdxStatementExpression> parseStatements(MdxParsingContext context, String mdx, String mdxHash) throws MdxParserException, CdMdxScannerException {
        MdxParser parser = new MdxParser(context, mdx, mdxHash);
        List<MdxStatementExpression> statements = new ArrayList<>();
        while (parser.peek() != null) {
            // Stray and repeated semicolons are skipped, e.g. ";;SELECT ...;".
            if (parser.accept(CdMdxTokenKind.SEMICOLON) != null) {
                continue;
            }
            // the statements of a script may follow each other without a semicolon
            statements.add(parser.parseStatement());
        }
        // an empty script (e.g. the one of a schema with no script) has no statement
        return statements;
    }

    /**
     * Exactly one statement (a trailing semicolon is accepted).
     */
    public static MdxStatementExpression parseStatement(MdxParsingContext context, String mdx, String mdxHash) throws MdxParserException, CdMdxScannerException {
        MdxParser parser = new MdxParser(context, mdx, mdxHash);
        // An empty text holds no statement and is refused, while parseStatements() accepts it.
        if (parser.peek() == null) {
            throw parser.error(null, CdMdxErrorCode.PARSE_UNEXPECTED_EMPTY_STATEMENT);
        }
        MdxStatementExpression statement = parser.parseStatement();
        // Only one trailing semicolon is accepted; a second one fails expectEnd().
        parser.accept(CdMdxTokenKind.SEMICOLON);
        parser.expectEnd();
        return statement;
    }

    /**
     * A flat authorization definition, one statement per line:
     * <pre>
     * +access read|write          default access of the schemas
     * -drillthrough               drillthrough denied
     * -schemas                    every schema denied (except the ones granted below)
     * +schema Name / -schema Name a schema granted / denied as a whole
     * schema Name                 starts the block of statements of the schema:
     *   +access read|write, -drillthrough, +tuples expr, -tuples expr, +members expr, -members expr,
     *   #IF expr / #ELSE / #ENDIF, #FOREACH HIERARCHY IN (* | dimension) [WHERE expr] / #ENDFOREACH
     * </pre>
     */
    public static MdxAuthorizationExpression parseAuthorization(MdxParsingContext context, String mdx, String mdxHash) throws MdxParserException, CdMdxScannerException {
        MdxParser parser = new MdxParser(context, mdx, mdxHash);
        MdxAuthorizationSchemaAccessStatement defaultAccess = null;
        MdxAuthorizationDrillthroughStatement drillthrough = null;
        List<MdxAuthorizationSchemaStatement> schemaStatements = new ArrayList<>();
        List<MdxAuthorizationSchemaExpressionPP> schemaExpressions = new ArrayList<>();
        MdxAuthorizationSchemaScopeStatement scope = null;
        List<MdxAuthorizationStatement> statements = null;
        // Lines before the first "schema" line are global. Every later line belongs to the block
        // of the latest "schema" line.
        while (parser.peek() != null) {
            CdMdxToken first = parser.peek();
            // Only a bare "schema" identifier starts a block; "+schema" and "-schema" are
            // statements of their own.
            if (first.isLexeme("schema") && first.is(CdMdxTokenKind.REGULAR_IDENTIFIER)) {
                if (scope != null) {
                    // The previous block is closed, and its #IF and #FOREACH pairs checked, before
                    // a new block starts.
                    schemaExpressions.add(parser.endSchemaBlock(scope, statements));
                }
                // The limit is set before the name is read, so the name must be on the same line
                // as "schema".
                parser.limitToLineOf(first);
                parser.next();
                scope = new MdxAuthorizationSchemaScopeStatement(first, parser.authorizationName());
                statements = new ArrayList<>();
                // Nothing may follow the schema name on its line.
                parser.endOfLine();
                continue;
            }
            MdxAuthorizationStatement statement = parser.parseAuthorizationStatement(scope != null);
            if (scope != null) {
                statements.add(statement);
            } else if (statement instanceof MdxAuthorizationSchemaAccessStatement access) {
                // A later global +access line replaces an earlier one.
                defaultAccess = access;
            } else if (statement instanceof MdxAuthorizationDrillthroughStatement denied) {
                // A later -drillthrough line replaces an earlier one.
                drillthrough = denied;
            } else {
                // The remaining global lines are kept in their order.
                schemaStatements.add((MdxAuthorizationSchemaStatement) statement);
            }
        }
        if (scope != null) {
            // The last block has no following "schema" line to close it, so it is closed here.
            schemaExpressions.add(parser.endSchemaBlock(scope, statements));
        }
        return new MdxAuthorizationExpression(defaultAccess, drillthrough, schemaStatements, schemaExpressions);
    }

    // statements

    private MdxStatementExpression parseStatement() throws MdxParserException {
        CdMdxToken token = peek();
        if (token == null) {
            throw error(null, CdMdxErrorCode.PARSE_UNEXPECTED_END_OF_STATEMENT);
        }
        switch (token.getKind()) {
            // WITH can only start a SELECT.
            case WITH:
            case SELECT:
                return parseSelect();
            case CREATE:
                return parseCreate();
            case DRILLTHROUGH:
                return parseDrillthrough();
            case UPDATE:
                return parseUpdateCube();
            case BEGIN:
            case COMMIT:
            case ROLLBACK:
                return parseTransaction();
            case ANNOTATION:
                throw error(token, CdMdxErrorCode.PARSE_UNEXPECTED_ANNOTATION, token.getLexeme());
            default:
                throw error(token, CdMdxErrorCode.PARSE_UNEXPECTED_STATEMENT_X, token.getLexeme());
        }
    }

    private MdxSelectStatementExpression parseSelect() throws MdxParserException {
        // first is the WITH or SELECT token where the statement text starts.
        CdMdxToken first = peek();
        List<MdxSelectWithClause> withClauses = new ArrayList<>();
        if (accept(CdMdxTokenKind.WITH) != null) {
            // WITH items are read until SELECT, with no separator between them.
            while (!at(CdMdxTokenKind.SELECT)) {
                CdMdxToken item = peek();
                if (item == null) {
                    throw error(null, CdMdxErrorCode.PARSE_MISSING_WITH_SELECT);
                }
                withClauses.add(parseWithItem(item));
            }
            // WITH followed directly by SELECT is an error.
            if (withClauses.isEmpty()) {
                throw error(peek(), CdMdxErrorCode.PARSE_MISSING_MEMBER_SET_WITH);
            }
        }
        expect(CdMdxTokenKind.SELECT);

        List<MdxSelectQueryAxisClause> axes = new ArrayList<>();
        // A SELECT with no axis at all (SELECT FROM cube) is allowed.
        if (!at(CdMdxTokenKind.FROM)) {
            do {
                // Reached after a comma, so "SELECT x ON 0, FROM" has a trailing comma.
                if (at(CdMdxTokenKind.FROM)) {
                    throw error(peek(), CdMdxErrorCode.PARSE_UNEXPECTED_COMMA_LAST_AXIS);
                }
                axes.add(parseAxis());
            } while (accept(CdMdxTokenKind.COMMA) != null);
        }
        checkAxes(axes);

        CdMdxToken from = peek();
        if (from == null || !from.is(CdMdxTokenKind.FROM)) {
            // After an axis, any token other than FROM is reported as a missing comma, e.g. "x ON
            // 0 y ON 1".
            if (from != null && !axes.isEmpty()) {
                throw error(from, CdMdxErrorCode.PARSE_MISSING_COMMA_AFTER_AXIS);
            }
            throw error(from, CdMdxErrorCode.PARSE_MISSING_CUBE);
        }
        next();
        MdxIdentifierExpression cube = null;
        MdxSelectStatementExpression subSelect = null;
        CdMdxToken last;
        // FROM ( SELECT ... ) is a sub-select, which may not start with WITH.
        if (at(CdMdxTokenKind.OPEN_PAREN)) {
            next();
            if (at(CdMdxTokenKind.WITH)) {
                throw error(peek(), CdMdxErrorCode.PARSE_UNEXPECTED_WITH_SUB_SELECTED);
            }
            subSelect = parseSelect();
            last = expect(CdMdxTokenKind.CLOSE_PAREN);
        } else {
            if (!(peek() instanceof CdMdxIdentifierToken)) {
                throw error(peek(), CdMdxErrorCode.PARSE_MISSING_CUBE);
            }
            cube = parseIdentifierParts(false);
            // The cube name may not end with a key part.
            if (cube.isLastPartDefinedAsKey()) {
                throw error(cube.getLastToken(), CdMdxErrorCode.PARSE_INVALID_CUBE_NAME_KEY, cube.asParsedString());
            }
            // last tracks the last token of the statement as each optional clause is read.
            last = cube.getLastToken();
        }

        MdxExpression slicer = null;
        if (accept(CdMdxTokenKind.WHERE) != null) {
            slicer = parseExpr();
            last = slicer.getLastToken();
        }

        MdxSelectCellPropertyListClause cellProperties = null;
        if (at(CdMdxTokenKind.CELL)) {
            CdMdxToken cell = next();
            // CELL must be followed by PROPERTIES.
            if (accept(CdMdxTokenKind.PROPERTIES) == null) {
                throw error(peek(), CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES);
            }
            List<MdxIdentifierExpression> properties = parsePropertyIdList(CdMdxErrorCode.PARSE_MISSING_CELL_PROPERTIES_ID);
            cellProperties = new MdxSelectCellPropertyListClause(cell, properties);
            last = cellProperties.getLastToken();
        }
        return new MdxSelectStatementExpression(first, last, withClauses, axes, cube, subSelect, slicer, cellProperties);
    }

    private void checkAxes(List<MdxSelectQueryAxisClause> axes) throws MdxParserException {
        for (int ii = 0; ii < axes.size(); ii++) {
            MdxSelectQueryAxisClause axis = axes.get(ii);
            // Tidy paging is allowed only as the last axis, with another axis before it: "x ON 0,
            // y ON PAGING".
            if (!axis.isTidyPaging()) {
                continue;
            }
            if (ii != axes.size() - 1) {
                throw error(axis.getAxisName().getFirstToken(), CdMdxErrorCode.PARSE_TIDY_PAGING_NOT_LAST);
            }
            // A single axis is also the last one, but it has no axis before it.
            if (axes.size() < 2) {
                throw error(axis.getAxisName().getFirstToken(), CdMdxErrorCode.PARSE_TIDY_PAGING_NOT_ENOUGH_AXES);
            }
        }
    }

    private MdxSelectQueryAxisClause parseAxis() throws MdxParserException {
        CdMdxToken nonEmpty = null;
        // NON must be followed by EMPTY.
        if (at(CdMdxTokenKind.NON)) {
            nonEmpty = next();
            expect(CdMdxTokenKind.EMPTY);
        }
        MdxExpression expression = parseExpr();
        MdxSelectDimensionPropertyListClause dimensionProperties = null;
        if (at(CdMdxTokenKind.DIMENSION)) {
            CdMdxToken dimension = next();
            if (accept(CdMdxTokenKind.PROPERTIES) == null) {
                throw error(peek(), CdMdxErrorCode.PARSE_MISSING_DIM_PROPERTIES);
            }
            dimensionProperties = new MdxSelectDimensionPropertyListClause(dimension, parsePropertyIdList(CdMdxErrorCode.PARSE_MISSING_DIM_PROPERTIES));
        } else if (peekIsLexeme("PROPERTIES")) {
            CdMdxToken properties = next();
            dimensionProperties = new MdxSelectDimensionPropertyListClause(properties, parsePropertyIdList(CdMdxErrorCode.PARSE_MISSING_DIM_PROPERTIES));
        }
        expect(CdMdxTokenKind.ON);
        MdxSelectAxisName axisName = parseAxisName();
        return new MdxSelectQueryAxisClause(nonEmpty, expression, dimensionProperties, axisName, false);
    }

    private MdxSelectAxisName parseAxisName() throws MdxParserException {
        CdMdxToken token = peek();
        if (token == null) {
            throw error(null, CdMdxErrorCode.PARSE_MISSING_AXIS_NAME);
        }
        switch (token.getKind()) {
            case COLUMNS:
                // COLUMNS to CHAPTERS are the axes 0 to 4. Each is a single token, so it is both
                // the first and the last token of the name.
                return new MdxSelectAxisName(next(), token, 0, false);
            case ROWS:
                return new MdxSelectAxisName(next(), token, 1, false);
            case PAGES:
                return new MdxSelectAxisName(next(), token, 2, false);
            case SECTIONS:
                return new MdxSelectAxisName(next(), token, 3, false);
            case CHAPTERS:
                return new MdxSelectAxisName(next(), token, 4, false);
            case LONG_LITERAL:
                // A bare number is the same as its named axis: "ON 1" is ROWS.
                return new MdxSelectAxisName(next(), token, axisNumber(token), false);
            case AXIS: {
                next();
                expect(CdMdxTokenKind.OPEN_PAREN);
                CdMdxToken number = expect(CdMdxTokenKind.LONG_LITERAL);
                CdMdxToken close = expect(CdMdxTokenKind.CLOSE_PAREN);
                // AXIS(n) spans four tokens, from AXIS up to the closing parenthesis.
                return new MdxSelectAxisName(token, close, axisNumber(number), false);
            }
            default:
                // PAGING is not a keyword, so it is matched as a regular identifier. It takes -1
                // and the tidy paging flag instead of a number.
                if (token.is(CdMdxTokenKind.REGULAR_IDENTIFIER) && token.isLexeme("PAGING")) {
                    return new MdxSelectAxisName(next(), token, -1, true);
                }
                throw error(token, CdMdxErrorCode.PARSE_INVALID_AXIS_NAME, token.getLexeme());
        }
    }

    private int axisNumber(CdMdxToken number) throws MdxParserException {
        long value = Long.parseLong(number.getLexeme());
        // Axis numbers above 127 are refused, so AXIS(128) fails.
        if (value > 127) {
            throw error(number, CdMdxErrorCode.PARSE_INVALID_AXIS_NUMBER, number.getLexeme());
        }
        return (int) value;
    }

    /**
     * A comma-separated list of at least one property; keywords are accepted as names.
     */
    private List<MdxIdentifierExpression> parsePropertyIdList(CdMdxErrorCode missing) throws MdxParserException {
        List<MdxIdentifierExpression> properties = new ArrayList<>();
        do {
            if (!(peek() instanceof CdMdxIdentifierToken) && !isKeywordName(peek())) {
                throw error(peek(), missing);
            }
            MdxIdentifierExpression property = parseIdentifierParts(true);
            if (property.isLastPartDefinedAsKey()) {
                throw error(property.getLastToken(), CdMdxErrorCode.PARSE_INVALID_PROPERTY_NAME_KEY, property.asParsedString());
            }
            properties.add(property);
        } while (accept(CdMdxTokenKind.COMMA) != null);
        return properties;
    }

    private MdxSelectWithClause parseWithItem(CdMdxToken item) throws MdxParserException {
        // Dispatched on the first token; the parse methods read that token again through expect()
        // or accept().
        switch (item.getKind()) {
            case MEMBER:
                return parseCalcMember();
            case SET:
            case DYNAMIC:
            case STATIC:
                return parseNamedSet();
            case CALCULATED:
            case CATEGORY:
                // CALCULATED CATEGORY and CATEGORY both give a category member. false: a WITH
                // member is not session scoped.
                return parseCategoryMember(item, false);
            case FUNCTION:
            case CONST:
                return parseFunction(true);
            default:
                throw error(item, CdMdxErrorCode.PARSE_MISSING_MEMBER_SET_WITH);
        }
    }

    private MdxSelectCalcMember parseCalcMember() throws MdxParserException {
        CdMdxToken member = expect(CdMdxTokenKind.MEMBER);
        MdxIdentifierExpression id = parseIdentifier();
        if (id.isLastPartDefinedAsKey()) {
            throw error(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_CALC_MEMBER_NAME_KEY, id.asParsedString());
        }
        expect(CdMdxTokenKind.AS);
        MdxExpression formula = parseFormula();
        MdxSelectCalcMemberProperties properties = null;
        // The comma starts the properties only when "name =" follows it.
        if (at(CdMdxTokenKind.COMMA) && isPropertyAhead()) {
            next();
            properties = new MdxSelectCalcMemberProperties(parseProperties(false, CdMdxErrorCode.PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME));
        }
        return new MdxSelectCalcMember(member, id, formula, properties);
    }

    private MdxSelectNamedSet parseNamedSet() throws MdxParserException {
        boolean dynamic = false;
        if (at(CdMdxTokenKind.DYNAMIC)) {
            next();
            dynamic = true;
        } else {
            accept(CdMdxTokenKind.STATIC);
        }
        CdMdxToken set = expect(CdMdxTokenKind.SET);
        MdxIdentifierExpression id = parseIdentifier();
        // At most two parts, e.g. [Sales].[Top10]; a third part is an error.
        if (id.getPartCount() > 2 || id.isLastPartDefinedAsKey()) {
            throw error(id.getFirstToken(), CdMdxErrorCode.PARSE_INVALID_NAME_SET_NAME, id.asParsedString());
        }
        expect(CdMdxTokenKind.AS);
        MdxExpression formula = parseFormula();
        return new MdxSelectNamedSet(set, new MdxNamedSetIdentifierExpression(new ArrayList<>(id.getParts())), formula, dynamic);
    }

    /**
     * first is the token that starts the statement (CALCULATED, CATEGORY or CREATE), kept for its
     * location.
     */
    private MdxSelectCategoryMember parseCategoryMember(CdMdxToken first, boolean sessionScoped) throws MdxParserException {
        boolean calculated = accept(CdMdxTokenKind.CALCULATED) != null;
        expect(CdMdxTokenKind.CATEGORY);
        expect(CdMdxTokenKind.MEMBER);
        MdxIdentifierExpression id = parseIdentifier();
        if (id.isLastPartDefinedAsKey()) {
            throw error(id.getLastToken(), CdMdxErrorCode.PARSE_INVALID_CATEGORY_MEMBER_NAME_KEY, id.asParsedString());
        }
        expect(CdMdxTokenKind.AS);
        // DYNAMIC comes after AS and before the formula: "CATEGORY MEMBER [x] AS DYNAMIC ...".
        boolean dynamic = accept(CdMdxTokenKind.DYNAMIC) != null;
        MdxExpression formula = parseFormula();
        MdxSelectCategoryProperties properties = null;
        if (at(CdMdxTokenKind.COMMA) && isPropertyAhead()) {
            next();
            List<MdxSelectCategoryProperty> list = new ArrayList<>();
            for (MdxSelectMemberProperty property : parseProperties(true, CdMdxErrorCode.PARSE_MISSING_CATEGORY_MEMBER_PROPERTY_NAME)) {
                // The cast holds: parseProperties(true, ...) builds only category properties.
                list.add((MdxSelectCategoryProperty) property);
            }
            properties = new MdxSelectCategoryProperties(list);
        }
        return new MdxSelectCategoryMember(first, sessionScoped, calculated, id, formula, dynamic, properties);
    }

    private MdxSelectFunction parseFunction(boolean withFunction) throws MdxParserException {
        // first is CONST when it is present, otherwise FUNCTION.
        CdMdxToken first = peek();
        accept(CdMdxTokenKind.CONST);
        expect(CdMdxTokenKind.FUNCTION);
        CdMdxIdentifierToken name = expectIdentifier();
        // A function name is one undelimited identifier, so [f] and a.f are refused.
        if (name.isDelimited()) {
            throw error(name, CdMdxErrorCode.PARSE_FUNCTION_NAME_DELIMITED_ID, name.getIdentifier());
        }
        if (at(CdMdxTokenKind.DOT)) {
            throw error(peek(), CdMdxErrorCode.PARSE_FUNCTION_NAME_MULTI_PART_ID, name.getIdentifier());
        }
        List<CdMdxIdentifierToken> argNames = new ArrayList<>();
        List<CdMdxToken> argTypes = new ArrayList<>();
        expect(CdMdxTokenKind.OPEN_PAREN);
        if (!at(CdMdxTokenKind.CLOSE_PAREN)) {
            do {
                CdMdxIdentifierToken argName = expectIdentifier();
                if (argName.isDelimited()) {
                    throw error(argName, CdMdxErrorCode.PARSE_FUNCTION_ARG_NAME_DELIMITED_ID, argName.getIdentifier());
                }
                // Argument names are compared case-insensitively, so (a, A) is a duplicate.
                for (CdMdxIdentifierToken other : argNames) {
                    if (other.getIdentifier().equalsIgnoreCase(argName.getIdentifier())) {
                        throw error(argName, CdMdxErrorCode.PARSE_FUNCTION_ARG_DUPLICATED, argName.getIdentifier());
                    }
                }
                argNames.add(argName);
                CdMdxToken type = null;
                if (accept(CdMdxTokenKind.AS) != null) {
                    // Any single token after AS is taken as the type; only delimited identifiers
                    // are refused. An argument without AS gets a null type.
                    type = next();
                    if (type == null) {
                        throw error(null, CdMdxErrorCode.PARSE_UNEXPECTED_END_OF_STATEMENT);
                    }
                    if (type instanceof CdMdxIdentifierToken && ((CdMdxIdentifierToken) type).isDelimited()) {
                        throw error(type, CdMdxErrorCode.PARSE_FUNCTION_ARG_TYPE_DELIMITED_ID, type.getLexeme());
                    }
                }
                argTypes.add(type);
            } while (accept(CdMdxTokenKind.COMMA) != null);
        }
        expect(CdMdxTokenKind.CLOSE_PAREN);
        expect(CdMdxTokenKind.AS);
        context.addDeclaredFunction(name.getIdentifier());

        // A multi-line comment right after AS is the native body; otherwise the body is an MDX
        // formula.
        CdMdxToken comment = nativeBodyAfterLastToken();
        MdxExpression body = comment != null
                ? new MdxFunctionNativeBodyExpression(withFunction, name, argNames, argTypes, comment)
                : parseFormula();
        return new MdxSelectFunction(first, name, argNames, argTypes, body);
    }

    /**
     * The multi-line comment right after the last read token, when it is the native body of a
     * function (a comment spanning several lines, its first line naming the module).
     */
    @Nullable
    private CdMdxToken nativeBodyAfterLastToken() {
        // pos - 1 is the AS just read (pos is at least 1 here); the search starts at the token
        // after it in all.
        int index = allIndexes.get(pos - 1) + 1;
        // Only the invisible tokens right after AS are searched; the first visible token ends the
        // search.
        while (index < all.size() && all.get(index).isInvisible()) {
            CdMdxToken token = all.get(index);
            // A comment on a single line is not a native body.
            if (token.is(CdMdxTokenKind.MULTI_LINE_COMMENT) && token.getLexeme().indexOf('\n') >= 0) {
                return token;
            }
            index++;
        }
        return null;
    }

    /**
     * A formula may be written as a string (the Microsoft way): 'Sum(...)'.
     */
    private MdxExpression parseFormula() throws MdxParserException {
        CdMdxToken token = peek();
        // A string is a quoted formula only when it ends the item: 'a' || 'b' is a concatenation,
        // not a quoted formula.
        if (token instanceof CdMdxStringToken && isEndOfFormula(peek(1))) {
            return parseNested((CdMdxStringToken) next());
        }
        return parseExpr();
    }

    /**
     * Tokens that may follow a formula in WITH items, CREATE and statement lists; null is the end
     * of the text.
     */
    private static boolean isEndOfFormula(@Nullable CdMdxToken token) {
        if (token == null) {
            return true;
        }
        switch (token.getKind()) {
            case COMMA:
            case SEMICOLON:
            case SELECT:
            case MEMBER:
            case SET:
            case CATEGORY:
            case CALCULATED:
            case FUNCTION:
            case DYNAMIC:
            case STATIC:
            case CONST:
                return true;
            default:
                return false;
        }
    }

    /**
     * Parses the value of a string as an expression of its own; the expression is marked as coming
     * from that string so that its text covers the quotes.
     */
    private MdxExpression parseNested(CdMdxStringToken string) throws MdxParserException {
        String value = string.getValue();
        // A blank string, e.g. ' ', holds no formula.
        if (value.trim().isEmpty()) {
            throw error(string, CdMdxErrorCode.PARSE_MISSING_EXPRESSION);
        }
        try {
            // The nested parser shares the context, so functions declared so far stay known.
            MdxParser nested = new MdxParser(context, nestedText(string), string.getMdxHash());
            MdxExpression expression = nested.parseExpr();
            nested.expectEnd();
            // the expression ends with the string (closing quote included)
            expression.setAsNestedExpression(string);
            return expression;
        } catch (CdMdxScannerException ex) {
            // A scanning error inside the string is reported at the string as a missing
            // expression.
            throw new MdxParserException(string, CdMdxErrorCode.PARSE_MISSING_EXPRESSION);
        }
    }

    /**
     * The text to parse for the value of a string. When the value is the text between the quotes
     * (no doubled quote), it is the whole text blanked outside of the value, so that the tokens keep
     * their offsets and lines in the whole text; otherwise it is the value alone.
     */
    private static String nestedText(CdMdxStringToken string) {
        String mdx = string.getMdx();
        // from and to leave the quotes out (start + 1, end - 1).
        int from = string.getStartOffset() + 1;
        int to = string.getEndOffset() - 1;
        String value = string.getValue();
        // A doubled quote, as in 'it''s', makes the value differ from the text between the quotes,
        // so the value is parsed on its own.
        if (!mdx.substring(from, to).equals(value)) {
            return value;
        }
        char[] chars = mdx.toCharArray();
        for (int ii = 0; ii < chars.length; ii++) {
            // Line breaks are kept, so line numbers stay those of the whole text. Every other
            // character outside the value becomes a space, so offsets stay the same.
            if ((ii < from || ii >= to) && chars[ii] != '\n' && chars[ii] != '\r') {
                chars[ii] = ' ';
            }
        }
        return new String(chars);
    }

    private List<MdxSelectMemberProperty> parseProperties(boolean category, CdMdxErrorCode missing) throws MdxParserException {
        List<MdxSelectMemberProperty> properties = new ArrayList<>();
        // No token left gives no property; the caller decides whether that is an error.
        if (peek() == null) {
            return properties;
        }
        do {
            CdMdxToken token = peek();
            if (!(token instanceof CdMdxIdentifierToken) && !isKeywordName(token)) {
                throw error(token, missing);
            }
            MdxIdentifierExpression name = parseIdentifierParts(true);
            // A property name is one part, e.g. FORMAT_STRING, not a.b.
            if (name.getPartCount() != 1 || name.isLastPartDefinedAsKey()) {
                throw error(name.getFirstToken(), category ? CdMdxErrorCode.PARSE_INVALID_CATEGORY_MEMBER_PROPERTY_NAME : CdMdxErrorCode.PARSE_INVALID_CALC_MEMBER_PROPERTY_NAME, name.asParsedString());
            }
            for (MdxSelectMemberProperty other : properties) {
                // Names are compared case-insensitively, so FORMAT_STRING and format_string are
                // duplicates.
                if (other.getResolvedName().equalsIgnoreCase(name.getLastPartAsString())) {
                    throw error(name.getFirstToken(), CdMdxErrorCode.PARSE_PROPERTY_DUPLICATED, name.getLastPartAsString());
                }
            }
            expect(CdMdxTokenKind.EQ);
            MdxExpression value = parsePropertyValue();
            properties.add(category ? new MdxSelectCategoryProperty(name, value) : new MdxSelectMemberProperty(name, value));
        } while (at(CdMdxTokenKind.COMMA) && isPropertyAhead() && next() != null);
        return properties;
    }

    /**
     * A property value: CUBE, a bare function name (e.g. AGGREGATION = Sum) or any expression.
     */
    private MdxExpression parsePropertyValue() throws MdxParserException {
        CdMdxToken token = peek();
        if (token != null && token.is(CdMdxTokenKind.CUBE)) {
            return new MdxCubeExpression(next());
        }
        // A known function name on its own, followed by a comma, a semicolon or the end, is kept
        // as a name. Sum(x) is still parsed as a call.
        if (token != null && token.is(CdMdxTokenKind.REGULAR_IDENTIFIER) && context.isFunction(token.getLexeme())) {
            CdMdxToken after = peek(1);
            if (after == null || after.is(CdMdxTokenKind.COMMA) || after.is(CdMdxTokenKind.SEMICOLON)) {
                return new MdxFunctionNameExpression((CdMdxIdentifierToken) next());
            }
        }
        return parseExpr();
    }

    /**
     * After a comma: "name =" starts a property (and not, e.g., the next WITH item).
     */
    private boolean isPropertyAhead() {
        // peek(1) and peek(2) are used because peek() is the comma itself.
        CdMdxToken name = peek(1);
        CdMdxToken eq = peek(2);
        return name != null && (name instanceof CdMdxIdentifierToken || isKeywordName(name))
                && eq != null && eq.is(CdMdxTokenKind.EQ);
    }

    private MdxStatementExpression parseCreate() throws MdxParserException {
        CdMdxToken create = expect(CdMdxTokenKind.CREATE);
        boolean sessionScoped = false;
        // GLOBAL is the scope when no SESSION is given, and the word itself may be omitted.
        if (accept(CdMdxTokenKind.SESSION) != null) {
            sessionScoped = true;
        } else {
            accept(CdMdxTokenKind.GLOBAL);
        }
        CdMdxToken what = peek();
        if (what == null) {
            throw error(null, CdMdxErrorCode.PARSE_CREATE_UNEXPECTED_EMPTY);
        }
        switch (what.getKind()) {
            case MEMBER:
                return new MdxCreateCalcMemberStatementExpression(create, sessionScoped, parseCalcMember());
            case SET:
            case DYNAMIC:
            case STATIC: {
                MdxSelectNamedSet set = parseNamedSet();
                // A dynamic set of CREATE may not name a cube, so DYNAMIC SET [Sales].[S] is
                // refused.
                if (set.isDynamicEvaluation() && set.getCubeName() != null) {
                    throw error(set.getId().getFirstToken(), CdMdxErrorCode.PARSE_CREATE_SET_CUBE_DYNAMIC, set.getSetName());
                }
                CdMdxToken displayFolder = null;
                // DISPLAY_FOLDER is the only set property, and its value must be a string.
                if (at(CdMdxTokenKind.COMMA) && isPropertyAhead()) {
                    next();
                    CdMdxIdentifierToken property = expectIdentifier();
                    if (!property.getIdentifier().equalsIgnoreCase("DISPLAY_FOLDER")) {
                        throw error(property, CdMdxErrorCode.PARSE_INVALID_SET_PROPERTY_NAME, property.getIdentifier());
                    }
                    expect(CdMdxTokenKind.EQ);
                    // next() is null at the end of the text, which then fails the string check
                    // below.
                    displayFolder = next();
                    if (!(displayFolder instanceof CdMdxStringToken)) {
                        throw error(displayFolder, CdMdxErrorCode.PARSE_INVALID_SET_PROPERTY_NAME, property.getIdentifier());
                    }
                }
                return new MdxCreateSetStatementExpression(create, sessionScoped, set, displayFolder);
            }
            case CALCULATED:
            case CATEGORY:
                // The CREATE token is the first token of the category member.
                return new MdxCreateCategoryMemberStatementExpression(create, parseCategoryMember(create, sessionScoped));
            case FUNCTION:
            case CONST:
                return new MdxCreateFunctionStatementExpression(create, sessionScoped, parseFunction(false));
            default:
                throw error(what, CdMdxErrorCode.PARSE_CREATE_UNEXPECTED_TYPE, what.getLexeme());
        }
    }

    private MdxDrillthroughStatementExpression parseDrillthrough() throws MdxParserException {
        CdMdxToken drillthrough = expect(CdMdxTokenKind.DRILLTHROUGH);
        MdxLongLiteralExpression maxRows = null;
        if (accept(CdMdxTokenKind.MAXROWS) != null) {
            // MAXROWS takes an integer literal only, not an expression.
            maxRows = new MdxLongLiteralExpression(expect(CdMdxTokenKind.LONG_LITERAL));
        }
        MdxSelectStatementExpression select = parseSelect();
        List<MdxDrillthroughReturnExpression> returns = new ArrayList<>();
        if (accept(CdMdxTokenKind.RETURN) != null) {
            do {
                MdxExpression expression = parseExpr();
                CdMdxToken alias = null;
                if (accept(CdMdxTokenKind.AS) != null) {
                    // The alias may be an identifier or a string: RETURN [x] AS 'Name'.
                    alias = next();
                    if (!(alias instanceof CdMdxIdentifierToken) && !(alias instanceof CdMdxStringToken)) {
                        throw error(alias, CdMdxErrorCode.PARSE_UNEXPECTED_RETURN_NAME, alias != null ? alias.getLexeme() : "");
                    }
                }
                returns.add(new MdxDrillthroughReturnExpression(expression, alias));
            } while (accept(CdMdxTokenKind.COMMA) != null);
        }
        return new MdxDrillthroughStatementExpression(drillthrough, maxRows, select, returns);
    }

    private MdxUpdateCubeStatementExpression parseUpdateCube() throws MdxParserException {
        CdMdxToken update = expect(CdMdxTokenKind.UPDATE);
        expect(CdMdxTokenKind.CUBE);
        MdxIdentifierExpression cube = parseIdentifier();
        expect(CdMdxTokenKind.SET);
        List<MdxUpdateCubeStatementExpression.TV> values = new ArrayList<>();
        CdMdxToken last;
        do {
            // The tuple is read at the additive level, so the '=' that follows is not taken as a
            // comparison.
            MdxExpression tuple = parseAdditive();
            expect(CdMdxTokenKind.EQ);
            MdxExpression value = parseExpr();
            // last moves to the end of each part read: the value, then the allocation, then the
            // weight.
            last = value.getLastToken();
            CdMdxTokenKind allocation = CdMdxTokenKind.USE_EQUAL_ALLOCATION;
            MdxExpression weight = null;
            CdMdxToken token = peek();
            if (token != null && ALLOCATIONS.contains(token.getKind())) {
                allocation = next().getKind();
                last = token;
                // BY weight is read only after an allocation keyword.
                if (accept(CdMdxTokenKind.BY) != null) {
                    weight = parseExpr();
                    last = weight.getLastToken();
                }
            }
            values.add(new MdxUpdateCubeStatementExpression.TV(tuple, value, allocation, weight));
        } while (accept(CdMdxTokenKind.COMMA) != null);
        return new MdxUpdateCubeStatementExpression(update, last, cube, values);
    }

    private MdxTransactionStatementExpression parseTransaction() throws MdxParserException {
        // BEGIN, COMMIT or ROLLBACK, optionally followed by TRAN or TRANSACTION.
        CdMdxToken first = next();
        CdMdxToken last = first;
        if (at(CdMdxTokenKind.TRAN) || at(CdMdxTokenKind.TRANSACTION)) {
            last = next();
        }
        return new MdxTransactionStatementExpression(first, last);
    }

    // expressions

    MdxExpression parseExpr() throws MdxParserException {
        // The loosest level; each parse method below reads the next tighter one.
        return parseOr();
    }

    private MdxExpression parseOr() throws MdxParserException {
        MdxExpression left = parseAnd();
        // OR and XOR share a level and group to the left: a OR b XOR c is (a OR b) XOR c.
        while (at(CdMdxTokenKind.OR) || at(CdMdxTokenKind.XOR)) {
            CdMdxToken operator = next();
            left = new MdxBinaryOperatorCallExpression(operator, left, parseAnd());
        }
        return left;
    }

    private MdxExpression parseAnd() throws MdxParserException {
        MdxExpression left = parseNot();
        while (at(CdMdxTokenKind.AND)) {
            CdMdxToken operator = next();
            left = new MdxBinaryOperatorCallExpression(operator, left, parseNot());
        }
        return left;
    }

    private MdxExpression parseNot() throws MdxParserException {
        // NOT binds looser than comparisons: NOT a = b is NOT (a = b), and NOT NOT a nests.
        if (at(CdMdxTokenKind.NOT)) {
            CdMdxToken not = next();
            return new MdxUnaryOperatorCallExpression(not, parseNot());
        }
        return parseComparison();
    }

    private MdxExpression parseComparison() throws MdxParserException {
        MdxExpression left = parseAdditive();
        while (true) {
            CdMdxToken token = peek();
            if (token == null) {
                return left;
            }
            if (COMPARISONS.contains(token.getKind())) {
                next();
                left = new MdxBinaryOperatorCallExpression(token, left, parseAdditive());
            } else if (token.is(CdMdxTokenKind.IS)) {
                next();
                CdMdxToken not = accept(CdMdxTokenKind.NOT);
                // The optional NOT is kept on the operator, e.g. x IS NOT NULL.
                left = new MdxBinaryOperatorCallExpression(token, not, left, parseAdditive());
            } else if (token.is(CdMdxTokenKind.IN)) {
                next();
                left = new MdxBinaryOperatorCallExpression(token, left, parseAdditive());
            } else if (token.is(CdMdxTokenKind.NOT) && peek(1) != null && peek(1).is(CdMdxTokenKind.IN)) {
                next();
                CdMdxToken in = next();
                left = new MdxBinaryOperatorCallExpression(token, in, left, parseAdditive());
            } else {
                return left;
            }
        }
    }

    private MdxExpression parseAdditive() throws MdxParserException {
        MdxExpression left = parseMultiplicative();
        while (at(CdMdxTokenKind.PLUS) || at(CdMdxTokenKind.MINUS) || at(CdMdxTokenKind.CONCAT)) {
            CdMdxToken operator = next();
            left = new MdxBinaryOperatorCallExpression(operator, left, parseMultiplicative());
        }
        return left;
    }

    private MdxExpression parseMultiplicative() throws MdxParserException {
        MdxExpression left = parsePower();
        while (at(CdMdxTokenKind.STAR) || at(CdMdxTokenKind.SLASH)) {
            CdMdxToken operator = next();
            left = new MdxBinaryOperatorCallExpression(operator, left, parsePower());
        }
        return left;
    }

    /**
     * ^ also groups to the left: 2 ^ 3 ^ 2 is (2 ^ 3) ^ 2 = 64.
     */
    private MdxExpression parsePower() throws MdxParserException {
        MdxExpression left = parseUnary();
        while (at(CdMdxTokenKind.CARET)) {
            CdMdxToken operator = next();
            left = new MdxBinaryOperatorCallExpression(operator, left, parseUnary());
        }
        return left;
    }

    private MdxExpression parseUnary() throws MdxParserException {
        // Unary operators bind tighter than ^: -2 ^ 2 is (-2) ^ 2 = 4.
        if (at(CdMdxTokenKind.MINUS) || at(CdMdxTokenKind.PLUS) || at(CdMdxTokenKind.EXISTING)) {
            CdMdxToken operator = next();
            return new MdxUnaryOperatorCallExpression(operator, parseUnary());
        }
        return parseRange();
    }

    private MdxExpression parseRange() throws MdxParserException {
        MdxExpression left = parsePostfix();
        // A range does not chain: a:b:c stops after a:b and leaves the second ':' to the caller.
        if (at(CdMdxTokenKind.RANGE)) {
            CdMdxToken operator = next();
            left = new MdxBinaryOperatorCallExpression(operator, left, parsePostfix());
        }
        return left;
    }

    /**
     * x.Name and x.Name(args) calls following a primary expression.
     */
    private MdxExpression parsePostfix() throws MdxParserException {
        MdxExpression expr = parsePrimary();
        // Calls chain to the left: x.Parent.Children applies Parent first.
        while (at(CdMdxTokenKind.DOT)) {
            next();
            CdMdxToken name = peek();
            if (name == null) {
                throw error(null, CdMdxErrorCode.PARSE_MISSING_FUNCTION_PROPERTY_NAME);
            }
            CdMdxIdentifierToken tkName;
            if (name instanceof CdMdxIdentifierToken) {
                tkName = (CdMdxIdentifierToken) name;
            } else if (name.isKeyword()) {
                tkName = new CdMdxRegularIdentifierToken(name.getLexeme(), name.getLocation());
            } else {
                throw error(name, CdMdxErrorCode.PARSE_UNEXPECTED_FUNCTION_PROPERTY_NAME, name.getLexeme());
            }
            next();
            if (at(CdMdxTokenKind.OPEN_PAREN)) {
                CdMdxToken open = next();
                // Arguments start at 1 because the object before the dot is argument 0.
                List<MdxFunctionArgExpression> args = parseArgs(1);
                CdMdxToken close = expect(CdMdxTokenKind.CLOSE_PAREN);
                expr = new MdxFunctionCallExpression(tkName, open, close, MdxFunctionCallExpression.Notation.FUNCTION_POSTFIXED, tkName.getIdentifier(), expr, args);
            } else {
                expr = new MdxFunctionCallExpression(tkName, MdxFunctionCallExpression.Notation.PROPERTY, tkName.getIdentifier(), expr);
            }
        }
        return expr;
    }

    private MdxExpression parsePrimary() throws MdxParserException {
        CdMdxToken token = peek();
        if (token == null) {
            throw error(null, CdMdxErrorCode.PARSE_MISSING_EXPRESSION);
        }
        switch (token.getKind()) {
            case REGULAR_IDENTIFIER: {
                CdMdxToken after = peek(1);
                // A regular identifier followed by '(' is a function call; delimited identifiers
                // never are.
                if (after != null && after.is(CdMdxTokenKind.OPEN_PAREN)) {
                    return parseFunctionCall((CdMdxIdentifierToken) next());
                }
                return parseIdentifierParts(false);
            }
            case DELIMITED_IDENTIFIER:
            case AMP_DELIMITED_IDENTIFIER:
                return parseIdentifierParts(false);
            case LONG_LITERAL:
                return new MdxLongLiteralExpression(next());
            case DOUBLE_LITERAL:
                return new MdxDoubleLiteralExpression(next());
            case SINGLE_QUOTED_STRING:
            case DOUBLE_QUOTED_STRING:
                return new MdxStringLiteralExpression(next());
            case NULL:
                return new MdxNullLiteralExpression(next());
            case TRUE:
                return new MdxTrueLiteralExpression(next());
            case FALSE:
                return new MdxFalseLiteralExpression(next());
            case OPEN_PAREN: {
                CdMdxToken open = next();
                // () is refused, while {} is an empty set.
                if (at(CdMdxTokenKind.CLOSE_PAREN)) {
                    throw error(peek(), CdMdxErrorCode.PARSE_EMPTY_TUPLE);
                }
                List<MdxExpression> exprs = parseExprList();
                CdMdxToken close = expect(CdMdxTokenKind.CLOSE_PAREN);
                return new MdxTupleOrParenExpression(open, close, exprs);
            }
            case OPEN_BRACE: {
                CdMdxToken open = next();
                List<MdxExpression> exprs = at(CdMdxTokenKind.CLOSE_BRACE) ? new ArrayList<>() : parseExprList();
                CdMdxToken close = expect(CdMdxTokenKind.CLOSE_BRACE);
                return new MdxSetExpression(open, close, exprs);
            }
            case CASE:
                return parseCase();
            case MODULE:
                return parseModuleMethodCall();
            default:
                // Option keywords are read as values of their own wherever an expression is
                // expected.
                if (OPTIONS.contains(token.getKind())) {
                    return new MdxOptionExpression(next());
                }
                if (token.isKeyword() && peek(1) != null && peek(1).is(CdMdxTokenKind.OPEN_PAREN)) {
                    // a keyword used as a function name, e.g. Dimension(...)
                    next();
                    return parseFunctionCall(new CdMdxRegularIdentifierToken(token.getLexeme(), token.getLocation()));
                }
                throw error(token, CdMdxErrorCode.PARSE_UNEXPECTED, token.getLexeme());
        }
    }

    /**
     * At least one expression; a trailing comma fails, since parseExpr() then meets ')' or '}'.
     */
    private List<MdxExpression> parseExprList() throws MdxParserException {
        List<MdxExpression> exprs = new ArrayList<>();
        do {
            exprs.add(parseExpr());
        } while (accept(CdMdxTokenKind.COMMA) != null);
        return exprs;
    }

    private MdxFunctionCallExpression parseFunctionCall(CdMdxIdentifierToken name) throws MdxParserException {
        CdMdxToken open = expect(CdMdxTokenKind.OPEN_PAREN);
        List<MdxFunctionArgExpression> args = parseArgs(0);
        CdMdxToken close = expect(CdMdxTokenKind.CLOSE_PAREN);
        return new MdxFunctionCallExpression(name, open, close, MdxFunctionCallExpression.Notation.FUNCTION_REGULAR, name.getIdentifier(), null, args);
    }

    /**
     * Arguments up to (not including) the closing parenthesis; an empty slot between commas is an
     * MdxNoFunctionArgExpression. firstIndex is 1 when the [this] argument comes first.
     */
    private List<MdxFunctionArgExpression> parseArgs(int firstIndex) throws MdxParserException {
        List<MdxFunctionArgExpression> args = new ArrayList<>();
        // f() has no argument, not one empty argument.
        if (at(CdMdxTokenKind.CLOSE_PAREN)) {
            return args;
        }
        int index = firstIndex;
        while (true) {
            if (at(CdMdxTokenKind.COMMA) || at(CdMdxTokenKind.CLOSE_PAREN)) {
                // An empty slot is located at the comma or ')' after it: f(a,,b) has three
                // arguments with the second empty, and f(a,) has two.
                args.add(new MdxFunctionArgExpression(index, new MdxNoFunctionArgExpression(peek())));
            } else {
                args.add(new MdxFunctionArgExpression(index, parseExpr()));
            }
            index++;
            if (accept(CdMdxTokenKind.COMMA) == null) {
                // The closing parenthesis is not consumed; the caller expects it.
                return args;
            }
        }
    }

    /**
     * A call of a module method: J!java.lang.Math.max(1, 2), or without parentheses a field,
     * J!java.lang.Math.PI.
     */
    private MdxModuleMethodCallExpression parseModuleMethodCall() throws MdxParserException {
        // The MODULE token that parsePrimary() dispatched on.
        CdMdxToken module = next();
        List<CdMdxIdentifierToken> parts = new ArrayList<>();
        do {
            CdMdxToken part = next();
            if (part == null) {
                throw error(null, CdMdxErrorCode.PARSE_MISSING_METHOD_NAME);
            }
            // Keywords are accepted as parts; delimited identifiers are not.
            if (!(part instanceof CdMdxRegularIdentifierToken) && !part.isKeyword()) {
                throw error(part, CdMdxErrorCode.PARSE_INVALID_METHOD_NAME, part.getLexeme());
            }
            parts.add(part instanceof CdMdxRegularIdentifierToken regular ? regular : new CdMdxRegularIdentifierToken(part.getLexeme(), part.getLocation()));
        } while (accept(CdMdxTokenKind.DOT) != null);
        MdxMethodNameExpression name = new MdxMethodNameExpression(parts);
        CdMdxToken open = accept(CdMdxTokenKind.OPEN_PAREN);
        if (open == null) {
            // Without '(' it is a field read, e.g. J!java.lang.Math.PI.
            return new MdxModuleMethodCallExpression(module, name);
        }
        List<MdxMethodArgExpression> args = new ArrayList<>();
        if (!at(CdMdxTokenKind.CLOSE_PAREN)) {
            do {
                // Arguments are numbered from 0, and an empty argument is an error here, unlike in
                // parseArgs().
                args.add(new MdxMethodArgExpression(args.size(), parseExpr()));
            } while (accept(CdMdxTokenKind.COMMA) != null);
        }
        CdMdxToken close = expect(CdMdxTokenKind.CLOSE_PAREN);
        return new MdxModuleMethodCallExpression(module, name, open, args, close);
    }

    private MdxCaseExpression parseCase() throws MdxParserException {
        CdMdxToken caseToken = expect(CdMdxTokenKind.CASE);
        // With WHEN right after CASE it is a searched CASE without a value.
        MdxExpression value = at(CdMdxTokenKind.WHEN) ? null : parseExpr();
        List<MdxExpression> whens = new ArrayList<>();
        List<MdxExpression> thens = new ArrayList<>();
        while (accept(CdMdxTokenKind.WHEN) != null) {
            whens.add(parseExpr());
            expect(CdMdxTokenKind.THEN);
            thens.add(parseExpr());
        }
        // At least one WHEN is required.
        if (whens.isEmpty()) {
            throw error(peek(), CdMdxErrorCode.PARSE_EMPTY_CASE);
        }
        MdxExpression elseExpr = null;
        if (accept(CdMdxTokenKind.ELSE) != null) {
            elseExpr = parseExpr();
        }
        CdMdxToken end = expect(CdMdxTokenKind.END);
        return new MdxCaseExpression(caseToken, end, value, whens, thens, elseExpr);
    }

    /**
     * An identifier made of dotted parts. A regular part that names a postfixed function (e.g.
     * .Children) or that is followed by '(' ends the identifier: it is a call, read by the caller.
     * With keywords, keyword parts are read as names (e.g. a DIMENSION PROPERTIES list).
     */
    private MdxIdentifierExpression parseIdentifierParts(boolean keywords) throws MdxParserException {
        List<CdMdxIdentifierToken> parts = new ArrayList<>();
        // The first part is consumed before checking; next() gives null at the end of the text.
        parts.add(identifierPart(next(), keywords));
        while (at(CdMdxTokenKind.DOT)) {
            // peek(1) is used because peek() is the dot.
            CdMdxToken part = peek(1);
            if (part == null) {
                throw error(null, CdMdxErrorCode.PARSE_INVALID_ID_EOF);
            }
            if (!(part instanceof CdMdxIdentifierToken)) {
                if (keywords && part.isKeyword()) {
                    next();
                    parts.add(identifierPart(next(), true));
                    continue;
                }
                // A dot followed by a literal, or by a keyword when keywords is false, ends the
                // identifier; the dot is left for parsePostfix().
                break;
            }
            // Delimited parts are always names: [Children] is a member, while .Children is the
            // function.
            if (!((CdMdxIdentifierToken) part).isDelimited()) {
                CdMdxToken after = peek(2);
                // Before x.Name( or a postfixed function name the loop stops, leaving the dot for
                // parsePostfix() to read the call.
                if ((after != null && after.is(CdMdxTokenKind.OPEN_PAREN)) || context.isPostFixedFunction(part.getLexeme())) {
                    break;
                }
            }
            // The dot and the part are consumed together.
            next();
            parts.add((CdMdxIdentifierToken) next());
        }
        return new MdxIdentifierExpression(parts);
    }

    /**
     * The token was already consumed by the caller; the error is located at it.
     */
    private CdMdxIdentifierToken identifierPart(@Nullable CdMdxToken token, boolean keywords) throws MdxParserException {
        if (token instanceof CdMdxIdentifierToken) {
            return (CdMdxIdentifierToken) token;
        }
        if (token == null) {
            throw error(null, CdMdxErrorCode.PARSE_INVALID_ID_EOF);
        }
        if (keywords && token.isKeyword()) {
            return new CdMdxRegularIdentifierToken(token.getLexeme(), token.getLocation());
        }
        if (token.isKeyword()) {
            throw error(token, CdMdxErrorCode.PARSE_INVALID_ID_KEYWORD, token.getLexeme());
        }
        throw error(token, CdMdxErrorCode.PARSE_INVALID_ID, token.getLexeme());
    }

    private MdxIdentifierExpression parseIdentifier() throws MdxParserException {
        CdMdxToken token = peek();
        // Checked before reading, so a keyword or a literal is reported as a missing identifier.
        if (!(token instanceof CdMdxIdentifierToken)) {
            throw error(token, CdMdxErrorCode.PARSE_MISSING_IDENTIFIER, "identifier");
        }
        return parseIdentifierParts(false);
    }

    private static boolean isKeywordName(@Nullable CdMdxToken token) {
        return token != null && token.isKeyword();
    }

    // authorization

    /**
     * One line: the +/- statements (within a schema block or not) and the directives.
     */
    private MdxAuthorizationStatement parseAuthorizationStatement(boolean inSchema) throws MdxParserException {
        CdMdxToken first = peek();
        // The line limit is set before the first token is read, so a statement cannot run onto the
        // next line.
        limitToLineOf(first);
        next();
        MdxAuthorizationStatement statement;
        if (first instanceof CdMdxPreProcessorToken directive) {
            statement = parseAuthorizationDirective(directive, inSchema);
        } else if (first.is(CdMdxTokenKind.PLUS) || first.is(CdMdxTokenKind.MINUS)) {
            boolean plus = first.is(CdMdxTokenKind.PLUS);
            CdMdxToken keyword = next();
            if (keyword == null) {
                throw error(null, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, first.getLexeme());
            }
            if (keyword.isLexeme("access")) {
                // Access can only be granted, with '+'.
                if (!plus) {
                    throw error(first, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_MINUS, keyword.getLexeme());
                }
                CdMdxToken rw = next();
                if (rw == null || !(rw.isLexeme("read") || rw.isLexeme("write"))) {
                    throw error(rw, CdMdxErrorCode.PARSE_AUTHORIZATION_MISSING_READ_WRITE);
                }
                statement = new MdxAuthorizationSchemaAccessStatement(first, rw);
            } else if (keyword.isLexeme("drillthrough") || keyword.is(CdMdxTokenKind.DRILLTHROUGH)) {
                // Drillthrough can only be denied, with '-'.
                if (plus) {
                    throw error(first, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, keyword.getLexeme());
                }
                statement = new MdxAuthorizationDrillthroughStatement(first, keyword);
            } else if (!inSchema && keyword.isLexeme("schemas")) {
                if (plus) {
                    throw error(first, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, keyword.getLexeme());
                }
                statement = new MdxAuthorizationDenySchemasStatement(first, keyword);
            } else if (!inSchema && keyword.isLexeme("schema")) {
                statement = new MdxAuthorizationSchemaStatement(first, keyword, authorizationName());
            } else if (inSchema && keyword.isLexeme("tuples")) {
                statement = new MdxAuthorizationTuplesStatement(first, keyword, authorizationExpression());
            } else if (inSchema && keyword.isLexeme("members")) {
                statement = new MdxAuthorizationMembersStatement(first, keyword, authorizationExpression());
            } else {
                throw error(keyword, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, keyword.getLexeme());
            }
        } else {
            throw error(first, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, first.getLexeme());
        }
        // Any token left on the line is an error; the limit is then lifted for the next line.
        endOfLine();
        return statement;
    }

    private MdxAuthorizationStatement parseAuthorizationDirective(CdMdxPreProcessorToken directive, boolean inSchema) throws MdxParserException {
        // Directives belong to schema blocks only.
        if (!inSchema) {
            throw error(directive, CdMdxErrorCode.PARSE_AUTHORIZATION_MISSING_SCOPE);
        }
        switch (directive.getPreProcessorKind()) {
            case IF:
                return new MdxAuthorizationIfStatement(directive, directive, authorizationExpression());
            case ELSE:
                return new MdxAuthorizationElseStatement(directive, directive);
            case ENDIF:
                return new MdxAuthorizationEndifStatement(directive, directive);
            case ENDFOREACH:
                return new MdxAuthorizationEndforeachStatement(directive, directive);
            case FOREACH: {
                CdMdxToken kind = next();
                // #FOREACH supports only HIERARCHY.
                if (kind == null || !kind.isLexeme("hierarchy")) {
                    throw error(kind, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_FOREACH_TYPE, kind != null ? kind.getLexeme() : "");
                }
                expect(CdMdxTokenKind.IN);
                CdMdxToken star = accept(CdMdxTokenKind.STAR);
                // Either * for every dimension or one dimension identifier.
                MdxIdentifierExpression dimension = star == null ? parseIdentifier() : null;
                MdxExpression filter = accept(CdMdxTokenKind.WHERE) != null ? parseExpr() : null;
                return new MdxAuthorizationForEachStatement(directive, kind, star, dimension, filter);
            }
            default:
                throw error(directive, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE, directive.getLexeme());
        }
    }

    /**
     * Checks the #IF/#ELSE/#ENDIF and #FOREACH/#ENDFOREACH pairs of the block: no nesting, no
     * #IF within a #FOREACH.
     */
    private MdxAuthorizationSchemaExpressionPP endSchemaBlock(MdxAuthorizationSchemaScopeStatement scope, List<MdxAuthorizationStatement> statements) throws MdxParserException {
        CdMdxToken openIf = null;
        boolean inElse = false;
        CdMdxToken openForEach = null;
        // Statements are checked in line order; each error is located at the directive token.
        for (MdxAuthorizationStatement statement : statements) {
            CdMdxToken token = statement.getFirstToken();
            if (statement instanceof MdxAuthorizationIfStatement) {
                if (openIf != null) {
                    throw error(token, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_IF);
                }
                // #FOREACH inside #IF is accepted, but #IF inside #FOREACH is not.
                if (openForEach != null) {
                    throw error(token, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_IF_WITHIN_FOREACH);
                }
                openIf = token;
                // A new #IF starts outside any #ELSE.
                inElse = false;
            } else if (statement instanceof MdxAuthorizationElseStatement) {
                // A second #ELSE in the same #IF is refused.
                if (openIf == null || inElse) {
                    throw error(token, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ELSE_WO_IF);
                }
                inElse = true;
            } else if (statement instanceof MdxAuthorizationEndifStatement) {
                if (openIf == null) {
                    throw error(token, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_WO_IF);
                }
                openIf = null;
            } else if (statement instanceof MdxAuthorizationForEachStatement) {
                if (openForEach != null) {
                    throw error(token, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_FOREACH);
                }
                openForEach = token;
            } else if (statement instanceof MdxAuthorizationEndforeachStatement) {
                if (openForEach == null) {
                    throw error(token, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_WO_FOREACH);
                }
                openForEach = null;
            }
        }
        // A #IF or #FOREACH still open at the end of the block is reported at its opening
        // directive.
        if (openIf != null) {
            throw error(openIf, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_MISSING);
        }
        if (openForEach != null) {
            throw error(openForEach, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_MISSING);
        }
        return new MdxAuthorizationSchemaExpressionPP(scope, statements);
    }

    /**
     * A schema or role name: identifier or string.
     */
    private CdMdxToken authorizationName() throws MdxParserException {
        // next() is null when the line ends, which is reported as an end of statement.
        CdMdxToken name = next();
        if (!(name instanceof CdMdxIdentifierToken) && !(name instanceof CdMdxStringToken)) {
            throw error(name, CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_NAME, name != null ? name.getLexeme() : "");
        }
        return name;
    }

    private MdxExpression authorizationExpression() throws MdxParserException {
        if (peek() == null) {
            // Nothing is left on the line, so the error is located at the keyword just read,
            // because error(null, ...) would point at the end of the whole text.
            throw error(tokens.get(pos - 1), CdMdxErrorCode.PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION, "");
        }
        return parseExpr();
    }

    /**
     * The statement must end with its line; the next line becomes reachable.
     */
    private void endOfLine() throws MdxParserException {
        CdMdxToken token = peek();
        if (token != null) {
            throw error(token, CdMdxErrorCode.PARSE_UNEXPECTED, token.getLexeme());
        }
        limit = Integer.MAX_VALUE;
    }

    /**
     * Only the tokens of the line of the given token are reachable.
     */
    private void limitToLineOf(CdMdxToken first) {
        // Counts from pos, so the given token must be the next one to read; both callers pass
        // peek().
        int end = pos;
        while (end < tokens.size() && tokens.get(end).getLineNumber() == first.getLineNumber()) {
            end++;
        }
        limit = end;
    }

    // tokens

    @Nullable
    private CdMdxToken peek() {
        return peek(0);
    }

    @Nullable
    private CdMdxToken peek(int delta) {
        int index = pos + delta;
        // The end of the tokens and the line limit both read as null.
        return index < tokens.size() && index < limit ? tokens.get(index) : null;
    }

    private boolean peekIsLexeme(String lexeme) {
        CdMdxToken token = peek();
        return token != null && token.isLexeme(lexeme);
    }

    @Nullable
    private CdMdxToken next() {
        CdMdxToken token = peek();
        // At the end, pos does not move and null is returned.
        if (token != null) {
            pos++;
        }
        return token;
    }

    private boolean at(CdMdxTokenKind kind) {
        CdMdxToken token = peek();
        return token != null && token.is(kind);
    }

    @Nullable
    private CdMdxToken accept(CdMdxTokenKind kind) {
        return at(kind) ? next() : null;
    }

    private CdMdxToken expect(CdMdxTokenKind kind) throws MdxParserException {
        CdMdxToken token = peek();
        if (token == null || !token.is(kind)) {
            // The message names the text of the expected kind, or its enum name when the kind has
            // no text.
            String expected = kind.getText() != null ? kind.getText() : kind.name();
            throw error(token, CdMdxErrorCode.PARSE_MISSING, expected);
        }
        return next();
    }

    private CdMdxIdentifierToken expectIdentifier() throws MdxParserException {
        CdMdxToken token = peek();
        if (!(token instanceof CdMdxIdentifierToken)) {
            throw error(token, CdMdxErrorCode.PARSE_MISSING_IDENTIFIER, "identifier");
        }
        next();
        return (CdMdxIdentifierToken) token;
    }

    private void expectEnd() throws MdxParserException {
        CdMdxToken token = peek();
        if (token != null) {
            throw error(token, CdMdxErrorCode.PARSE_UNEXPECTED, token.getLexeme());
        }
    }

    /**
     * Located at the token; a missing token (end of the text) is reported at the last token as an
     * unexpected end of statement.
     */
    private MdxParserException error(@Nullable CdMdxToken token, CdMdxErrorCode code, Serializable... params) {
        if (token == null) {
            // With no token, the given code and parameters are dropped: the error is always an
            // unexpected end of statement, located at the last token of the whole text even under
            // a line limit (null when the text has no token).
            CdMdxToken last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
            return new MdxParserException(last, CdMdxErrorCode.PARSE_UNEXPECTED_END_OF_STATEMENT);
        }
        return new MdxParserException(token, code, params);
    }
}
