package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The #ENDIF directive.
 */
public class MdxAuthorizationEndifStatement extends MdxAuthorizationStatement {
  private final CdMdxToken keyword;

  public MdxAuthorizationEndifStatement(CdMdxToken plusMinusToken, CdMdxToken keyword) {
    this(plusMinusToken, keyword, null);
  }

  protected MdxAuthorizationEndifStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
  }

  @Override
  public boolean isPP() {
    return true;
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
    // #ENDIF has no expression; callers must check the statement kind before asking for one.
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for #ENDIF authorization");
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationEndifStatement(this.plusMinusToken, this.keyword, current);
  }
}
