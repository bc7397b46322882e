package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the definition of a perspective, one line per statement:
 * <pre>
 * + expr                  the entities of expr are visible (a set gives its members)
 * - expr                  the entities of expr are hidden
 * default expr            expr (a member) is the default member of its hierarchy
 * rename expr AS name     expr (dimension, hierarchy, level or member) is shown under name
 *                         (a string or an identifier)
 * </pre>
 * Each expression is evaluated in the perspective's cube (any cube of the schema for the default
 * perspective).
 */
public abstract class OlapPerspectiveParser {

    public static OlapPerspectiveBuilder createPerspectiveBuilder(OlapNameContext nameContext, OlapEngineRequestContext requestContext,
                                                                  OlapSchema schema, IOlapBuilderPerspectiveDef perspectiveDef)
        throws CdMdxScannerException, MdxParserException {
        final OlapRegularCube cube = perspectiveDef.getOlapCube(nameContext, schema);
        final OlapPerspectiveBuilder builder = new OlapPerspectiveBuilder(perspectiveDef, cube);
        final String definition = perspectiveDef.getDefinition();
        // A null or blank definition gives a builder with no lines.
        if (definition == null || definition.trim().isEmpty()) {
            return builder;
        }
        final String mdxHash = "perspective:" + perspectiveDef.getName();
        // A null cube means the default perspective, so expressions are evaluated in the schema's
        // first cube.
        final OlapCube evalCube = cube != null ? cube : schema.getFirstCube();
        final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
        // A statement never spans lines: tokens are grouped by the line they were scanned on.
        for (List<CdMdxToken> line : splitLines(new CdMdxScanner().scanVisible(definition, mdxHash))) {
            builder.addLine(parseLine(helper, schema, evalCube, perspectiveDef, definition, mdxHash, line));
        }
        return builder;
    }

    private static List<List<CdMdxToken>> splitLines(List<CdMdxToken> tokens) {
        final List<List<CdMdxToken>> lines = new ArrayList<>();
        List<CdMdxToken> line = null;
        int lineNumber = -1;
        for (CdMdxToken token : tokens) {
            // A group starts whenever the line number changes from the previous token. Every group
            // is created with a token, so no group is empty.
            if (line == null || token.getLineNumber() != lineNumber) {
                line = new ArrayList<>();
                lines.add(line);
                lineNumber = token.getLineNumber();
            }
            line.add(token);
        }
        return lines;
    }

    private static OlapPerspectiveDefinitionLine parseLine(OlapEngineMdxHelper helper, OlapSchema schema, OlapCube cube,
                                                           IOlapBuilderPerspectiveDef perspectiveDef, String definition, String mdxHash,
                                                           List<CdMdxToken> line) throws CdMdxScannerException, MdxParserException {
        // A line always holds at least one token, so this never fails.
        final CdMdxToken first = line.get(0);
        if (first.is(CdMdxTokenKind.PLUS) || first.is(CdMdxTokenKind.MINUS)) {
            final OlapEntity entity = evaluate(helper, schema, cube, perspectiveDef, definition, mdxHash, line, 1, line.size());
            return new OlapPerspectiveVisibilityDefinitionLine(first, asEntities(first, entity), first.is(CdMdxTokenKind.PLUS));
        }
        if (first.is(CdMdxTokenKind.REGULAR_IDENTIFIER) && first.isLexeme("default")) {
            final OlapEntity entity = evaluate(helper, schema, cube, perspectiveDef, definition, mdxHash, line, 1, line.size());
            if (!(entity instanceof OlapMember member)) {
                throw new MdxParserException(first, CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_DEFAULT_MEMBER, entity.getFriendlyTypeName());
            }
            return new OlapPerspectiveDefaultDefinitionLine(first, member);
        }
        if (first.is(CdMdxTokenKind.REGULAR_IDENTIFIER) && first.isLexeme("rename")) {
            // AS must be the second-to-last token and the name the last. With the tokens "rename",
            // "[D]", "AS", "x" the size is 4 and as is 2. "rename AS x" gives as = 1 and is
            // rejected, since no expression lies between.
            final int as = line.size() - 2;
            if (as < 2 || !line.get(as).is(CdMdxTokenKind.AS)) {
                throw new MdxParserException(line.get(line.size() - 1), CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME, line.get(line.size() - 1).getLexeme());
            }
            final CdMdxToken nameToken = line.get(as + 1);
            // The name is checked before the expression is evaluated, so a bad name fails without
            // any evaluation.
            final String name = asName(nameToken);
            if (name == null) {
                throw new MdxParserException(nameToken, CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME, nameToken.getLexeme());
            }
            final OlapEntity entity = evaluate(helper, schema, cube, perspectiveDef, definition, mdxHash, line, 1, as);
            if (!(entity instanceof OlapNonScalarAbstractEntity renamed)) {
                throw new MdxParserException(line.get(1), CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION, entity.getFriendlyTypeName());
            }
            // The text is kept as written in the definition, not rebuilt from the entity.
            return new OlapPerspectiveRenameDefinitionLine(first, renamed, text(definition, line, 1, as), name);
        }
        throw new MdxParserException(first, CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_OPERATOR, first.getLexeme());
    }

    /**
     * The text of the tokens [from, to) of the line, evaluated in the cube.
     */
    private static OlapEntity evaluate(OlapEngineMdxHelper helper, OlapSchema schema, OlapCube cube, IOlapBuilderPerspectiveDef perspectiveDef,
                                       String definition, String mdxHash, List<CdMdxToken> line, int from, int to)
        throws CdMdxScannerException, MdxParserException {
        // Reached by a bare "+", "-" or "default". The error points at the last token, with an
        // empty argument.
        if (from >= to) {
            throw new MdxParserException(line.get(line.size() - 1), CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION, "");
        }
        return helper.executePerspectiveExpression(schema, cube, perspectiveDef, text(definition, line, from, to), mdxHash);
    }

    private static String text(String definition, List<CdMdxToken> line, int from, int to) {
        // This spans the source from the start of the first token to the end of the last. Any
        // spacing or text between the tokens is kept as written.
        return definition.substring(line.get(from).getStartOffset(), line.get(to - 1).getEndOffset());
    }

    /**
     * A set gives the members it holds; any other non-scalar entity stands for itself.
     */
    @SuppressWarnings("unchecked")
    private static List<OlapNonScalarAbstractEntity> asEntities(CdMdxToken first, OlapEntity entity) throws MdxParserException {
        final List<OlapNonScalarAbstractEntity> entities = new ArrayList<>();
        if (entity instanceof OlapTupleSet<?> set) {
            final OlapIterator<OlapTuple> it = ((OlapTupleSet<OlapTuple>) set).getIterator(true);
            // The iterator is reset before reading; next() gives null at the end.
            it.reset();
            OlapTuple tuple;
            while ((tuple = it.next()) != null) {
                // Only single-member tuples are accepted. The first other tuple fails the whole
                // line, and nothing of it is kept.
                if (!(tuple instanceof OlapMember)) {
                    throw new MdxParserException(first, CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION, tuple.getFriendlyTypeName());
                }
                // An empty set gives an empty list, so the line then shows or hides nothing.
                entities.add(tuple);
            }
        } else if (entity instanceof OlapNonScalarAbstractEntity nonScalar) {
            entities.add(nonScalar);
        } else {
            throw new MdxParserException(first, CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION, entity.getFriendlyTypeName());
        }
        return entities;
    }

    @Nullable
    private static String asName(CdMdxToken token) {
        if (token instanceof CdMdxStringToken string) {
            return string.getValue();
        }
        if (token instanceof CdMdxIdentifierToken identifier) {
            return identifier.getIdentifier();
        }
        // Any other token kind is not a name, and the caller reports it.
        return null;
    }
}
