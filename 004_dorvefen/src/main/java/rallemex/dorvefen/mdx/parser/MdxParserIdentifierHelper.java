/*
 * Turns a single MDX identifier string into an OlapEntityIdentifier by wrapping it in brackets
 * when needed, parsing it into an MdxIdentifierExpression and compiling that with
 * MdxEntityCompiler. The parseIdentifier overloads return null on empty input or on a scanner or
 * parser error, while the parseIdentifierX overloads let those errors propagate. All four route
 * through parseIdentifierExpression, which builds a fresh parsing context on every call, so no
 * parser state is shared between calls.
 */
package rallemex.dorvefen.mdx.parser;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.configuration.component.properties.OlapPropertyDescriptions;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepository;

import java.util.Arrays;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract  class MdxParserIdentifierHelper {

    @Nullable("cannot be parsed into an identifier for whatever reason")
    public static OlapEntityIdentifier parseIdentifier(boolean acceptSCAN_EMPTY_DELIMITED_ID, String mdx, String identifierKind){
        // Empty input returns null before any parsing work is done, while parseIdentifierX has no
        // such check.
        if (CdStringUtils.isEmpty(mdx)) {
            return null;
        }
        try {
            // Only scanner and parser exceptions are turned into null, and any other exception
            // still propagates.
            return parseIdentifierX(acceptSCAN_EMPTY_DELIMITED_ID, mdx, identifierKind);
        }catch (CdMdxScannerException | MdxParserException e) {
            return null;
        }
    }

    public static OlapEntityIdentifier parseIdentifierX(boolean acceptSCAN_EMPTY_DELIMITED_ID, String mdx, String identifierKind) throws MdxParserException, CdMdxScannerException {
        // A new random UUID string is passed as the hash on each call, so no two calls share one.
        String mdxHash = UUID.randomUUID().toString();
        // Text with a space is wrapped in brackets unless it already starts with one: Sales Amount
        // becomes [Sales Amount], while [Time].[Q 1] is left as is.
        String token = (mdx.contains(" ") && !mdx.startsWith("[")) ? "[" + mdx + "]" : mdx;
        MdxIdentifierExpression expression = parseIdentifierExpression(acceptSCAN_EMPTY_DELIMITED_ID, token, mdxHash, identifierKind);
        return MdxEntityCompiler.createOlapIdentifier(expression);
    }

    @Nullable("cannot be parsed into an identifier for whatever reason")
    public static OlapEntityIdentifier parseIdentifier(String mdx, String identifierKind){
        if (CdStringUtils.isEmpty(mdx)) {
            return null;
        }
        try {
            return parseIdentifierX(mdx, identifierKind);
        }catch (CdMdxScannerException | MdxParserException e) {
            return null;
        }
    }

    public static OlapEntityIdentifier parseIdentifierX(String mdx, String identifierKind) throws MdxParserException, CdMdxScannerException {
        String mdxHash = UUID.randomUUID().toString();
        String token = (mdx.contains(" ") && !mdx.startsWith("[")) ? "[" + mdx + "]" : mdx;
        // This overload always passes false for the empty-delimited-identifier flag.
        MdxIdentifierExpression expression = parseIdentifierExpression(false, token, mdxHash, identifierKind);
        return MdxEntityCompiler.createOlapIdentifier(expression);
    }

    private static MdxIdentifierExpression parseIdentifierExpression(boolean acceptSCAN_EMPTY_DELIMITED_ID, String mdx, String mdxHash, String identifierKind) throws MdxParserException, CdMdxScannerException {
        // Enables only the excelFixDotMembers property for identifier parsing.
        OlapProperties properties = new OlapProperties(Arrays.asList(new OlapProperty[]{OlapPropertyDescriptions.excelFixDotMembers.asProperty(true)}));
        // The repositories and the member property manager are built on each call rather than
        // reused.
        OlapFunctionRepository functionRepository = new OlapFunctionRepository(true);
        OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);
        OlapIntrinsicMemberPropertyManager memberPropertyManager =
                new OlapIntrinsicMemberPropertyManager(true);

        // The last argument carries the caller's flag for accepting empty delimited identifiers.
        MdxParsingContext context = new MdxParsingContext(
                properties,
                functionRepository,
                schemaFunctionRepository.createSnapshot(),
                memberPropertyManager,
                true,
                acceptSCAN_EMPTY_DELIMITED_ID);

        return MdxParser.parseIdentifierExpression(context, mdx, mdxHash, identifierKind);

    }
}
