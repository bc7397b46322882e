package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * +inherit / -inherit: whether a document applies the permissions inherited from its folder.
 */
public class MdxAuthorizationInheritStatement extends MdxAuthorizationStatement {
  /**
   * The keyword only names the line; the +/- token, read by isPlus, decides whether inheritance is
   * on.
   */
  private final CdMdxToken keyword;

  public MdxAuthorizationInheritStatement(CdMdxToken plusMinusToken, CdMdxToken keyword) {
    this(plusMinusToken, keyword, null);
  }

  protected MdxAuthorizationInheritStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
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
    // This line carries no expression; callers must check the statement kind before asking for
    // one.
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for inherit authorization");
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationInheritStatement(this.plusMinusToken, this.keyword, current);
  }
}
