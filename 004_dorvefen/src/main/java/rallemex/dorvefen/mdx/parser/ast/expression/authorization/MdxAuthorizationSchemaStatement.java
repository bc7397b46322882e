package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;

import javax.annotation.Nullable;

/**
 * +schema name / -schema name: grants or denies one schema as a whole.
 */
public class MdxAuthorizationSchemaStatement extends MdxAuthorizationNamedStatement {
  public MdxAuthorizationSchemaStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, CdMdxToken name) {
    this(plusMinusToken, keyword, name, null);
  }

  protected MdxAuthorizationSchemaStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, CdMdxToken name, @Nullable MdxAuthorizationCurrent current) {
    // The +/- token decides grant or deny; getName reads the schema from the name token.
    super(plusMinusToken, keyword, name, current);
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationSchemaStatement(plusMinusToken, keyword, name, current);
  }
}
