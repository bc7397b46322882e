package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * +access read / +access write: the access granted to the schema; the keyword token is the access kind.
 */
public class MdxAuthorizationSchemaAccessStatement extends MdxAuthorizationStatement {
  /**
   * The access kind is the keyword itself, so it is also the last token.
   */
  private final CdMdxToken keyword;

  public MdxAuthorizationSchemaAccessStatement(CdMdxToken plusMinusToken, CdMdxToken keyword) {
    this(plusMinusToken, keyword, null);
  }

  protected MdxAuthorizationSchemaAccessStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
  }

  public boolean isWrite() {
    // Case-insensitive; any keyword other than write, such as read, gives false.
    return "write".equalsIgnoreCase(keyword.getLexeme());
  }

  @Override
  public CdMdxToken getLastToken() {
    return keyword;
  }

  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
  }

  @Override
  public MdxExpression getMdxExpression() {
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for access authorization");
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationSchemaAccessStatement(this.plusMinusToken, this.keyword, current);
  }
}
