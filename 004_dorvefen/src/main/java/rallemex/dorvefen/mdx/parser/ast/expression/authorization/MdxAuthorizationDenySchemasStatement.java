package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;

import javax.annotation.Nullable;

/**
 * -schemas: denies every schema; its name is the keyword itself.
 */
public class MdxAuthorizationDenySchemasStatement extends MdxAuthorizationSchemaStatement {
  public MdxAuthorizationDenySchemasStatement(CdMdxToken plusMinusToken, CdMdxToken keyword) {
    this(plusMinusToken, keyword, null);
  }

  protected MdxAuthorizationDenySchemasStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, @Nullable MdxAuthorizationCurrent current) {
    // The keyword is also passed as the name token, so getLastToken returns the keyword and
    // getName reads it.
    super(plusMinusToken, keyword, keyword, current);
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationDenySchemasStatement(plusMinusToken, keyword, current);
  }
}
