package rallemex.dorvefen.authorizationx.flat.definition.schemas;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.dorvefen.mdx.parser.MdxParser;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;

import org.jetbrains.annotations.Nullable;

/**
 * Parses the text of a flat schemas definition.
 */
public class OlapRoleFlatSchemasDefinitionParser {

  /**
   * Null for an empty definition.
   */
  @Nullable
  public MdxAuthorizationExpression parse(OlapRoleDefinitionValidationContext context, OlapRoleFlatSchemasDefinition definition)
      throws CdMdxScannerException, MdxParserException {
    // An empty or whitespace-only text gives null, not a parse error, so a blank definition is
    // accepted.
    final String text = definition.getDefinition();
    if (CdStringUtils.isEmpty(text) || text.trim().isEmpty()) {
      return null;
    }
    // The source name comes from the text's hash, so the same text always gets the same name (e.g.
    // "authorization:" followed by the hex hash).
    return MdxParser.parseAuthorization(context.setupParsingContext(), text, "authorization:" + Integer.toHexString(text.hashCode()));
  }
}
