package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;

import javax.annotation.Nullable;

/**
 * "schema name" header that opens the block of statements applying to one schema.
 */
public class MdxAuthorizationSchemaScopeStatement extends MdxAuthorizationNamedStatement {
  public MdxAuthorizationSchemaScopeStatement(CdMdxToken keyword, CdMdxToken name) {
    this(keyword, name, null);
  }

  protected MdxAuthorizationSchemaScopeStatement(CdMdxToken keyword, CdMdxToken name, @Nullable MdxAuthorizationCurrent current) {
    // The keyword is also passed as the first token, since a header has no +/-, so isPlus is false
    // for it.
    super(keyword, keyword, name, current);
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationSchemaScopeStatement(keyword, name, current);
  }
}
